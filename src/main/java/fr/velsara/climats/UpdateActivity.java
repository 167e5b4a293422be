package fr.velsara.climats;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import fr.velsara.climats.fragments.UpdateFragment;
import fr.velsara.climats.network.DownloadService;
import fr.velsara.climats.params.CustomApplication;
import fr.velsara.climats.utils.DeviceUtils;
import fr.velsara.climats.utils.StringUtils;
import fr.velsara.climats.utils.ViewUtils;
import fr.velsara.climats.views.ProgressWheel;

import java.text.DecimalFormat;

/**
 * Update screen. UpdateFragment does the checking and downloading. This activity shows progress
 * and returns RESULT_OK, RESULT_CANCELED or APP_MUST_TERMINATE to its caller.
 */
public class UpdateActivity extends FragmentActivity implements UpdateFragment.UpdateFragmentListener {
	
	
	
	/****************************************************************************************************************************************************************
	 * ATTRIBUTS
	 ****************************************************************************************************************************************************************/
	
	// tag du fragment dans lequel se déroule l'update
	public static final String UPDATE_FRAGMENT_TAG = "updateFragmentTag";
	
	// code de requête pour les paramètres réseau
	public static final int NETWORK_PARAMETERS_REQUEST = 0;
	// code de retour en cas d'erreur fatale (l'app doit se terminer)
	public static final int APP_MUST_TERMINATE = 666;
	
	// pour une meilleure UX, on s'assure que ca dure pdt ce temps MIN
	private static final long MIN_DELAY_BEFORE_LEAVE = 10; // ms
	// si une réponse n'est pas reçue du serveur pdt ce temps MAX, alors on considere qu'il y a une erreur reseau
	private static final long MAX_DELAY_BEFORE_SERVER_TIMEOUT = 15000; // ms
	// speed de l'animation de transition
	private static final long FADE_ANIMATION_SPEED = 10; // ms

	// temps écoulé avant la réponse, en ms
	private long elapsedTimeBeforeResponse = 0;
	// horodatage quand on envoie la requete check update au serveur
	private long updateRequestTime;
	
	private TextView tailleDownload, tempsDownload, pourcentageDownload;
	private ProgressWheel progressWheel;
	
	private Handler changeBandeauHandler;
	private Handler maxDelayHandler;
	private int logCount = 0;
	private AlertDialog timeoutAlert = null;
	
	// le sous fragment gerant l'update
	private UpdateFragment updateFragment;
	

	/****************************************************************************************************************************************************************
	 * CONSTANTES
	 ****************************************************************************************************************************************************************/
	
	// delai avant le changement de bandeau
	private static final long DELAY_BEFORE_BANDEAU_CHANGE = 495; // ms
	
	
	
	
	/****************************************************************************************************************************************************************
	 * CYCLE DE VIE ACTIVITY
	 ****************************************************************************************************************************************************************/
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// on set le layout
		setContentView(R.layout.activity_update);
		// on enregistre l'heure à laquelle on va demander une réponse au serveur
		updateRequestTime = System.currentTimeMillis();
		
		// widgets de progression en cas d'update initial
		pourcentageDownload = (TextView) findViewById(R.id.pourcentageDownload);
		tailleDownload = (TextView) findViewById(R.id.tailleDownload);
		tempsDownload = (TextView) findViewById(R.id.tempsDownload);
		progressWheel = (ProgressWheel) findViewById(R.id.progressBar);
		
		super.onCreate(savedInstanceState);
		
		// on check la hauteur en px du device (et non hauteur dispo app)
		setupBlocLogos();
		
		// handler pour changer le bandeau
		changeBandeauHandler = new Handler();
		changeBandeauHandler.postDelayed(changeBandeauTask, DELAY_BEFORE_BANDEAU_CHANGE);
		
		// handler qui lance une erreur si on a pas de réponse du serveur après cette durée
		maxDelayHandler = new Handler();
		// Removed in onReadyToRetrieveUpdate, onBeginInitialUpdateDownload, onUpdateComplete and onDestroy;
		// otherwise maxDelayTask fires after 15000 ms.
		maxDelayHandler.postDelayed(maxDelayTask, MAX_DELAY_BEFORE_SERVER_TIMEOUT);
		
		// init du fragment, si besoin
		initUpdateFragment();
	}
	
	
	@Override
	public void onDestroy() {
		// updateFragment is always assigned in onCreate, so it is set here.
		updateFragment.cleanBeforeActivityDestroys();
		// the server timeout would show its alert on this destroyed activity
		maxDelayHandler.removeCallbacks(maxDelayTask);
		
		// cleanage effectif et fin d'activité
		super.onDestroy();
	}
	
	
	
	
	/****************************************************************************************************************************************************************
	 * INITIALISATIONS
	 ****************************************************************************************************************************************************************/
	
	
	private void setupBlocLogos() {
		// on check la hauteur en px du device (et non hauteur dispo app)
		final int[] deviceDimensions = DeviceUtils.getScreenDimensions(this);
		
		// si le logo est trop haut par rapport à l'écran, on réduit la taille des entetes
		final ImageView logoHome = (ImageView) findViewById(R.id.logoHome);
		final ImageView pastille = (ImageView) findViewById(R.id.pastille);
		ViewUtils.setupViewReadyListener(logoHome, new ViewUtils.ViewReadyListener() {
			@Override
			public void viewReady(View view, int width, int height) {
				// si on déborde, alors on réduit l'encart du haut à 27%
				if ((float)height / (float)deviceDimensions[1] > 0.3) {
					// Example: on a 1920 px tall screen a 640 px logo is 0.33 of the height, so
					// the logo becomes 518 px and the pastille 384 px.
					logoHome.getLayoutParams().height = (int)(0.27*deviceDimensions[1]);
					pastille.getLayoutParams().height = (int)(0.2*deviceDimensions[1]);
					((TextView)findViewById(R.id.titreHomeLigne1)).setTextSize(32);
					((TextView)findViewById(R.id.titreHomeLigne2)).setTextSize(26);
					((TextView)findViewById(R.id.titreHomeLigne3)).setTextSize(26);
				}
			}
		});
		
	}
	
	
	// ************************** UPDATE FRAGMENT AND OBSERVERS INITIALIZATION *************************** 
	
	
	// initialise le fragment dans lequel l'update va se faire, ou le récupère s'il est déjà initialisé
	private void initUpdateFragment() {
		// get FragmentManager
		FragmentManager fm = getSupportFragmentManager();
		// get or create UpdateFragment for update management
		updateFragment = (UpdateFragment) fm.findFragmentByTag(UPDATE_FRAGMENT_TAG);
		// Found by tag so a recreated activity reuses the running fragment instead of starting a
		// second update.
		if (updateFragment == null) {
			updateFragment = new UpdateFragment();
			fm.beginTransaction().add(updateFragment, UPDATE_FRAGMENT_TAG).commit();
		}
	}
	
		
	
	
	/****************************************************************************************************************************************************************
	 * CALLBACKS du UPDATE FRAGMENT
	 ****************************************************************************************************************************************************************/


	@Override
	public void onBeginCheckUpdate() {
		((TextView)findViewById(R.id.texteDownload)).setText(R.string.update_searching);
	}


	// appelé depuis le update fragment si une mise a jour a été trouvée
	@Override
	public void onReadyToRetrieveUpdate() {
		// on cumule le temps : requete + réponse
		this.elapsedTimeBeforeResponse = System.currentTimeMillis() - this.updateRequestTime;
		// on annule le timeout de déclenchement d'erreur réseau
		maxDelayHandler.removeCallbacks(maxDelayTask);
		// prévient l'utilisateur
		new AlertDialog.Builder(this)
		.setTitle(R.string.titre_mise_a_jour_dispo)
		.setMessage(R.string.message_mise_a_jour_dispo)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// retrieve updates
				((TextView)findViewById(R.id.texteDownload)).setText(R.string.update_downloading);
				findViewById(R.id.blocLogos).setVisibility(View.GONE);
				findViewById(R.id.blocProgress).setVisibility(View.VISIBLE);
				// Switches from the logos to the progress block before the download starts.
				updateFragment.retrieveUpdates();
			}
		})
		.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// cancel() fires the OnCancelListener below, so "no thanks" and the back key both
				// end in cancelUpdate and clickCancel.
				dialog.cancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel update
				updateFragment.cancelUpdate();
				// clickCancel calls cancelUpdate again and then decides the result.
				clickCancel(null);
			}
		})
		.show();
	}


	@Override
	public void onBeginInitialUpdateDownload() {
		// on annule le timeout de déclenchement d'erreur réseau
		maxDelayHandler.removeCallbacks(maxDelayTask);
		// dismiss the timeout alert (if required)
		if(timeoutAlert != null) timeoutAlert.dismiss();
		// update UI
		((TextView)findViewById(R.id.titre)).setText(R.string.initial_update_downloading);
		findViewById(R.id.texteDownload).setVisibility(View.GONE);
		findViewById(R.id.blocLogos).setVisibility(View.GONE);
		findViewById(R.id.blocProgress).setVisibility(View.VISIBLE);
	}

	
	@Override
	public void onRetrieveUpdateProgress(float pourcentage, int downloadedSize, int totalSize) {
		// on affiche la progression tous les 200 appels
		if(++logCount % 200 == 0) {
			// change les textes dans l'UI
			pourcentageDownload.setText(new DecimalFormat("#.#").format(pourcentage)+"%");
			// Bytes to Mo with one decimal: 12345678 gives round(123.45678) / 10 = 12.3 Mo.
			tailleDownload.setText(Math.round((float)downloadedSize/1000000f*10f)/10f + " Mo / " + Math.round((float)totalSize/1000000f*10f)/10f + " Mo");
			// font tourner la roue (1 tour = 100%)
			progressWheel.setProgress(Math.round(3.6f*pourcentage));
			// si on a reçu des infos de vitesse de download
			if(DownloadService.downloadSpeed > 0 && pourcentage < 100) {
				// on définit le temps de téléchargement restant
				tempsDownload.setText(StringUtils.formatTime((int)((float)(totalSize-downloadedSize)/DownloadService.downloadSpeed)));
			}
		}
	}
	
	
	
	@Override
	public void onUpdateComplete(boolean updated) {
		// on annule le timeout de déclenchement d'erreur réseau
		maxDelayHandler.removeCallbacks(maxDelayTask);
		// kill le fragment
		if(updateFragment != null) {
			// If the removal fails it is only logged, and completion carries on.
			try {
				// peut throw : java.lang.IllegalStateException: Can not perform this action inside of onSaveInstanceState
				getSupportFragmentManager().beginTransaction().remove(updateFragment).commit();
			} catch(IllegalStateException e) {
				e.printStackTrace();
			}
		}
		
		// set here app updated to true
		((CustomApplication)this.getApplication()).setAppUpdated(true);
		
		// change les textes dans l'UI
		if(updated) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pourcentageDownload.setText("100%");
					progressWheel.setProgress(360);
					tempsDownload.setText(StringUtils.formatTime(0));
					((TextView)findViewById(R.id.texteDownload)).setText(R.string.update_complete);
				}
			});
		} else {
			((TextView)findViewById(R.id.texteDownload)).setText(R.string.update_unneeded);
		}
		
		// Holds the completed texts on screen for 200 ms before the logos return; it blocks
		// whichever thread called this method.
		try { Thread.sleep(200); } catch (InterruptedException e) { e.printStackTrace(); }
		
		// remise a la normale de la vue
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.blocLogos).setVisibility(View.VISIBLE);
				findViewById(R.id.blocProgress).setVisibility(View.GONE);
			}
		});
		
		// clean our part
		new Thread(new Runnable() {
			@Override
			public void run() {
				// pour une meilleure UX, on s'assure que ca ai bien duré au moins MIN_DELAY_BEFORE_LEAVE
				if(elapsedTimeBeforeResponse < MIN_DELAY_BEFORE_LEAVE) {
					// Example: a response after 4 ms sleeps 6 ms more. If onReadyToRetrieveUpdate
					// never ran, elapsedTimeBeforeResponse is still 0 and the full 10 ms is
					// waited.
					try { Thread.sleep(MIN_DELAY_BEFORE_LEAVE-elapsedTimeBeforeResponse); } catch (InterruptedException e) { e.printStackTrace(); }
				}
				// The result is set before finish() so the caller receives it.
				setResult(RESULT_OK);
				finish();
			}
		}).start();
	}


	// erreur fatale lors de l'update de l'app
	@Override
	public void onUpdateFatalError() {
		// on se casse
		setResult(APP_MUST_TERMINATE);
		finish();
	}
	
	
	
	
	/****************************************************************************************************************************************************************
	 * CALLBACKS
	 ****************************************************************************************************************************************************************/
	
	
	// lorsque l'user annule l'operation pour telecharger une mise a jour dispo
	public void clickCancel(View v) {
		if(updateFragment != null) {
			updateFragment.cancelUpdate();
			// si on ne peut pas continuer (ex : téléchargement initial impossible)
			if (updateFragment.initialUpdate) {
				setResult(APP_MUST_TERMINATE);
				finish();
				return;
			}
		}
		
		// set here app updated to true
		((CustomApplication)this.getApplication()).setAppUpdated(true);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// pour une meilleure UX, on s'assure que ca ai bien duré au moins MIN_DELAY_BEFORE_LEAVE
				if(elapsedTimeBeforeResponse < MIN_DELAY_BEFORE_LEAVE) {
					try { Thread.sleep(MIN_DELAY_BEFORE_LEAVE-elapsedTimeBeforeResponse); } catch (InterruptedException e) { e.printStackTrace(); }
				}
				setResult(RESULT_CANCELED);
				finish();
			}
		}).start();
	}
	

	
	
	/****************************************************************************************************************************************************************
	 * RUNNABLES
	 ****************************************************************************************************************************************************************/
	
	// on lance une erreur si on a pas de réponse du serveur après cette durée
	private Runnable maxDelayTask = new Runnable() { 
	       @Override
	       public void run() {
	    	   // hors mise a jour initiale, on annule simplement
	    	   if(!updateFragment.initialUpdate) {
	    		   clickCancel(null);
	    	   }
	    	   // si c'est la premiere fois, on demande si l'utilisateur veut reessayer
	    	   else {
	    		   // Kept so onBeginInitialUpdateDownload can dismiss it if the download starts
	    		   // after the timeout.
	    		   timeoutAlert = new AlertDialog.Builder(UpdateActivity.this)
						.setTitle(R.string.network_timeout_alert_title)
						.setMessage(R.string.network_timeout_alert_message)
						.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// reprise du timer si l'user choisit de réessayer
								maxDelayHandler.postDelayed(maxDelayTask, MAX_DELAY_BEFORE_SERVER_TIMEOUT);
								dialog.dismiss();
							}
						})
						.setNegativeButton (android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Goes through onCancel, so cancelling here during the initial
								// update ends with APP_MUST_TERMINATE.
								dialog.cancel();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								clickCancel(null);
							}
						})
						.show();
	    	   }
	       }
	}; 
	
	
	
	// gere l'anim de fade entre les 2 bandeaux
	private Runnable changeBandeauTask = new Runnable() { 
	       @Override
	       public void run() {
	    	   
	    	   final View pastille = findViewById(R.id.pastille);
	    	   final View bandePartenaires = findViewById(R.id.bandePartenaires);
	    	   final View bandeauTrophee = findViewById(R.id.bandeauTrophee);
	    	   
	    	   // Disapparition !
	    	   final Animation out = new AlphaAnimation(1.0f, 0.0f);
	    	   out.setInterpolator(new AccelerateInterpolator());
	    	   out.setDuration(FADE_ANIMATION_SPEED);
				// Keeps the faded-out alpha after the animation; without it the view returns to
				// full opacity.
				out.setFillAfter(true);
				pastille.startAnimation(out);
	    	   out.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// Fade In !
					bandeauTrophee.setVisibility(View.VISIBLE);
					Animation in = new AlphaAnimation(0.0f, 1.0f);
					in.setInterpolator(new AccelerateInterpolator());
		    	    in.setDuration(FADE_ANIMATION_SPEED);
					in.setFillAfter(true);
					bandeauTrophee.startAnimation(in);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
	    	   });
	    	   
	    	   // bandePartenaires gets the same fade-out instance; setAnimation attaches it
	    	   // without starting it here.
	    	   bandePartenaires.setAnimation(out);
	    	   

	       }
	}; 
	
	
}
