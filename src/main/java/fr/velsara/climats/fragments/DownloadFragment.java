/*
 * Downloads one trail's zip archive through DownloadService and extracts it into app-private
 * storage on a worker thread. It then records the trail id in shared preferences and reports each
 * stage to the hosting activity through DownloadFragmentListener. The fragment retains its
 * instance across configuration changes. While no activity is attached, currentStep records where
 * the flow paused, and onAttach resumes from that step. The shared running flag is checked before
 * every stage, so cancellation, destruction, an extraction error or success stops all later work.
 * Service results reach DownloadReceiver on the main thread, and the first report of 100% starts
 * extraction.
 */
package fr.velsara.climats.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.util.Log;

import fr.velsara.climats.MainActivity;
import fr.velsara.climats.R;
import fr.velsara.climats.network.DownloadService;
import fr.velsara.climats.params.CustomApplication;
import fr.velsara.climats.utils.NetworkUtils;
import fr.velsara.climats.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This Fragment manages a single background task and retains 
 * itself across configuration changes.
 */
public class DownloadFragment extends Fragment {

	/**
	 * Set by casting the activity in onAttach, so the host must implement
	 * DownloadFragmentListener. It is cleared on destroy, on cleanup and after a fatal error.
	 */
	private DownloadFragmentListener listener;
	/**
	 * Must be set before the fragment is created, because onCreate starts the download at once.
	 * The id forms a URL path segment and the zip name, e.g. 7 gives "sentier_7.zip".
	 */
	private int idSentier;
	
	/**
	 * onAttach reads these step values to resume after the activity is recreated. The initial 0
	 * matches none of them, so nothing is resumed.
	 */
	private static final int STEP_DOWNLOADING = 2;
	private static final int STEP_PAUSED_BEFORE_UNZIP = 3;
	private static final int STEP_PAUSED_BEFORE_DOWNLOAD_COMPLETE = 4;
	private static final int STEP_PAUSED_WHILE_NETWORK_ALERT = -1;
	
	private int currentStep = 0;
	private AlertDialog alertDialog = null;	
	/**
	 * Becomes false after cancel, destroy, an extraction failure or a reported success. Every
	 * stage and DownloadReceiver return early once it is false.
	 */
	private boolean running = true;
	
	private static final String FILE_PREFIX = "sentier_";
	private static final String FILE_SUFFIX = ".zip";
	/**
	 * The activity captured on the main thread, so the worker thread still has a context if
	 * getActivity() turns null. It is cleared when the worker's stages end.
	 */
	private Context tempContext;
	
	
	/**
	 * Callback interface through which the fragment will report the
	 * task's progress and results back to the Activity.
	 */
	public interface DownloadFragmentListener {
		
		public void onDownloadProgress(float percent, int bytesReceived, int sizeTotal);
		public void onDownloadExtractionStart();
		public void onDownloadComplete(boolean success);
		public void onDownloadFatalError();
	}
	
	
	public void setIdSentier(int idSentier) {
		this.idSentier = idSentier;
	}
	
	@Override
	public void onAttach(Activity activity) {
		Log.i("DownloadFragment", "onAttach");
		super.onAttach(activity);
		listener = (DownloadFragmentListener)activity;
		
		// While downloading there is nothing to resume: the receiver keeps reporting, now to the
		// listener just reassigned.
		if(currentStep == STEP_DOWNLOADING) {
			Log.i("IMPORTANT", "STEP_RETRIEVING_UPDATE");
		} else if(currentStep == STEP_PAUSED_BEFORE_UNZIP) {
			Log.i("IMPORTANT", "STEP_PAUSED_BEFORE_UNZIP");
			// Extraction was postponed because no activity was attached; it starts now.
			downloadComplete();
		} else if(currentStep == STEP_PAUSED_BEFORE_DOWNLOAD_COMPLETE) {
			Log.i("IMPORTANT", "STEP_PAUSED_BEFORE_DOWNLOAD_COMPLETE");
			// Processing finished while detached, so success is reported to the new activity.
			listener.onDownloadComplete(true);
		} else if(currentStep == STEP_PAUSED_WHILE_NETWORK_ALERT) {
			// Rebuilds the network alert against the new activity.
			showNetworkAlert();
		}
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("DownloadFragment", "onCreate");
		// A retained instance keeps its fields and skips onCreate on recreation, so
		// beginTransaction runs once per fragment.
		setRetainInstance(true);
		beginTransaction();
	}

	
	@Override
	public void onDestroy() {
		Log.i("DownloadFragment", "onDestroy");
		getActivity().getApplicationContext().stopService(new Intent(getActivity().getApplicationContext(), DownloadService.class));
		listener = null;
		running = false;
		super.onDestroy();
	}
	
	/**
	 * Called before the hosting activity is destroyed: dismisses any open
	 * alert and drops the reference to the listener.
	 */
	public void cleanBeforeActivityDestroys() {
		if(alertDialog != null) {
			alertDialog.dismiss();
		}
		listener = null;
	}
	
	
	/**
	 * running is cleared before the service stops, so results already queued on the handler are
	 * ignored.
	 */
	public void cancelDownload() {
		running = false;
		getActivity().getApplicationContext().stopService(new Intent(getActivity().getApplicationContext(), DownloadService.class));
	}
	
	/**
	 * Call this to begin the process of downloading the data.
	 */
	private void beginTransaction() {
		// The alert's retry button calls back here, so the check repeats until the network is
		// available or the user cancels.
		if(NetworkUtils.networkIsAvailable(getActivity())) {
			beginDownload();
		} else {
			showNetworkAlert();
		}
	}
	
	
	private void showNetworkAlert() {
		// The step is recorded so that onAttach shows the alert again after recreation.
		currentStep = STEP_PAUSED_WHILE_NETWORK_ALERT;
		alertDialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.network_alert_title)
		.setMessage(R.string.network_alert_message_sentier)
		.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				beginTransaction();
			}
		})
    	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		// Cancel and back-dismiss both report a failed download.
	    		listener.onDownloadComplete(false);
	    	}
    	})
    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
	    	@Override
	    	public void onCancel(DialogInterface dialog) {
	    		listener.onDownloadComplete(false);
	    	}
    	})
    	.show();
	}
	
	
	/**
	 * Shows a non-cancelable alert for an HTTP error; closing it reports a fatal error to the listener.
	 */
	private void showHttpErrorAlert() {
		// The alert is kept in alertDialog so that cleanBeforeActivityDestroys can dismiss it.
		alertDialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.http_error_alert_title)
		.setMessage(R.string.http_error_alert_message)
		.setCancelable(false)
    	.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			listener.onDownloadFatalError();
    			listener = null;
    		}
    	}).setOnCancelListener(new DialogInterface.OnCancelListener() {
	
    		@Override
    		public void onCancel(DialogInterface dialog) {
    			listener.onDownloadFatalError();
    			listener = null;
    		}
    	})
    	.show();
	}

	
	private void beginDownload() {
		if(running) {
			currentStep = STEP_DOWNLOADING;
        	
        	// URL shape: base resource + "/" + id + "/" + language, e.g. id 7 with "fr" gives
        	// "<base>/7/fr".
        	String url = getResources().getString(R.string.retrieve_sentier_data_url) + "/" + idSentier + "/" + CustomApplication.getCurrentLanguage(getActivity());
        	Log.i("DownloadFragment", url);
            Intent intent = new Intent(getActivity(), DownloadService.class);
        	intent.putExtra("url", url);
            // The service writes this file name, and unzip opens the same name later.
            intent.putExtra("output", FILE_PREFIX + idSentier + FILE_SUFFIX);

        	// The Handler is built on the calling main thread, so onReceiveResult runs there and
        	// may touch dialogs and the listener.
        	intent.putExtra("receiver", new DownloadReceiver(new Handler()));
        	getActivity().getApplicationContext().startService(intent);
		}
		
	}
	

	private class DownloadReceiver extends ResultReceiver {

		/**
		 * Stops repeated 100% reports from starting extraction more than once.
		 */
		private boolean ended = false;
		
		public DownloadReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			if(running == false) {
				return;
			}
			
			if (resultCode == DownloadService.HTTP_UNKNOWN_ERROR) {
				// Error
				showHttpErrorAlert();
                
			} else if(resultCode == DownloadService.CONNECTION_INTERRUPTED_ERROR) {
				// Connection interrupted
				Log.i("Main", " connectionInterruptedError!!");
				DownloadFragment.this.showNetworkAlert();
				
			} else if (resultCode == DownloadService.DOWNLOAD_PROGRESS) {
				// Download in progress
				float progress = resultData.getFloat("progress");
				listener.onDownloadProgress(progress, resultData.getInt("downloaded"), resultData.getInt("totalBytes"));
				// Extraction starts only when the reported progress equals exactly 100.0f.
				if(progress == 100.0f && !ended) {
					Log.i("Update", "end : ");
					
					DownloadFragment.this.downloadComplete();
					ended = true;
				}
			}
			
		}
	}
	
	
	
	private void downloadComplete() {
		if(running == false) {
			return;
		}
		
		// No activity is attached mid-recreation: the step is saved and onAttach calls this method
		// again.
		if(getActivity() == null) {
			currentStep  = STEP_PAUSED_BEFORE_UNZIP;
		} else {
			listener.onDownloadExtractionStart();
			tempContext = getActivity();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The stages run in order, and each returns early once running is false, so a
					// failed unzip skips registration and completion.
					unzip();
					readAndParseJSON();
					processComplete();
					tempContext = null;
				}
			}).start();
		}
	}
	
	
	/**
	 * Writes each non-directory entry of the zip to a private app file named after the entry. The
	 * zip itself is deleted afterwards, whether extraction succeeded or failed.
	 */
	private void unzip() {
		if(running == false) {
			return;
		}
		Log.i("Update", "unzip");
		
		InputStream fileIn = null;
		ZipInputStream zipIn = null;
		FileOutputStream fileOut = null;
		BufferedOutputStream buffout = null;
		try {
			
			fileIn = tempContext.openFileInput(FILE_PREFIX + idSentier + FILE_SUFFIX);
			zipIn = new ZipInputStream(fileIn);
			ZipEntry entry;

			while ((entry = zipIn.getNextEntry()) != null) {


				if (!entry.isDirectory()) {
					int BUFFER_SIZE = 2048;
					byte buffer[] = new byte[BUFFER_SIZE];

					fileOut = tempContext.openFileOutput(entry.getName(), Context.MODE_PRIVATE);
					buffout = new BufferedOutputStream(fileOut, buffer.length); 
					
					int size;
					// Reads in 2048-byte chunks until -1 marks the end of the current entry.
					while((size = zipIn.read(buffer, 0, buffer.length)) != -1) {
						buffout.write(buffer, 0, size);
					}
					buffout.flush();
					buffout.close();
					fileOut.flush();
					fileOut.close();
					
					zipIn.closeEntry();
				}
			}
			zipIn.close();

		} catch (Exception e){
			// The trail can't be used: the zip is still deleted, but nothing is registered and the
			// error alert ends the download.
			e.printStackTrace();
			Log.i("Update", "exception :"+e.toString());
			running = false;
			((Activity) tempContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showHttpErrorAlert();
				}
			});
		} finally {
			// Closes whatever is still open if an exception stopped the loop part-way.
			if(buffout != null) {
				try {
					buffout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(zipIn != null) {
				try {
					zipIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Remove zip file
		File dir = tempContext.getFilesDir();
		File file = new File(dir, FILE_PREFIX + idSentier + FILE_SUFFIX);
		file.delete();
		
	}
	
	/**
	 * Preference value listing downloaded trail ids joined by commas.
	 */
	private static final String SENTIERS_DOWNLOADED_KEY = "sentiersDownloaded";
	private void readAndParseJSON() {
		if(running == false) {
			return;
		}
	}
	
	
	private void processComplete() {
		if(running == false) {
			return;
		}
		registerDownloadedSentier();
		// running is read again because cancelDownload or onDestroy on the main thread may have
		// cleared it while this thread worked.
		if(ensureAppIsUpdated() && running) {
			if(getActivity() == null) {
				// Resumed in onAttach once the activity is recreated
				currentStep  = STEP_PAUSED_BEFORE_DOWNLOAD_COMPLETE;
			} else {
				// Cleared so that any later receiver results are ignored.
				running  = false;
				listener.onDownloadComplete(true);
			}
		}
	}
	
	
	/**
	 * Appends the id to the stored list, e.g. "3,5" with id 7 becomes "3,5,7", and an empty value
	 * becomes "7". The id is appended even if it is already listed.
	 */
	private void registerDownloadedSentier() {
		SharedPreferences mPrefs = tempContext.getSharedPreferences("app", Context.MODE_PRIVATE);
		String sentiersDownloadedStr = mPrefs.getString(SENTIERS_DOWNLOADED_KEY, "");
		String[] values;
		// "".split(",") yields one empty element, which would add a blank entry before the id.
		if(!sentiersDownloadedStr.equals("")) {
			values = sentiersDownloadedStr.split(",");
		} else {
			values = new String[]{};
		}
		String[] newTab = new String[values.length+1];
		for(int i=0;i<values.length;i++) {
			newTab[i] = values[i];
		}
		newTab[values.length] = String.valueOf(idSentier);
		
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(SENTIERS_DOWNLOADED_KEY, StringUtils.join(newTab, ","));
		// apply writes asynchronously and does not report failures.
		editor.apply();
	}
	
	
	/**
	 * Returns true when the server timestamp is NEVER_UPDATED_VALUE or not newer than the stored
	 * lastUpdate. Otherwise it queues the update alert and returns false, so completion is not
	 * reported. E.g. server 200 against app 150 gives false.
	 */
	private boolean ensureAppIsUpdated() {
		long serverLastUpdate = UpdateFragment.serverLastUpdate;
		if(serverLastUpdate != UpdateFragment.NEVER_UPDATED_VALUE) {
			
			SharedPreferences mPrefs = tempContext.getSharedPreferences("app", Context.MODE_PRIVATE);
    		long appLastUpdate = mPrefs.getLong("lastUpdate", UpdateFragment.NEVER_UPDATED_VALUE);
    		if(serverLastUpdate > appLastUpdate) {
    	        // Dialogs must be built on the UI thread; this method runs on the extraction
    	        // thread, where getActivity() may be null while the activity is recreated.
    	        ((Activity) tempContext).runOnUiThread(new Runnable() {

    	            @Override
    	            public void run() {
    	            	
    	                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.titre_alert_update_needed)
                        .setMessage(R.string.message_alert_update_needed)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                			
                			@Override
                			public void onClick(DialogInterface dialog, int which) {
                				// Cancelling the dialog fires the cancel listener below, so OK
                				// also restarts the app.
                				dialog.cancel();
                        	}
                		})
            			// If dialog is cancelled, restart app
            	    	.setOnCancelListener(new DialogInterface.OnCancelListener() {
            		
    	            		@Override
    	            		public void onCancel(DialogInterface dialog) {
    	            			
        	        			// Restart: an alarm relaunches MainActivity in a fresh task 100 ms
        	        			// later, then the process exits.
        	        			Intent mStartActivity = new Intent(getActivity(), MainActivity.class);
        	        			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        	        			int mPendingIntentId = 123456;
        	        			PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        	        			AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        	        			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        	        			System.exit(0);
    	            		}
    	            	}).show();
				
    	            }
    	        });
	    		
	    		
	    		return false;
	    		
    		} else {
    			return true;
    		}
    	}
		return true;
	}

}
