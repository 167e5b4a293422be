package fr.velsara.climats.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.util.Log;

import fr.velsara.climats.R;
import fr.velsara.climats.models.JSONConfigParser;
import fr.velsara.climats.models.JSONPresentationParser;
import fr.velsara.climats.models.JSONSentiersParser;
import fr.velsara.climats.models.ModeleConfig;
import fr.velsara.climats.models.ModelePresentation;
import fr.velsara.climats.models.ModeleSentiers;
import fr.velsara.climats.network.DownloadService;
import fr.velsara.climats.network.HttpSimpleRequest;
import fr.velsara.climats.network.HttpSimpleRequestListener;
import fr.velsara.climats.params.CustomApplication;
import fr.velsara.climats.params.RequestKeys;
import fr.velsara.climats.utils.NetworkUtils;
import fr.velsara.climats.utils.StorageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Headless fragment that runs the content update. It checks the server, downloads the listed files
 * one at a time through DownloadService, then unzips and parses them on a background thread and
 * stores the new lastUpdate date. Progress is reported to the hosting activity.
 */
public class UpdateFragment extends Fragment implements HttpSimpleRequestListener{
	
	/**
	 * Static, so the value reached by a check outlives this instance. -1 means the server gave no
	 * date, and updateComplete then uses the device clock instead.
	 */
	public static long serverLastUpdate = -1L;
	public static final long NEVER_UPDATED_VALUE = -1L;
	
	private final static long SERVER_TIME_OFFSET = 10*60; 
	
	private UpdateFragmentListener listener;
	private Context tempContext;
	private final static int STEP_CHECKING_UPDATE=1,STEP_WAITING_FOR_USER_BEFORE_RETRIEVING_UPDATE =2, STEP_RETRIEVING_UPDATE=3, STEP_PAUSED_BEFORE_UNZIP=4, STEP_PAUSED_BEFORE_UPDATE_COMPLETE = 5;
	private final static int STEP_PAUSED_WHILE_NETWORK_ALERT = -1;
	/**
	 * 0 matches no step, so onAttach replays nothing until a step has been reached.
	 */
	private int currentStep = 0;
	
	/**
	 * The alert dialog : if we need to show it, we need to know
	 * if we should dismiss it when the activity is destroyed.
	 */
	private AlertDialog alertDialog=null;
	
	private HttpSimpleRequest httpSimpleRequest=null;
	/**
	 * Once false, every pending step and every request or receiver callback returns early. Nothing
	 * in this class sets it back to true.
	 */
	private boolean running = true;

	private String[] files;
	private int numFiles;
	private int[] fileSizes;
	private int currentDownload=0;
	private int totalUpdateSize;
	private int totalDownloadedSize;
	
	
	public boolean initialUpdate = false;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The host activity must implement UpdateFragmentListener, or this cast throws
		// ClassCastException.
		listener = (UpdateFragmentListener) activity;

		// The instance is retained, so a newly attached activity gets the callback for the step
		// the update had reached. STEP_RETRIEVING_UPDATE restarts the downloads from the first
		// file.
		if(currentStep==STEP_CHECKING_UPDATE){
			listener.onBeginCheckUpdate();
		}else
		if(currentStep==STEP_WAITING_FOR_USER_BEFORE_RETRIEVING_UPDATE){
			listener.onReadyToRetrieveUpdate();
		}else
		if(currentStep==STEP_RETRIEVING_UPDATE){
			retrieveUpdates();
		}
		else
			if(currentStep == STEP_PAUSED_BEFORE_UPDATE_COMPLETE){
			listener.onUpdateComplete(true);
		}
		else
			if(currentStep == STEP_PAUSED_WHILE_NETWORK_ALERT)
			{
				showNetworkAlert();
			}
		else
			if(currentStep == STEP_PAUSED_BEFORE_UNZIP)
			{
				updateDownloadComplete();
				}

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		
		// Retained, so onCreate runs only once and the update is not begun again on configuration
		// changes.
		setRetainInstance(true);

		beginTransaction();

	}
	
	@Override
	public void onDestroy(){
		getActivity().getApplicationContext().stopService(new Intent(getActivity().getApplicationContext(),DownloadService.class));
		super.onDestroy();
	}
	
	/**
	 * Dismissing the dialog keeps it from outliving its window. running=false stops any later
	 * callback from reaching the old activity.
	 */
	public void cleanBeforeActivityDestroys(){
		if(alertDialog != null){
			alertDialog.dismiss();
		}
		listener = null;
		running=false;
	}

	public void cancelUpdate(){
		running=false;
		listener=null;
		if(httpSimpleRequest!=null){
			httpSimpleRequest.cancel();
		}
		getActivity().getApplicationContext().stopService(new Intent(getActivity().getApplicationContext(),DownloadService.class));		
	}
	
	private void beginTransaction(){
		//check for network (if no network, alert or cancel the update)
		SharedPreferences mPrefs = getActivity().getSharedPreferences("app", Context.MODE_PRIVATE);
		long appLastUpdate = mPrefs.getLong("lastUpdate",NEVER_UPDATED_VALUE);
		Log.d("Update","appLastUpdate = "+appLastUpdate);
		// Only a missing preference counts as an initial update.
		initialUpdate = (appLastUpdate==NEVER_UPDATED_VALUE);
		
		if(!NetworkUtils.networkIsAvailable(getActivity()))
		//alert the network alert 
		{
			// An initial update has no content to fall back on, so the user is asked to retry.
			// Otherwise the update is dropped without calling the listener.
			if(initialUpdate)
				showNetworkAlert();
			else
				cancelUpdate();
		}
		
		else
		 if(initialUpdate){ //If it is an initial update  
			retrieveInitialUpdate(); //download the content directly
		   }
		   else
		   //otherwise check first which files changed and download them if needed
		   {
			   checkForUpdates(appLastUpdate);
		   }
	}
	

	/**
	 * Shown when the network is unavailable.
	 * Retry restarts the transaction, cancel ends the update.
	 */
	private void showNetworkAlert(){
		
		currentStep = STEP_PAUSED_WHILE_NETWORK_ALERT;
		alertDialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.network_alert_title)
		.setMessage(R.string.network_alert_message_update)
		.setPositiveButton(R.string.retry,
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					beginTransaction();
				}
			}
		)
		.setNegativeButton(android.R.string.cancel,
			new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.cancel();
				}
		}
		).setOnCancelListener(
			new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					// Without initial content the app cannot go on, so this is fatal. Otherwise
					// the existing content is kept.
					if(initialUpdate)
						listener.onUpdateFatalError();
					else
						listener.onUpdateComplete(false);
					listener=null;
				}

				
			}
		)
		.create();
		alertDialog.show();
	}
	
	/**
	 * This alert appears when the download service
	 * reports an HTTP error.
	 * The user can't do anything, except close the alert.
	 */
	private void showHttpErrorAlert(){
		alertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.http_error_alert_title)
			.setMessage(R.string.http_error_alert_message)
			.setCancelable(false)
			.setNeutralButton(android.R.string.ok,
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.cancel();
					}
				}
			).setOnCancelListener(
				new DialogInterface.OnCancelListener(){

					@Override
					public void onCancel(DialogInterface dialog) {
						listener.onUpdateFatalError();
						listener=null;
					}
				}
			).show();
	}
	
	/**
	 * Cette méthode demande au serveur si 
	 * une mise à jour du contenu est nécessaire.
	 * @param lastUpdate La date du dernier téléchargement de contenu.
	 */
	private void checkForUpdates(long lastUpdate){
		
		currentStep = STEP_CHECKING_UPDATE;
		
		listener.onBeginCheckUpdate();
		// Builds base/<language>/<lastUpdate>/<sentiers>, for example
		// base/<language>/1400000000/3_7.
		String urlStr = getResources().getString(R.string.check_update_url)+"/"+
							CustomApplication.getCurrentLanguage(getActivity())+"/"+
							lastUpdate+"/"+
							buildSentiersString();
		
		initialUpdate = false;
		httpSimpleRequest = new HttpSimpleRequest(RequestKeys.CHECK_UPDATE_REQUEST, urlStr, 
		 										  HttpSimpleRequest.GET, this).execute();
	}
	
	
	/**
	 * Returns a string of the downloaded sentiers, separated by a "_"
	 */
	private String buildSentiersString(){
		SharedPreferences mPrefs = getActivity().getSharedPreferences("app", Context.MODE_PRIVATE);
		String sentiersDownloadedStr = mPrefs.getString("sentiersDownloaded","");
		// The stored list "3,7" becomes "3_7". An empty preference gives an empty last segment.
		return sentiersDownloadedStr.replace(",", "_");
	}
	
	/**
	 * The success callback function for the checkForUpdates request.
	 */
	private void handleCheckUpdateResponse(JSONObject jsonResponse){
		if(!running)
			return;
		httpSimpleRequest = null;
		try {
			JSONArray changes = jsonResponse.getJSONArray("changes");
			numFiles = changes.length();
			// Each "file" value is later used as a download URL. totalSize is the divisor for the
			// percentage shown during downloads.
			if(numFiles>0){
				files = new String[numFiles];
				fileSizes = new int[numFiles];
				for(int i=0;i<numFiles;i++){
					JSONObject change = changes.getJSONObject(i);
					files[i]=change.getString("file");
					fileSizes[i] = change.getInt("size");
				}
				totalUpdateSize = jsonResponse.getInt("totalSize");
				serverLastUpdate = jsonResponse.getLong("lastUpdate");
				
				currentStep = STEP_WAITING_FOR_USER_BEFORE_RETRIEVING_UPDATE;
				listener.onReadyToRetrieveUpdate();
			}
			else{
				Log.i("Update","app is already up to date");
				listener.onUpdateComplete(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A reply without the expected keys ends the update as a reply that is not JSON does.
			running=false;
			listener.onUpdateComplete(false);
			listener=null;
		}
	}
	
	/**
	 * Lors de la première ouverture de l'application, cette méthode télécharge
	 * directement l'ensemble du contenu, sans vérifier au préalable si une mise
	 * à jour est disponible.
	 */
	private void retrieveInitialUpdate(){

		listener.onBeginInitialUpdateDownload();
		
		String urlStr = getResources().getString(R.string.initial_update_url);
		urlStr = urlStr+"/"+ CustomApplication.getCurrentLanguage(getActivity());
		// A one-entry list, so the first 100% report already equals numFiles. For the parse step,
		// the file name comes from initial_update_filename and not from this URL.
		numFiles=1;
		files = new String[1];
		files[0]=urlStr;
		DownloadReceiver resultReceiver = new DownloadReceiver(new Handler());
		Intent intent = new Intent(getActivity(),DownloadService.class);
		intent.putExtra("url", urlStr);
		intent.putExtra("output",getResources().getString(R.string.initial_update_filename));
		intent.putExtra("receiver",resultReceiver);								  
		getActivity().getApplicationContext().startService(intent);
	}
	
	/**
	 * Lance le téléchargement, un par un, des fichiers
	 * listés par la réponse de checkForUpdates.
	 */
	public void retrieveUpdates(){
		if(!running)
			return;
		currentStep = STEP_RETRIEVING_UPDATE;
		Log.i("Main","retrieveUpdates");
		// Counters are reset, so a replay from onAttach downloads every file again from the start.
		currentDownload=0;
		totalDownloadedSize=0;
		retrieveNextFile();
	}
	
	/**
	 * We need to run services in a stepper pattern,
	 * we need to wait for one download to complete before running next.
	 * So this method is called to retrieve the next file,
	 * and waitForNextDownload calls it when the current download
	 * is completed.
	 */
	private void retrieveNextFile(){
		if(!running)
			return;
		// Requires currentDownload < numFiles. The receiver only calls this while more files
		// remain.
		String file = files[currentDownload];
		DownloadReceiver resultReceiver = new DownloadReceiver(new Handler());
		Intent intent = new Intent(getActivity(),DownloadService.class);
		intent.putExtra("url", file);
		// The local name is the URL's last segment, e.g. .../data/sentiers.json is saved as
		// sentiers.json. updateDownloadComplete derives the same name.
		intent.putExtra("output",getFileNameFromUrl(file));
		intent.putExtra("receiver",resultReceiver);		
		intent.putExtra("fileSize", fileSizes[currentDownload]);
		getActivity().getApplicationContext().startService(intent);
	}
	
	/**
	 * Appelée quand tous les téléchargements sont terminés : décompresse les fichiers,
	 * les parse dans un thread séparé et met à jour la date de mise à jour locale dans les préférences.
	 *
	 */
	private void updateDownloadComplete(){
		
		if(!running)
			return;
		
		//If the activity is not attached to a context (happens if the activity is in background)
		if(getActivity()==null)
			{
			// onAttach calls this method again once an activity is attached.
			currentStep = STEP_PAUSED_BEFORE_UNZIP;
			return;
			}
		// Kept for the background thread, since getActivity() may return null there.
		tempContext = getActivity();
		// Unzipping and parsing may take long, so run them off the UI thread.
		new Thread(new Runnable(){
			
			@Override
			public void run(){
			// During an initial update numFiles is 1, and all three JSON files are parsed from the
			// unzipped archive. Unzipping comes first because the JSON files come out of it.
			for (int i=0; i<numFiles; i++){
				String fileName;
				if(initialUpdate)
					fileName = tempContext.getResources().getString(R.string.initial_update_filename);
				else
					fileName = getFileNameFromUrl(files[i]);
				
				// With no dot in the name, the whole name is compared, so it is not unzipped.
				if(getFileExtension(fileName).equals("zip"))
					unzip(fileName);
				if(initialUpdate || fileName.equals("sentiers.json"))
					readAndParseJSONSentiers();
				if(initialUpdate || fileName.equals("config.json"))
					readAndParseJSONConfig();
				if(initialUpdate || fileName.equals("presentation.json"))
					readAndParseJSONPresentation();
			}
			updateComplete();
			tempContext = null;
			}
		}).start();
	}
	
	/**
	 * unzip the data files and delete the zip
	 */
	private void unzip(String fileName){
		// Directory entries are skipped, and each file entry is written under its own name in the
		// app's private files dir. A failure stops the update with the error alert: nothing more is
		// parsed and the update date is not stored, so the content is fetched again.
		if(!running)
			return;
		InputStream fin = null;
		ZipInputStream zin = null;			
		FileOutputStream fout = null;
		BufferedOutputStream bos = null;
		try {
			fin = tempContext.openFileInput(fileName);
			zin = new ZipInputStream(fin);
			ZipEntry ze = null;
			while ((ze = zin.getNextEntry()) != null) {
				if(ze.isDirectory()){
					continue;
				}
				byte[] buffer = new byte[2048];
				fout = tempContext.openFileOutput(ze.getName(), Context.MODE_PRIVATE);
				bos = new BufferedOutputStream(fout, buffer.length);
				int size;
				while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
					bos.write(buffer, 0, size);
				}
				bos.flush();
				bos.close();
				fout.flush();
				fout.close();
				zin.closeEntry();
			}
			zin.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Update","exception :"+e.toString());
			running = false;
			((Activity) tempContext).runOnUiThread(new Runnable(){
				@Override
				public void run(){
					showHttpErrorAlert();
				}
			});
		}finally{
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		//Deleting the zip file
		File dir = tempContext.getFilesDir();
		File file = new File(dir, fileName);
		file.delete();
	}

	
	private void readAndParseJSONSentiers(){
		if(!running)
			return;
		// The model's database stays open only while the parser writes into it.
		ModeleSentiers m = new ModeleSentiers(tempContext,true);
		m.openDB();
		new JSONSentiersParser(StorageUtils.getFilePath(tempContext,"sentiers.json"),m);
		m.closeDB();
	}
	
	private void readAndParseJSONConfig(){
		if(!running)
			return;
		ModeleConfig m = new ModeleConfig(tempContext,true);
		m.openDB();
		new JSONConfigParser(StorageUtils.getFilePath(tempContext,"config.json"),m);
		m.closeDB();
	}
	
	private void readAndParseJSONPresentation(){
		if(!running)
			return;
		ModelePresentation m = new ModelePresentation(tempContext,true);
		m.openDB();
		new JSONPresentationParser(StorageUtils.getFilePath(tempContext,"presentation.json"),m);
		m.closeDB();
	}

	
	/**
	 * We receive the results plugged to a ResultReceiver from the DownloadService.
	 *
	 */
	private class DownloadReceiver extends ResultReceiver{
		public DownloadReceiver(Handler handler) {
		    super(handler);
		}
		
		/**
		 * One receiver per download. The flag makes sure repeated 100% reports advance
		 * currentDownload only once.
		 */
		private boolean ended = false;
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			if(!running)
				return;
			if(resultCode==DownloadService.HTTP_UNKNOWN_ERROR){ // HTTP error
				showHttpErrorAlert();
			}
			else if(resultCode==DownloadService.CONNECTION_INTERRUPTED_ERROR){ // connection interrupted
				Log.i("Main"," connectionInterruptedError!!");
				showNetworkAlert();
			}else
			if(resultCode == DownloadService.DOWNLOAD_PROGRESS){ // download running
				
				float progress = resultData.getFloat("progress");
				
				int downloaded = resultData.getInt("downloaded");
				if(initialUpdate){
					listener.onRetrieveUpdateProgress(progress,(totalDownloadedSize+downloaded),
							resultData.getInt("totalBytes"));
				}else{
					// Overall percentage, e.g. files of 300 and 700 bytes: after the first, 350
					// bytes into the second gives 650*100/1000 = 65.
					listener.onRetrieveUpdateProgress((totalDownloadedSize+downloaded)*100f/totalUpdateSize,
												  (totalDownloadedSize+downloaded),
												  totalUpdateSize);
				}
				
				
				if(progress == 100 && !ended){
					ended = true;
					currentDownload++;
					if(currentDownload==numFiles)
						updateDownloadComplete();
					else{
						// Only needed while further files follow, so the last file's bytes are not
						// added.
						totalDownloadedSize+=downloaded;
						waitForNextDownload();
					}
				}
			}
		}
	}
	
	/**
	 * Called when a download completes: waits until the download
	 * service is no longer active, then calls {@link #retrieveNextFile()}.
	 */
	private void waitForNextDownload(){
		new Thread(new Runnable(){
			
			@Override
			public void run() {
				// Polls every 50 ms off the UI thread until the previous DownloadService run
				// reports inactive, so downloads never overlap.
				while(DownloadService.active){
					try {
						Thread.sleep(50);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// With no activity attached, no further file is started from here.
				if(getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							retrieveNextFile();
						}
					});
				}
			}
		}).start();
		
	}

	private void updateComplete(){


		//Set the sharedPreferences : lastUpdate value to serverLastUpdate
		long serverTime;
		if(serverLastUpdate != NEVER_UPDATED_VALUE)
			serverTime=serverLastUpdate;
		else
			serverTime = System.currentTimeMillis()/1000;
		Log.i("IMPORTANT","serverTime= "+serverTime +" $serverlastUpdate="+serverLastUpdate);
		// A stopped update (failed or cancelled) may have skipped parsing: its date is not stored.
		if(!running)
			return;
		SharedPreferences mPrefs = tempContext.getSharedPreferences("app", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong("lastUpdate",serverTime);
		editor.apply();
		
		//If the activity is not attached to a context (happens if the activity is in background)
		if(getActivity()==null)
			{
			// onAttach then reports onUpdateComplete(true).
			currentStep = STEP_PAUSED_BEFORE_UPDATE_COMPLETE;
			return;
			}
		else
			{
			// Ends the update, so any later result is ignored.
			running = false;
			listener.onUpdateComplete(true);
			}
	}
	
	
	/****************
	 * ListenerContract
	 ****************/
	
	public interface UpdateFragmentListener{
		public void onBeginInitialUpdateDownload();
		public void onBeginCheckUpdate();
		public void onReadyToRetrieveUpdate();
		public void onRetrieveUpdateProgress(float progress, int downloaded,int totalBytes);
		public void onUpdateComplete(boolean updated);
		public void onUpdateFatalError();
	}


	@Override
	public void onRequestJSONResult(int requestKey, int resultCode,
			JSONObject response) {
		// Only the check-update request is sent. Other keys are ignored.
		if(requestKey==RequestKeys.CHECK_UPDATE_REQUEST){ // check update request
			handleCheckUpdateResponse(response);
		}	
	}

	@Override
	public void onRequestResult(int requestKey, int resultCode, String data) {
		// Here we got a different data type than JSON, or no data (network or HTTP error), which
		// is treated as an error.
		if(!running)
			return;
		running=false;
		listener.onUpdateComplete(false);
		listener=null;
	}



	private String getFileNameFromUrl(String url){
		// Without a slash, lastIndexOf gives -1, so the whole string is returned.
		int slashPos = url.lastIndexOf("/");
		return url.substring(slashPos+1);
	}
	
	private String getFileExtension(String name){
		int dotPos = name.lastIndexOf(".");
		return name.substring(dotPos+1);
	}
}
