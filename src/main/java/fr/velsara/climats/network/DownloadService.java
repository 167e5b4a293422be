/*
 * Downloads a URL into a private app file on the IntentService worker thread, reporting progress,
 * errors and completion to the ResultReceiver passed in the intent. The file size, checksum and
 * last-update time come from the response headers. Progress is sent after each read of up to 1 KB,
 * and the speed is sampled into a static field. The static active flag is set on create and
 * cleared on destroy, and clearing it ends the read loop early. After a full read, an MD5 mismatch
 * re-downloads through the same intent a bounded number of times.
 */
package fr.velsara.climats.network;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import fr.velsara.climats.R;
import fr.velsara.climats.fragments.UpdateFragment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public class DownloadService extends IntentService {
  
	// can be use to stop download while it running (onDestroy, etc...).
	public static boolean active = false;
	
	// download speed in bytes per second
	public static float downloadSpeed = -1f;
	
	// result codes sent to the receiver
	public static final int DOWNLOAD_PROGRESS = 8344;
	public static final int HTTP_UNKNOWN_ERROR = 8345;
	public static final int FILE_INTEGRITY_ERROR = 8346;
	public static final int CONNECTION_INTERRUPTED_ERROR = 8347;
	
	/**
	 * Held as fields so the finally block can close whatever the try managed to open.
	 */
	private URLConnection connection = null;
	private InputStream input = null;
	private OutputStream output = null;
	
	// to compute the read speed + ignore the N first measures
	private static final int NUM_IGNORED_FIRST_MEASURES = 15;
	// downloads of a file whose checksum is wrong, before the server error is reported
	private static final int MAX_INTEGRITY_RETRIES = 3;
	/**
	 * Speed sampling state. onHandleIntent resets the byte count and the measure count, and a zero
	 * byte count makes the next sample a fresh baseline.
	 */
	private int lastMeasureDownloaded = 0;
	private long lastMeasureTime = 0;
	private int numSpeedMeasures = 0;
	
	
	@Override
	public void onCreate() {
	  active = true;
	  super.onCreate();
	}
	
	@Override
	public void onDestroy() {
	  active = false;
	  super.onDestroy();
	}
	
  public DownloadService() {
    super("DownloadService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
  	active = true;
  	// each download (or retry) measures its own speed
  	lastMeasureDownloaded = 0;
  	numSpeedMeasures = 0;
  	
    String url = intent.getStringExtra("url");
    String outputName = intent.getStringExtra("output");
    ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("receiver");
    // -1 means the caller does not know the size, so it must come from the File-Size header.
    int fileSize = intent.getIntExtra("fileSize", -1);
    String checksum = null;
        		
		try {
	    URL u = new URL(url);
			connection = u.openConnection();
			connection.setRequestProperty("connection", "close");
			connection.connect();
			if (fileSize == -1) {
				// With no size from the intent or the header, the receiver gets HTTP_UNKNOWN_ERROR
				// and no file is written.
				if (!connection.getHeaderFields().containsKey("File-Size")) {
					receiver.send(DownloadService.HTTP_UNKNOWN_ERROR, null);
					return;
				}
				fileSize = connection.getHeaderFieldInt("File-Size", 0);
			}
			if (connection.getHeaderFields().containsKey("Checksum"))
				checksum = connection.getHeaderField("Checksum");
			if (connection.getHeaderFields().containsKey("Last-Update")) {
				UpdateFragment.serverLastUpdate = Long.valueOf(connection.getHeaderField("Last-Update"));
			}
				
			// The body is read from a stream opened by the URL itself, while connection only
			// supplied the headers above.
			input = new BufferedInputStream(u.openStream());
			// MODE_PRIVATE replaces any earlier file of that name in the files directory, which is
			// where checksumSuccess reads it back.
			output = openFileOutput(outputName, Context.MODE_PRIVATE);		
						
			byte data[] = new byte[1024];
			int total = 0;
			int count;
			int counter = 0;
			Bundle extras = new Bundle();
	    // If active is cleared mid-download, the partial file is still flushed and closed, but the
	    // check after the finally block skips the checksum and the final message.
	    while ((count = input.read(data)) != -1 && active) {
        total += count;
        
        // report progress and, every 50 reads, measure the download speed
        float rawProgress = (float) total * 100f / fileSize;
        if (rawProgress < 100) {
			    extras.putFloat("progress", rawProgress);
			    extras.putInt("downloaded", total);
			    extras.putInt("totalBytes", fileSize);
			    receiver.send(DownloadService.DOWNLOAD_PROGRESS, extras);
			    
					// This is true on reads 1, 51, 101 and so on. With 15 ignored calls, the first
					// baseline is taken on read 701.
					if (counter++ % 50 == 0)
						measureDownloadSpeed(total);
		    }
			    
        output.write(data, 0, count);
	    }
	    output.flush();
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("Main", "handle IOException");
			// The partial file is left in place, and the finally block below still closes the
			// streams before the return.
			receiver.send(DownloadService.CONNECTION_INTERRUPTED_ERROR, null);
			this.stopSelf();
			return;
		} finally {
			if (output != null) {
				try { output.close(); output = null; }
				catch (IOException e) { e.printStackTrace(); }
			}
			if (input != null) {
				try { input.close(); input = null; }
				catch (IOException e) { e.printStackTrace(); }
			}
			if (connection != null) {
				// Precondition: the URL must be http or https, because the connection is cast to
				// HttpURLConnection.
				final HttpURLConnection connectionToDisconnect = (HttpURLConnection)connection;
				new Thread(new Runnable(){ @Override public void run() {connectionToDisconnect.disconnect();}}).start();
				connection = null;
			}
		}
        		
  	if (active) {
	  	// A null from fileToMD5 (an unreadable file) counts as a mismatch.
	  	if (checksum != null && !checksumSuccess(outputName, checksum)) {
				receiver.send(DownloadService.FILE_INTEGRITY_ERROR, null);
				// onHandleIntent runs on a worker thread without a Looper: the toast is shown from the main one.
				new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
					Toast.makeText(DownloadService.this, R.string.file_integrity_error_message, Toast.LENGTH_LONG).show();
				}});
				// retry, a few times: then the server error is reported
				int retries = intent.getIntExtra("integrityRetries", 0);
				if (retries < MAX_INTEGRITY_RETRIES)
					this.onHandleIntent(intent.putExtra("integrityRetries", retries + 1));
				else
					receiver.send(DownloadService.HTTP_UNKNOWN_ERROR, null);
				return;
			}
			
		  this.stopSelf();
			
		  // send the final progress message
		  Bundle extras = new Bundle();

		  extras.putFloat("progress", 100f);
		  // Reports the expected size, not the counted total.
		  extras.putInt("downloaded", fileSize);
		  extras.putInt("totalBytes", fileSize);
		  receiver.send(DownloadService.DOWNLOAD_PROGRESS, extras);
  	}
  }
  
  /**
   * Compares the server's string exactly with the lowercase hex MD5 of the written file.
   */
  private boolean checksumSuccess(String file, String originalChecksum) {
  	String targetChecksum = DownloadService.fileToMD5(this.getFilesDir() + File.separator + file);
  	return originalChecksum.equals(targetChecksum);
  }  
  
  /**
   * The first 14 calls are ignored and the 15th sets the baseline. Each later call turns bytes per
   * millisecond into bytes per second and folds it into the static average: new = old + 0.005 ×
   * (current − old). For example, 100000 and 200000 give 100500. The static value carries over
   * between downloads, so only the very first sample replaces the initial -1.
   */
  private void measureDownloadSpeed(int downloaded) {
    // start to measure the download speed
   	if (++this.numSpeedMeasures >= DownloadService.NUM_IGNORED_FIRST_MEASURES) {
   		if (this.lastMeasureDownloaded == 0) {
   			this.lastMeasureDownloaded = downloaded;
   			this.lastMeasureTime = SystemClock.elapsedRealtime();
   		} else {
   			long curTime = SystemClock.elapsedRealtime();
   			long timeDiff = curTime - this.lastMeasureTime;
   			int downloadedDiff = downloaded - this.lastMeasureDownloaded;
   			
   			float curDownloadSpeed = (float) downloadedDiff / timeDiff * 1000f;
				if (downloadSpeed > -1)
				downloadSpeed = (float) (downloadSpeed - (downloadSpeed - curDownloadSpeed)*0.005);
				else 
					downloadSpeed = curDownloadSpeed;
   			
   			this.lastMeasureTime = curTime;
   			this.lastMeasureDownloaded = downloaded;
   		}
		}
  }
  

  /**
   * Reads the file in 1 KB chunks into an MD5 digest. Any exception, such as a missing file,
   * yields null.
   */
  public static String fileToMD5(String filePath) {
  	InputStream inputStream = null;
   	try {
  		inputStream = new FileInputStream(filePath);
	    byte[] buffer = new byte[1024];
	    MessageDigest digest;
			digest = MessageDigest.getInstance("MD5");
	    int numRead = 0;
	    while (numRead != -1) {
	        numRead = inputStream.read(buffer);
	        if (numRead > 0)
	            digest.update(buffer, 0, numRead);
	    }
	    byte [] md5Bytes = digest.digest();
	    return convertHashToString(md5Bytes);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			 if (inputStream != null) {
         try { inputStream.close(); } 
         catch (Exception e) { e.printStackTrace(); }
			 }
		}
  }

  /**
   * Adding 0x100 forces three hex digits and substring(1) drops the leading 1. For example, 0x0a
   * becomes "10a", then "0a". Sixteen bytes give 32 lowercase characters.
   */
  private static String convertHashToString(byte [] md5Bytes) {
    String returnVal = "";
    for (int i = 0; i < md5Bytes.length; i++)
        returnVal += Integer.toString(( md5Bytes[i] & 0xff ) + 0x100, 16).substring(1);
    return returnVal;
  }
}
