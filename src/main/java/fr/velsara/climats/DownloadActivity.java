/*
 * Shows the progress of a trail download that a headless DownloadFragment performs, and closes
 * with a result when the fragment reports completion or a fatal error, or when the user cancels.
 * The fragment is looked up by tag before a new one is made, so a recreated activity attaches to
 * the running download instead of starting another. Progress callbacks update a percentage, a size
 * line, a remaining-time estimate and a wheel. The extraction callback swaps these for an
 * indeterminate bar. Completion removes the fragment, sets RESULT_OK or RESULT_CANCELED and
 * finishes.
 */
package fr.velsara.climats;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import fr.velsara.climats.fragments.DownloadFragment;
import fr.velsara.climats.network.DownloadService;
import fr.velsara.climats.utils.StringUtils;
import fr.velsara.climats.views.ProgressWheel;

import java.text.DecimalFormat;

public class DownloadActivity extends FragmentActivity implements DownloadFragment.DownloadFragmentListener {

    public static final String DOWNLOAD_FRAGMENT_TAG = "downloadFragmentTag";

    /**
     * Read from the "idSentier" extra and handed only to a newly created fragment.
     */
    private int idSentier;
    private DownloadFragment downloadFragment;

    private TextView pourcentageDownload;
    private TextView tailleDownload;
    private TextView tempsDownload;
    private ProgressWheel progressWheel;

    /**
     * Counts progress callbacks so that only every 200th one redraws the screen.
     */
    private int logCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent must carry the "idSentier" and "titreSentier" extras.
        Bundle params = getIntent().getExtras();
        idSentier = params.getInt("idSentier");

        setContentView(R.layout.activity_download);

        final String titreSentier = params.getString("titreSentier");

        ((TextView)findViewById(R.id.titreSentier)).setText(titreSentier);
        this.pourcentageDownload = (TextView)findViewById(R.id.pourcentageDownload);
        this.tailleDownload = (TextView)findViewById(R.id.tailleDownload);
        this.tempsDownload = (TextView)findViewById(R.id.tempsDownload);
        this.progressWheel = (ProgressWheel)findViewById(R.id.progressBar);

        super.onCreate(savedInstanceState);

        // Runs after the views are bound, because the fragment's callbacks write into them.
        initDownloadFragment();
    }

    @Override
    public void onDestroy() {
        // downloadFragment is always assigned in onCreate, so the fragment gets its cleanup call
        // before the activity goes away.
        downloadFragment.cleanBeforeActivityDestroys();

        super.onDestroy();
    }

    private void initDownloadFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the existing fragment keeps the id it was first given, so idSentier is
        // not passed to it again.
        downloadFragment = (DownloadFragment)fm.findFragmentByTag(DOWNLOAD_FRAGMENT_TAG);

        // si le fragment n'est pas déjà instancié (pas de changement d'orientation)
        if (downloadFragment == null) {
            downloadFragment = new DownloadFragment();
            downloadFragment.setIdSentier(idSentier);
            // Added without a container: the fragment has no UI and only runs the download.
            fm.beginTransaction().add(downloadFragment, DOWNLOAD_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onDownloadProgress(float progress, int downloadedBytes, int totalBytes) {
        // on dessine tous les 200 appels pour éviter de sur-occuper l'UI thread
        logCount++;
        // Calls 1 to 199 return early and the 200th draws, so the last values reported may never
        // show. onDownloadExtractionStart then writes the final 100% itself.
        if (logCount % 200 != 0)
            return;

        // "#.#" keeps at most one decimal: 42.37 shows "42.4" and 50 shows "50".
        this.pourcentageDownload.setText(new DecimalFormat("#.#").format(progress) + "%");
        // Bytes become megabytes rounded to one decimal: 12 345 678 bytes gives 123.45678, rounded
        // to 123, then 12.3 Mo.
        this.tailleDownload.setText((Math.round(downloadedBytes / 1000000f * 10.0f) / 10.0f) + " Mo / " + Math.round(totalBytes / 1000000f * 10.0f) / 10.0f + " Mo");
        // The 0–100 percentage maps to 0–360 on the wheel, so 25% gives 90.
        this.progressWheel.setProgress(Math.round(progress * 3.6f));

        // The estimate reads the shared DownloadService.downloadSpeed. With 5 000 000 bytes left
        // at a speed of 500 000, formatTime gets 10. It is skipped while no speed has been
        // measured.
        if (progress < 100 && DownloadService.downloadSpeed > 0) {
            String estimateTime = StringUtils.formatTime((int) ((totalBytes - downloadedBytes) / DownloadService.downloadSpeed));
            this.tempsDownload.setText(estimateTime);
        }
    }

    /**
     * Forces the finished state, then holds it for 500 ms on the calling thread. It then hides the
     * download widgets and the cancel button and shows the extraction progress bar.
     */
    @Override
    public void onDownloadExtractionStart() {
        pourcentageDownload.setText("100%");
        progressWheel.setProgress(360);
        tempsDownload.setText("0'00");
        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        ((TextView)findViewById(R.id.texteDownload)).setText(R.string.please_wait);
        ((TextView) findViewById(R.id.titreTempsRestant)).setText(R.string.extraction_donnees_sentier);
        findViewById(R.id.btnAnnuler).setVisibility(View.GONE);
        progressWheel.setVisibility(View.INVISIBLE);
        tempsDownload.setVisibility(View.GONE);
        tailleDownload.setVisibility(View.GONE);
        findViewById(R.id.pourcentageDownload).setVisibility(View.GONE);
        findViewById(R.id.extractingProgressBar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDownloadComplete(boolean completeSuccess) {
        // An IllegalStateException from the commit, for example after the activity state has been
        // saved, is logged and the finish still happens.
        if (downloadFragment != null) {
            try {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(downloadFragment).commit();
            } catch (IllegalStateException ex) { ex.printStackTrace(); }
        }

        if (completeSuccess) {
            // Posted to the UI thread, which suggests the callback can arrive from another thread.
            // The 800 ms pause that follows keeps the completion message up before finish().
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DownloadActivity.this.findViewById(R.id.texteDownload).setVisibility(View.INVISIBLE);
                    ((TextView) DownloadActivity.this.findViewById(R.id.titreTempsRestant)).setText(R.string.download_complete);
                }
            });
            try {
                Thread.sleep(800);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            setResult(RESULT_OK);
        }
        else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onDownloadFatalError() {
        // A fatal error ends like an unsuccessful completion: the fragment is removed and the
        // result is RESULT_CANCELED.
        onDownloadComplete(false);
    }

    public void clickCancel(View view) {
        // The fragment is told to stop before the activity closes, and onDestroy still calls its
        // cleanup afterwards.
        downloadFragment.cancelDownload();
        setResult(RESULT_CANCELED);
        finish();
    }
}
