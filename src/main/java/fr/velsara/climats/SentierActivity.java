/*
 * Shows one trail whose id arrives in the "idSentier" intent extra: title, description, step
 * count, duration, distance, map thumbnail, a media slideshow and a list of its steps, all read
 * from ModeleSentiers in onCreate. Which action buttons appear depends on whether the id is listed
 * in the "sentiersDownloaded" shared preference. Download goes through DownloadActivity, and its
 * result updates the buttons; launch opens MapActivity; delete asks for confirmation, then
 * finishes with SENTIER_DELETED. Touches on the buttons invert their colours while pressed.
 */
package fr.velsara.climats;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.velsara.climats.models.ModeleSentiers;
import fr.velsara.climats.models.data.PointEtape;
import fr.velsara.climats.models.data.Sentier;
import fr.velsara.climats.params.CustomApplication;
import fr.velsara.climats.utils.ColorUtils;
import fr.velsara.climats.utils.StorageUtils;
import fr.velsara.climats.utils.StringUtils;
import fr.velsara.climats.utils.ViewUtils;

import java.text.DecimalFormat;
import java.util.List;

public class SentierActivity extends AbstractSlideShowActivity implements View.OnTouchListener
{
  /**
   * Result code handed back to the starting activity after a deletion, just before finishing.
   */
  public static final int SENTIER_DELETED = 999;
  /**
   * Request code by which onActivityResult recognises the return from DownloadActivity.
   */
  private static final int DOWNLOAD_QUERY = 0;
  private Sentier sentier;
  private List<PointEtape> etapes;
  private LinearLayout listeEtapes;
  private int idSentier;
  private ImageView btnDeleteSentier;
  private TextView btnLaunchSentier;
  private TextView btnDownloadSentier;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sentier);

    // Falls back to -1 when the extra is missing.
    idSentier = getIntent().getIntExtra("idSentier", -1);

    ModeleSentiers modele = new ModeleSentiers(this);
    modele.openDB();
    sentier = modele.getSentier(idSentier);
    // Fills the media list inherited from AbstractSlideShowActivity before buildDiapo runs.
    medias = modele.getNodeMedias(sentier.getId());
    etapes = modele.getPointsEtape(idSentier, -1);
    modele.closeDB();

    super.setSlideShowTitle(sentier.getTitre());

    ((TextView) findViewById(R.id.titreSentier2)).setText(sentier.getTitre());
    ((TextView) findViewById(R.id.descriptionSentier)).setText(sentier.getDescription());

    ((TextView) findViewById(R.id.nbEtapes)).setText(String.valueOf(etapes.size()));
    ((TextView) findViewById(R.id.duree)).setText(String.valueOf(sentier.getDuree()));
    ((TextView) findViewById(R.id.distance)).setText(String.valueOf(sentier.getDistance()) + " km");

    ImageView mapThumb = (ImageView) findViewById(R.id.mapThumb);
    mapThumb.setImageURI(StorageUtils.getFileUri(this, sentier.getMapFile()));

    // Bouton supprimer(seulement si déja téléchargé)
    btnDeleteSentier = (ImageView) findViewById(R.id.btnDeleteSentier);
    btnLaunchSentier = (TextView)findViewById(R.id.btnLaunchSentier);
    btnDownloadSentier = (TextView)findViewById(R.id.btnDownloadSentier);
    btnLaunchSentier.setOnTouchListener(this);
    btnDownloadSentier.setOnTouchListener(this);

    // A downloaded trail shows launch and delete but not download; otherwise only download stays
    // visible.
    if(checkSentierIsDownloaded())
    {
      btnDownloadSentier.setVisibility(View.GONE);
    }
    else
    {
      // Bouton de lancement du sentier
      btnLaunchSentier.setVisibility(View.GONE);
      btnDeleteSentier.setVisibility(View.GONE);
    }

    buildDiapo();

    buildListeEtapes();
  }

  /**
   * The buttons switch to the downloaded state only when DownloadActivity returned RESULT_OK and
   * the preference list now holds this id; in any other case launch is hidden and the other
   * buttons keep their visibility.
   */
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if(requestCode == DOWNLOAD_QUERY)
    {
      if (resultCode == Activity.RESULT_OK && checkSentierIsDownloaded())
      {
        btnDownloadSentier.setVisibility(View.GONE);
        btnLaunchSentier.setVisibility(View.VISIBLE);
        btnDeleteSentier.setVisibility(View.VISIBLE);
      }
      else
      {
        btnLaunchSentier.setVisibility(View.GONE);
      }
    }
  }

  private boolean checkSentierIsDownloaded()
  {
    // The preference holds ids as comma-separated text such as "3,12", which splits into
    // {"3","12"}; for idSentier 12 the string "12" is looked up among them. When the key is
    // absent, the empty default splits into a single empty entry.
    String[] sentiersDownloaded = getSharedPreferences("app", MODE_PRIVATE).getString("sentiersDownloaded", "").split(",");
    return StringUtils.inArray(sentiersDownloaded, "" + idSentier);
  }

  private void buildListeEtapes()
  {
    int numEtapes = etapes.size();
    // With no steps nothing is inflated and listeEtapes stays unassigned.
    if (numEtapes == 0) return;
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    listeEtapes = (LinearLayout) findViewById(R.id.listeEtapes);
    TextView tv, tv1;

    for(int i = 0; i < numEtapes; i++)
    {
      // Inflated with attachToRoot false so the layout params come from listeEtapes, while the
      // view itself is added at the end of the loop.
      final View viewEtape = inflater.inflate(R.layout.item_point_etape, listeEtapes, false);
      final PointEtape etape = etapes.get(i);

      tv = (TextView) viewEtape.findViewById(R.id.numEtape);
      tv.setText("Etape " + (i + 1));
      ColorUtils.tint(tv.getBackground(), this, R.color.rouge_climats);

      tv1 = (TextView) viewEtape.findViewById(R.id.titreEtape);
      tv1.setText(etape.getTitre());

      // The title's line count is known only after layout, so the description is sized in a
      // callback once the view is ready; viewEtape and etape are final so the anonymous class can
      // read them.
      ViewUtils.setupViewReadyListener(tv1, new ViewUtils.ViewReadyListener()
      {
          @Override
          public void viewReady(View view, int width, int height)
          {
              TextView tv = ((TextView) view);

              // Title and description share four lines: a 1-line title leaves 3 description lines
              // and a 2-line title leaves 2; a title of 4 or more lines leaves 0 or fewer, which
              // hides the description.
              int numLinesAvailable = 3 - (tv.getLineCount() - 1);
              TextView tv2 = (TextView) viewEtape.findViewById(R.id.descriptionEtape);

              if(numLinesAvailable > 0)
              {
                  tv2.setMaxLines(numLinesAvailable);
                  tv2.setEllipsize(TextUtils.TruncateAt.END);
                  tv2.setText(etape.getAccroche());
              }
              else
              {
                  tv2.setVisibility(View.GONE);
              }
          }
      });

      // Every step but the last shows its distance to the next; the last uses INVISIBLE rather
      // than GONE so the row keeps its space.
      if(i < numEtapes - 1)
      {
        tv = (TextView) viewEtape.findViewById(R.id.distanceEtapeSuivante);
        tv.setText(formateDistance(etape.getDistanceFromNext()));
      }
      else
      {
        viewEtape.findViewById(R.id.distanceEtapeSuivante).setVisibility(View.INVISIBLE);
      }

      displayThumbEtape(etape, viewEtape);

      this.listeEtapes.addView(viewEtape);
    }
  }

  private void displayThumbEtape(PointEtape etape, View view)
  {
    String thumb = etape.getThumb();

    // With no thumbnail name the ImageView keeps whatever the layout gives it.
    if(thumb != null)
    {
      ImageView imgView = (ImageView) view.findViewById(R.id.thumb);
      imgView.setImageURI(StorageUtils.getFileUri(this, etape.getThumb()));
    }
  }

  /**
   * Below 1000 the value is cut to whole metres, so 999.9 gives "999m"; from 1000 up it becomes
   * kilometres with at most one decimal, so 2340 gives "2.3km" and 3000 gives "3km". DecimalFormat
   * uses the default locale, so the separator may be a comma.
   */
  private String formateDistance(float d)
  {
      return d < 1000 ? (int)d + "m" : new DecimalFormat("#.#").format(d/1000) + "km";
  }

  private void deleteSentier()
  {
    ((CustomApplication)getApplication()).sendGAEvent("Ficher sentier ("+sentier.getTitre()+")", "Supression", "Clic bouton supprimer");

    ModeleSentiers modele = new ModeleSentiers(this);
    modele.deleteSentier(idSentier, sentier);
    setResult(SENTIER_DELETED);
    finish();
  }

  public void clickDownload(View view)
  {
    ((CustomApplication)getApplication()).sendGAEvent("Ficher sentier ("+sentier.getTitre()+")", "Téléchargement", "Clic bouton téléchargement");
    Intent intent = new Intent(this, DownloadActivity.class);
    intent.putExtra("idSentier", sentier.getId());
    intent.putExtra("titreSentier", sentier.getTitre());
    // The outcome comes back to onActivityResult under DOWNLOAD_QUERY.
    startActivityForResult(intent, DOWNLOAD_QUERY);
  }

  public void clickLaunch(View view)
  {
    Intent intent = new Intent(this, MapActivity.class);
    intent.putExtra("caller", "sentier");
    intent.putExtra("idSentier", sentier.getId());
    startActivity(intent);
  }

  public void clickDelete(View view)
  {
    // The dialog is built on a Holo-themed context wrapper; only the positive button deletes, and
    // the negative one just dismisses it.
    ContextThemeWrapper context = new ContextThemeWrapper(this, android.R.style.Theme_Holo);
    new AlertDialog.Builder(context)
        .setTitle(R.string.titre_alerte_suppression)
        .setMessage(R.string.message_alerte_suppression)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                deleteSentier();
            }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) { }
        })
        .show();
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
    // Pressing a TextView button turns it and its parent white with red text; releasing or
    // cancelling restores white text on red.
    if(view instanceof TextView)
    {
      TextView tv = (TextView)view;
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
        tv.setTextColor(getResources().getColor(R.color.rouge_climats));
        tv.setBackgroundColor(Color.WHITE);
        ((View)tv.getParent()).setBackgroundColor(Color.WHITE);
      }
      else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
      {
        tv.setTextColor(Color.WHITE);
        tv.setBackgroundColor(getResources().getColor(R.color.rouge_climats));
        ((View)tv.getParent()).setBackgroundColor(getResources().getColor(R.color.rouge_climats));
      }
    }
    else
    {
      // Any other view is treated as a ViewGroup and recoloured the same way along with each of
      // its children.
      ViewGroup footer = (ViewGroup)view;
      int numChilds = footer.getChildCount();

      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
        footer.setBackgroundColor(Color.WHITE);

        for(int i = 0; i < numChilds; i++)
        {
          View child = footer.getChildAt(i);
          child.setBackgroundColor(Color.WHITE);

          if (child instanceof TextView)
          {
            ((TextView)child).setTextColor(getResources().getColor(R.color.rouge_climats));
          }
        }
      }
      else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
      {
        view.setBackgroundColor(getResources().getColor(R.color.rouge_climats));

        for(int i = 0; i < numChilds; i++)
        {
          View child = footer.getChildAt(i);
          child.setBackgroundColor(getResources().getColor(R.color.rouge_climats));

          if (child instanceof TextView)
          {
            ((TextView)child).setTextColor(Color.WHITE);
          }
        }
      }
    }

    // Returning false leaves the event unconsumed, so the view's own click handling still runs.
    return false;
  }


}
