/*
 * Builds a grid of square trail tiles, two per row, from the trails in the database and the
 * comma-separated ids saved under "sentiersDownloaded" in the "app" preferences. Tiles of
 * downloaded trails are opaque white with a red title and a tinted button; the others are
 * translucent with a grey title. A tap on a tile opens SentierActivity, using the tile's view id
 * as the trail id. The touch listener shows a pressed state and later restores the tile's look
 * from the same downloaded test. The grid is rebuilt on every resume after the first, so changes
 * made in other screens show up on return.
 */
package fr.velsara.climats;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.velsara.climats.models.ModeleSentiers;
import fr.velsara.climats.models.data.Sentier;
import fr.velsara.climats.utils.ColorUtils;
import fr.velsara.climats.utils.DeviceUtils;
import fr.velsara.climats.utils.StringUtils;

import java.util.List;

public class ListeSentiersActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Both lists are replaced on each initListeSentiers, and onTouch reads sentiersDownloadeds, so
	 * pressed tiles go back to the look from the latest rebuild.
	 */
	private List<Sentier> sentiers;
	private String[] sentiersDownloadeds;
	/**
	 * Lets the first onResume skip a rebuild, since onCreate has just built the grid.
	 */
	private boolean firstVisit = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_liste_sentiers);
		
		initListeSentiers();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (firstVisit) {
			firstVisit = false;
		} else {
			// On recharge la liste au retour d'une autre activité
			initListeSentiers();
		}
	}
	
	private void initListeSentiers() {
		
		// Récupération de la liste des sentiers
		ModeleSentiers modele = new ModeleSentiers(this);
		// The database is opened only for this read and closed right after.
		modele.openDB();
		sentiers = modele.getListeSentiers();
		modele.closeDB();
		
		// Récupération de la liste des sentiers disponibles
		SharedPreferences mPrefs = getSharedPreferences("app", MODE_PRIVATE);
		// For example, a stored value of "3,7" gives {"3", "7"}, which inArray later compares with
		// each trail id turned into a string.
		sentiersDownloadeds = mPrefs.getString("sentiersDownloaded", "").split(",");
		
		int dp10 = DeviceUtils.convertDpsToPixels(this, 10);
		int screenWidth = DeviceUtils.getScreenDimensions(this)[0];
		
		// Calcul largeur d'un bloc sentier
		int blocWidth = (int)((screenWidth - getResources().getDimension(R.dimen.activity_horizontal_margin) * 2 - dp10) / 2);
		
		// Taille de police 
		int titleSize = 18;
		// Wider tiles (more than 250 px) get a larger title; the same threshold sets the line
		// spacing below.
		if (blocWidth > 250) titleSize = 19;
		
		// Its old rows are removed before building, so a rebuild on resume does not add a second
		// copy of the grid.
		LinearLayout verticalLayout = (LinearLayout)findViewById(R.id.conteneurBlocsSentiers);
		// On supprime les anciens blocs sentiers au cas où
		verticalLayout.removeAllViews();
		
		LinearLayout horizontalLayout = null;
		
		boolean even;
		
		// Position des blocs sentiers dans le layout horizontal
		int i = 0;
		
		// LayoutParams des layouts horizontaux
		LinearLayout.LayoutParams hboxLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		// The bottom margin of 10 dp between rows matches the horizontal gap between tiles.
		hboxLayoutParams.setMargins(0, 0, 0, dp10);
		
		// LayouParams des textes de titre
		ViewGroup.LayoutParams textLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// LayoutParams des boutons
		RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Both rules pin the button to the bottom-right corner of each tile.
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		// An even index (0, 2, …) starts a new row, and the following odd index fills it. Because
		// index 0 is even, horizontalLayout is never null when a tile is added.
		for (Sentier sentier : sentiers) {
			// Choix du layout horizontal
			even = i % 2 == 0;
			i++;
			
				boolean downloaded = StringUtils.inArray(sentiersDownloadeds, sentier.getId() + "");
				
				// Construction du layout horizontal
				if (even) {
					horizontalLayout = new LinearLayout(this);
					horizontalLayout.setLayoutParams(hboxLayoutParams);
					horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
					horizontalLayout.setWeightSum(1);
					
					verticalLayout.addView(horizontalLayout);
				}
				
				// LayoutParams du bloc
				LinearLayout.LayoutParams blocLayoutParams = new LinearLayout.LayoutParams(blocWidth, blocWidth, 0);
				
				
					
				// Only the second tile of a row gets a left margin, which is the dp10 gap
				// subtracted when blocWidth was computed.
				blocLayoutParams.setMargins((even) ? 0 : dp10, 0, 0, 0);
				
				// Creation du bloc contenant le titre et le bouton.
				RelativeLayout blocLayout = new RelativeLayout(this);
				blocLayout.setLayoutParams(blocLayoutParams);
				blocLayout.setPadding(dp10, (int)(dp10 * 1.5), dp10, dp10);
				// Non-downloaded tiles use the same white with alpha 0x88, so the background shows
				// through them.
				blocLayout.setBackgroundColor((downloaded) ? 0xFFFFFFFF : 0x88FFFFFF);
				// The trail id becomes the view id, which onClick sends as "idSentier" and onTouch
				// uses to check the downloaded state.
				blocLayout.setId(sentier.getId());
				blocLayout.setOnClickListener(this);
				blocLayout.setOnTouchListener(this);
				blocLayout.setClickable(true);
				horizontalLayout.addView(blocLayout);
				
				TextView textView = new TextView(this);
				textView.setId(sentier.getId());
				textView.setTextSize(titleSize);
				textView.setText(sentier.getTitre());
				textView.setLayoutParams(textLayoutParams);
				textView.setPadding(0, 0, dp10, 0);
				textView.setTextColor((downloaded) ? getResources().getColor(R.color.rouge_climats) : getResources().getColor(R.color.gris_sentier_unavailable));
				textView.setTypeface(Typeface.SERIF);
				// Non-clickable so that touches on the title reach the tile's listeners.
				textView.setClickable(false);
				textView.setLineSpacing(0, (blocWidth > 250) ? 1.2f : 1f);
				blocLayout.addView(textView);
				
				ImageView btn = new ImageView(this);
				btn.setImageDrawable(getResources().getDrawable((downloaded) ? R.drawable.btn_bloc_sentier_downloaded : R.drawable.btn_bloc_sentier));
				btn.setLayoutParams(btnLayoutParams);
				blocLayout.addView(btn);
				
				if (downloaded) {
					// Only downloaded tiles get a red-tinted button.
					ColorUtils.tint(btn, this, R.color.rouge_climats);
				}
		}
	}
	
	/**
	 * Every tile opens SentierActivity, whether or not its trail is downloaded.
	 */
	public void onClick(View view) {
		int id = view.getId();
		
		Log.i("Main", "onClick!");
		
		Intent intent = new Intent(this, SentierActivity.class);
		intent.putExtra("idSentier", id);
		startActivity(intent);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent evt) {
		// The downloaded state is computed again on each event, so the restored colours match
		// those used when the tile was built.
		boolean downloaded = StringUtils.inArray(sentiersDownloadeds, view.getId() + "");
		
		// Child 0 is the title TextView, because it is added to the tile before the button.
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			((TextView)((ViewGroup)view).getChildAt(0)).setTextColor(0xFFFFFFFF);
			view.setBackgroundColor(getResources().getColor(R.color.rouge_climats));
		} else if (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL) {
			((TextView)((ViewGroup)view).getChildAt(0)).setTextColor(getResources().getColor((downloaded) ? R.color.rouge_climats : R.color.gris_sentier_unavailable));
			view.setBackgroundColor((downloaded) ? 0xFFFFFFFF : 0x88FFFFFF);
		}
		
		// Returning false lets the tile's click listener still fire after the touch.
		return false;
	}
}
