/*
 * Home screen. The action bar shows a button for the other language, and the buttons on the screen
 * open the presentation, the trail list and a share chooser. Switching language changes the
 * resource configuration, saves the new "lang", removes "lastUpdate", deletes all stored trails
 * and restarts the application. Each resume starts UpdateActivity for a result in two cases: when
 * no update time is stored, or when the network is available and the application reports no update
 * yet. A result of APP_MUST_TERMINATE then finishes this screen. setupGfx shrinks the logo, titles
 * and buttons when the logo would take more than 18% of the screen height.
 */
package fr.velsara.climats;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.velsara.climats.fragments.UpdateFragment;
import fr.velsara.climats.models.ModeleSentiers;
import fr.velsara.climats.params.CustomApplication;
import fr.velsara.climats.utils.DeviceUtils;
import fr.velsara.climats.utils.NetworkUtils;
import fr.velsara.climats.utils.ViewUtils;

import java.util.Locale;

public class MainActivity extends BaseActivity implements View.OnTouchListener {
	
	private TextView btnPresentation;
	private TextView btnRandos;
	
	/**
	 * Switches between "fr" and "en" and then restarts the whole application so every screen
	 * reloads in the new language.
	 */
	private View.OnClickListener onClickBtnLangueListener = new View.OnClickListener() {
		
		@SuppressLint("CommitPrefEdits")
		@Override
		public void onClick(View v) {
			String currentLanguage = CustomApplication.getCurrentLanguage(MainActivity.this);
			
			// Enregistrement de la nouvelle langue dans les SharedPrefs
			String newLanguage = (currentLanguage.equals("fr")) ? "en" : "fr";
			
			
			Log.d("Main", "currentLanguage= " + currentLanguage + ", new= " + newLanguage);
			
			final Locale myLocale = new Locale(newLanguage);
			final Resources res = getResources();
			final DisplayMetrics dm = res.getDisplayMetrics();
			final Configuration conf = res.getConfiguration();
			conf.locale = myLocale;
			// Applies the new locale to the current resources right away, before the restart.
			res.updateConfiguration(conf, dm);
			
			SharedPreferences mPrefs = getSharedPreferences("app", MODE_PRIVATE);
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("lang", newLanguage);
			// With "lastUpdate" removed, the next onResume reads NEVER_UPDATED_VALUE and starts
			// UpdateActivity again.
			editor.remove("lastUpdate");
			// commit() writes synchronously, so the new values are stored before
			// restartApplication runs.
			editor.commit();
			
			ModeleSentiers m = new ModeleSentiers(MainActivity.this);
			m.openDB();
			// Removes all trails saved under the old language.
			m.deleteAllSentiers();
			m.closeDB();
			
			((CustomApplication)MainActivity.this.getApplication()).restartApplication();
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
    	// HEADER
    	getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
    	// The button shown is the one for the language not in use: "fr" shows the EN button, and
    	// anything else shows FR.
    	int idBtnLangue = (CustomApplication.getCurrentLanguage(this).equals("fr")) ? R.id.btnLangueEN: R.id.btnLangueFR;
    	View btnLangue = getActionBar().getCustomView().findViewById(idBtnLangue);
        btnLangue.setVisibility(View.VISIBLE);
        btnLangue.setOnClickListener(onClickBtnLangueListener);
        ((TextView)getActionBar().getCustomView().findViewById(R.id.actionbar_title)).setText(getResources().getString(R.string.title_activity_main));
        
        setContentView(R.layout.activity_main);
        
        // Désactive le keep-alive HTTP
        System.setProperty("http.keepAlive", "false");
        
        
        btnRandos = (TextView)findViewById(R.id.btnRandos);
        btnRandos.setOnTouchListener(this);
        btnPresentation = (TextView)findViewById(R.id.btnPresentation);
        btnPresentation.setOnTouchListener(this);
        // The share button is handled separately in onTouch, where its text colour changes instead
        // of its background.
        findViewById(R.id.btnShare).setOnTouchListener(this);
        
    	
        setupGfx();
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Mise à jour de l'application si nécessaire
		SharedPreferences mPrefs = getSharedPreferences("app", MODE_PRIVATE);
		// When the key is missing, the value is NEVER_UPDATED_VALUE, as it is after a language
		// switch.
		long appLastUpdate = mPrefs.getLong("lastUpdate", UpdateFragment.NEVER_UPDATED_VALUE);
		
    	// A stored update time that was never set forces the update even without network.
    	// Otherwise the update needs the network and runs only while the application reports no
    	// update yet.
    	if (appLastUpdate == UpdateFragment.NEVER_UPDATED_VALUE || (NetworkUtils.networkIsAvailable(MainActivity.this) && !((CustomApplication)getApplication()).getAppUpdated())) {
    		
    		Intent updateIntent = new Intent(MainActivity.this, UpdateActivity.class);
			// onActivityResult checks only the result code, so request code 0 is not used there.
			MainActivity.this.startActivityForResult(updateIntent, 0);
    			
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// This result code from the update screen also closes this activity.
    	if (resultCode == UpdateActivity.APP_MUST_TERMINATE) {
    		finish();
    	}
    }
    
    private void setupGfx() {
    	final int[] deviceDimensions = DeviceUtils.getScreenDimensions(this);
    	final ImageView logoHome = (ImageView)findViewById(R.id.logoHome);
    	
    	ViewUtils.setupViewReadyListener(logoHome, new ViewUtils.ViewReadyListener() {
			
			@Override
			public void viewReady(View view, int width, int height) {
				// Compares the laid-out logo height with the screen height. For example, a 400 px
				// logo on a 1920 px screen gives 0.208, which is above 0.18, so the logo is capped
				// at (int)(1920 * 0.18) = 345 px and the text is made smaller to fit.
				if ((float)height / (float)deviceDimensions[1] > 0.18) {
					logoHome.getLayoutParams().height = (int)(deviceDimensions[1] * 0.18);
					
					// TITRE
					((TextView)findViewById(R.id.titreHomeLigne1)).setTextSize(26);
					((TextView)findViewById(R.id.titreHomeLigne2)).setTextSize(21);
					((TextView)findViewById(R.id.titreHomeLigne3)).setTextSize(21);
					
					// BOUTONS
					btnRandos.setTextSize(30);
					btnPresentation.setTextSize(30);
					int dp5 = DeviceUtils.convertDpsToPixels(MainActivity.this, 5);
					btnRandos.setPadding(0, dp5, 0, dp5);
					btnPresentation.setPadding(0, dp5, 0, dp5);
					
					int dp10 = DeviceUtils.convertDpsToPixels(MainActivity.this, 10);
					findViewById(R.id.titreHome).setPadding(0, 0, dp10, 0);
				}
			}
		});
    }
    
    /**
     * These three methods are public with a single View parameter, the form that Android's XML
     * onClick attribute requires.
     */
    public void launchPresentation(View view) {
    	Intent intent = new Intent(this, PresentationActivity.class);
		startActivity(intent);
    }
    
    public void launchRandos(View view) {
    	Intent intent = new Intent(this, ListeSentiersActivity.class);
		startActivity(intent);
    }
    
    public void clickShare(View view) {
    	Log.d("Main", "clickShare");
    	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        
        String shareDialogTitle = getString(R.string.share_dialog_title);
        String shareSubject = getString(R.string.share_default_subject);
        String shareMessage = getString(R.string.share_default_message);
        
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
        
        // createChooser makes the system show a picker with the given title, not go straight to a
        // default sharing app.
        startActivity(Intent.createChooser(sharingIntent, shareDialogTitle));
    }
    
	/**
	 * While pressed, the share button turns its text red and the other buttons turn their
	 * background red. On release or cancel they return to white text or to the white bottom
	 * border. The border is reset with its padding kept so the button does not change size.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			if (view.getId() == R.id.btnShare) {
				((TextView)view).setTextColor(getResources().getColor(R.color.rouge_climats));
			} else {
				view.setBackgroundColor(getResources().getColor(R.color.rouge_climats));
			}
		} else if (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL) {
			if (view.getId() == R.id.btnShare) {
				((TextView)view).setTextColor(0xFFFFFFFF);
			} else {
				ViewUtils.setBackgroundPreservingPadding(view, getResources().getDrawable(R.drawable.border_bottom_white));
			}
		}
		
		// Returning false lets the click still go to the buttons' onClick handlers.
		return false;
	}
}
