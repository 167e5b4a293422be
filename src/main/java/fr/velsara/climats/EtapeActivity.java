/*
 * Shows one trail stage, loaded from the database by the "id" extra. It displays the stage's
 * number and title, optional HTML text in a WebView, an optional audio player, and the slideshow
 * the base class builds. The audio player ties a SoundPlayer to a draggable knob and a filled bar:
 * onProgress moves both from the playback time, dragging the knob seeks, and playback pauses while
 * ProximityHandler.playingSonDirection is set, then polls every 100 ms to resume. The bar and knob
 * widths are measured once after layout and shared by the touch listener and the progress
 * callback. The activity finishes when the audio completes, or with RESULT_NEED_LOCATION from
 * clickLocatePoint.
 */
package fr.velsara.climats;

import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.velsara.climats.map.ProximityHandler;
import fr.velsara.climats.models.ModeleSentiers;
import fr.velsara.climats.models.data.PointEtape;
import fr.velsara.climats.params.CustomApplication;
import fr.velsara.climats.utils.ColorUtils;
import fr.velsara.climats.utils.CustomWebViewClient;
import fr.velsara.climats.utils.DeviceUtils;
import fr.velsara.climats.utils.HtmlUtils;
import fr.velsara.climats.utils.StorageUtils;
import fr.velsara.climats.utils.ViewUtils;
import fr.velsara.climats.views.LockableScrollView;

public class EtapeActivity extends AbstractSlideShowActivity implements SoundPlayer.SoundPlayerListener {

    /**
     * Created on the main thread with the activity, so its delayed resume checks run there.
     * onDestroy clears them.
     */
    private final Handler delayedActionHandler = new Handler();

    private PointEtape etape;
    /**
     * From the "autoPlay" extra; when true, playback starts as soon as the player is set up.
     */
    private boolean autoPlay = false;

    private SoundPlayer soundPlayer;
    /**
     * Stays 0 until the bar has been laid out; it is set in the view-ready listener.
     */
    private int barreLectureAudioWidth;
    private int halfBtnWidth;
    private ImageView btnPositionAudio;
    private ImageView btnPlayPause;
    private ImageView fondBarreLectureAudio;
    private RelativeLayout.LayoutParams btnPositionParams;
    private RelativeLayout.LayoutParams fondBarreLectureParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etape);

        Bundle params = getIntent().getExtras();
        int id = params.getInt("id");
        this.autoPlay = params.getBoolean("autoPlay");

        // The database is opened only to read the stage and its media, then closed. medias, a
        // base-class field, is read later by buildDiapo().
        ModeleSentiers modele = new ModeleSentiers(this);
        modele.openDB();
        etape = modele.getPointEtape(id);
        medias = modele.getNodeMedias(etape.getId());
        modele.closeDB();

        TextView numEtape = ((TextView)findViewById(R.id.numEtape));
        numEtape.setText("Etape " + etape.getNumero());
        ColorUtils.tint(numEtape.getBackground(), this, R.color.rouge_climats);

        ((TextView)findViewById(R.id.titreEtape)).setText(etape.getTitre());

        // HTML
        if (etape.getHtmlFile() != null && !etape.getHtmlFile().equals("")) {
            // The file's content is wrapped in a div with class 'gris-fonce', then in a full HTML
            // body.
            String html = StorageUtils.getFileContent(this, etape.getHtmlFile());
            html = HtmlUtils.addHtmlBody("<div class='gris-fonce'>" + html + "</div>");

            WebView webView = (WebView)findViewById(R.id.webView);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // With the app files directory as base URL, relative references in the HTML resolve
            // against files stored there.
            webView.loadDataWithBaseURL("file://" + getFilesDir().getAbsolutePath() + "/", html, "text/html", "UTF-8", null);
            webView.setBackgroundColor(Color.argb(1, 0, 0, 0));    // hack

            webView.setWebViewClient(new CustomWebViewClient(this));
        }

        // SON
        if (etape.getAudioFile() != null && !etape.getAudioFile().isEmpty()) {
            // Without an audio file the player layout is hidden and soundPlayer stays null, which
            // onDestroy checks.
            initSoundPlayer();
        }
        else {
            hideSoundPlayer();
        }

        // Google Analytics
        ((CustomApplication)getApplication()).sendGAEvent("Fiche détail", "Affichage de la fiche", "étape - " + etape.getTitre());

        // diaporama
        super.buildDiapo();
    }

    @Override
    public void onDestroy() {
        // A pending check for the end of the direction sound would play the released player.
        delayedActionHandler.removeCallbacksAndMessages(null);
        // Null when the stage has no audio file.
        if (soundPlayer != null)
            soundPlayer.destroy();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void clickLocatePoint(View view) {
        MapActivity.pointToLocate = etape;
        // The caller reads this result as "locate MapActivity.pointToLocate on the map", so the
        // static field is set before finishing.
        setResult(ListeActivity.RESULT_NEED_LOCATION);
        finish();
    }

    /**
     * Builds the player, binds the bar views, waits for layout to measure widths, and wires the
     * play/pause and drag handlers. It starts playback when autoPlay is set.
     */
    private void initSoundPlayer() {
        Uri audioUri = StorageUtils.getFileUri(this, etape.getAudioFile());

        soundPlayer = new SoundPlayer(audioUri);
        soundPlayer.setContext(this);
        soundPlayer.setSoundPlayerListener(this);

        btnPositionAudio = (ImageView)findViewById(R.id.btnPositionAudio);
        fondBarreLectureAudio = (ImageView)findViewById(R.id.fondBarreLectureAudio);
        this.btnPositionParams = (RelativeLayout.LayoutParams)btnPositionAudio.getLayoutParams();
        this.fondBarreLectureParams = (RelativeLayout.LayoutParams)fondBarreLectureAudio.getLayoutParams();

        final ImageView barreLecture = (ImageView)findViewById(R.id.barreLectureAudio);
        ViewUtils.setupViewReadyListener(barreLecture, new ViewUtils.ViewReadyListener() {
            @Override
            public void viewReady(View view, int width, int height) {
                // Example: a knob 60 px wide with 10 px left padding gives halfBtnWidth 25. A
                // margin of -25 centres the knob on the bar's left edge, and the fill starts at
                // width 0.
                barreLectureAudioWidth = barreLecture.getWidth();
                // on calcule une fois pour toute la moitié largeur du bouton (centre du bouton à moitié dans la barre de progression)
                halfBtnWidth = (btnPositionAudio.getWidth() - btnPositionAudio.getPaddingLeft()) / 2;

                btnPositionParams.leftMargin = -halfBtnWidth;    // centre du bouton décalé à gauche de la moitié de sa largeur
                btnPositionAudio.setLayoutParams(btnPositionParams);

                fondBarreLectureParams.width = 0;
                fondBarreLectureAudio.setLayoutParams(fondBarreLectureParams);
            }
        });

        btnPlayPause = (ImageView)findViewById(R.id.btnPlayAudio);
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon follows the playing flag read after the toggle.
                soundPlayer.togglePlay();
                if (soundPlayer.playing)
                    btnPlayPause.setImageResource(R.drawable.btn_pause_audio_etape);
                else
                    btnPlayPause.setImageResource(R.drawable.btn_play_audio_etape);
            }
        });

        // colorisation du bouton
        ColorUtils.tint(((LayerDrawable)((ImageView)findViewById(R.id.btnPositionAudio)).getDrawable()).findDrawableByLayerId(R.id.centreBtnAudio), this, R.color.rouge_climats);
        ColorUtils.tint(((ImageView)findViewById(R.id.fondBarreLectureAudio)).getDrawable(), this, R.color.rouge_climats);

        btnPositionAudio.setOnTouchListener(new View.OnTouchListener() {
            // Offset between the finger's screen x and the knob margin at touch-down, so the knob
            // keeps the same offset from the finger while dragging.
            private int xDelta;
            // Set at touch-down so that release resumes playback only if it was playing when the
            // drag began.
            private boolean wasPlaying = false;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                final int x = (int)event.getRawX();

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        xDelta = x - btnPositionParams.leftMargin;
                        wasPlaying = soundPlayer.playing;
                        if (wasPlaying)
                            soundPlayer.pause();
                        // désactivation du scroll quand on manipule le bouton
                        ((LockableScrollView)findViewById(R.id.scrollView)).setScrollingEnabled(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (wasPlaying)
                            soundPlayer.resume();
                        // réactivation du scroll
                        ((LockableScrollView)findViewById(R.id.scrollView)).setScrollingEnabled(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int xpos = x - xDelta;
                        // Clamps the knob's centre to the bar. With a 400 px bar and halfBtnWidth
                        // 25 the margin stays within -25..375.
                        if (xpos < -halfBtnWidth)
                            xpos = -halfBtnWidth;
                        if (xpos > (barreLectureAudioWidth - halfBtnWidth))
                            xpos = (barreLectureAudioWidth - halfBtnWidth);
                        btnPositionParams.leftMargin = xpos;
                        view.setLayoutParams(btnPositionParams);

                        // The fill ends at the knob's centre.
                        fondBarreLectureParams.width = halfBtnWidth + xpos;
                        fondBarreLectureAudio.setLayoutParams(fondBarreLectureParams);

                        // With a margin of 175: (25 + 175) / 400 = 0.5, so the seek goes to half
                        // the duration.
                        float position = (float)(halfBtnWidth + xpos) / barreLectureAudioWidth;

                        soundPlayer.seek((int)(soundPlayer.getDuration() * position));
                        break;
                }
                // Consuming every event keeps the following MOVE and UP events coming to this
                // listener.
                return true;
            }
        });

        // The knob's touch area is enlarged by 100 dp, converted to pixels.
        ViewUtils.enlargeTouchZone(this.findViewById(R.id.container), btnPositionAudio, DeviceUtils.convertDpsToPixels(this, 100));

        if (autoPlay)
            soundPlayer.play();
    }

    private void hideSoundPlayer() {
        findViewById(R.id.audioPlayer).setVisibility(View.GONE);
    }

    @Override
    public void onPlayStart() {
        ((CustomApplication)getApplication()).sendGAEvent("Fiche détail", "Lecture audio", "étape - " + etape.getTitre());
    }

    @Override
    public void onProgress(int timePassed, int total) {
        // e.g. 30 000 ms passed of total 120 000 → 0.25, so on a 400 px bar the fill is 100 px and
        // the margin is 100 - halfBtnWidth.
        float progress = (float)timePassed / total;
        final int progressWidth = (int)(barreLectureAudioWidth * progress);

        // Posted to the UI thread, which suggests progress can be reported from another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnPositionParams.setMargins(progressWidth - halfBtnWidth, 0, 0, 0);
                btnPositionAudio.setLayoutParams(btnPositionParams);

                fondBarreLectureParams.width = progressWidth;
                fondBarreLectureAudio.setLayoutParams(fondBarreLectureParams);
            }
        });

        // While a direction sound plays, the stage audio pauses, shows the play icon and starts
        // polling for the moment it may resume.
        if (ProximityHandler.playingSonDirection) {
            soundPlayer.pause();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnPlayPause.setImageResource(R.drawable.btn_play_audio_etape);
                }
            });
            waitAndCheckForPlayerCanPlay();
        }
    }

    private void waitAndCheckForPlayerCanPlay() {
        // Re-posts itself every 100 ms until the flag clears, then plays and shows the pause icon.
        delayedActionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ProximityHandler.playingSonDirection) {
                    soundPlayer.play();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnPlayPause.setImageResource(R.drawable.btn_pause_audio_etape);
                        }
                    });
                }
                else
                    waitAndCheckForPlayerCanPlay();
            }
        }, 100);
    }

    @Override
    public void onComplete(SoundPlayer soundPlayer) {
        this.finish();
    }
}
