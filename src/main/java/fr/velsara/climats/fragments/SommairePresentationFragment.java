package fr.velsara.climats.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.velsara.climats.PresentationActivity;
import fr.velsara.climats.R;
import fr.velsara.climats.models.data.SlidePresentation;
import fr.velsara.climats.utils.ColorUtils;
import fr.velsara.climats.utils.DeviceUtils;
import fr.velsara.climats.utils.StorageUtils;
import fr.velsara.climats.utils.StringUtils;

import java.util.List;

public class SommairePresentationFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
	
	private List<SlidePresentation> slides;
	private int bgColorTitre;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sommaire_presentation, container, false);

		// Récupération des slides (pages) de la présentation chargées depuis la base de données
        slides = ((PresentationActivity) getActivity()).slides;
		
		// Affichage du bandeau "Sommaire"
		TextView titreSommaire = new TextView(getActivity());
		titreSommaire.setText(getResources().getString(R.string.titre_sommaire));
		titreSommaire.setTextAppearance(getActivity(), R.style.TitrePage);
		titreSommaire.setPadding(getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 
				getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin), 
				getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin), 
				getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
		
		// Remplissage de la ListView des pages de la présentation
		ListView listView = (ListView) view.findViewById(R.id.listView);
		// The header is added before setAdapter, which older ListView versions require. It holds
		// no slide, so it has no adapter position.
		listView.addHeaderView(titreSommaire);
		listView.setAdapter(new CustomAdapter(getActivity()));
		listView.setOnTouchListener(this);
		listView.setCacheColorHint(getResources().getColor(R.color.vert_clair_climats));
		listView.setScrollingCacheEnabled(false);
		
		// This is computed after setAdapter but is still ready in time, because rows are only
		// built when the list lays out, after onCreateView has returned.
		bgColorTitre = ColorUtils.getColorWithAlpha(getResources().getColor(R.color.rouge_climats), 170);
	    
	    return view;
	}
	
	@Override
	public void onClick(View view) {
		// Si la page du résumé est cliquée, on change la page de la présentation
		// => l'id de chaque item de la listView correspond à sa position dans le sommaire
		((PresentationActivity) getActivity()).gotoPage(view.getId() + 1);
	}
	 
	/** Changement du padding du bandeau lorsqu'on hover une case de la listView */
	private View lastRowHovered = null; 
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		boolean onListView = v instanceof ListView; 
		int padding_dp10 = DeviceUtils.convertDpsToPixels(getActivity(), 10);
		
		if(!onListView && event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundColor(getResources().getColor(R.color.vert_clair_climats));
			int padding_dp30 = DeviceUtils.convertDpsToPixels(getActivity(), 30);
			((ViewGroup) v).findViewById(R.id.bandeauTitre).setPadding(padding_dp10, padding_dp30, padding_dp10, padding_dp30);
			lastRowHovered = v;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP) {
			// Si MOVE sur la listView, ACTION_UP sera catché par la listView au lieu de la case
			// => on récupère la case où est le doigt pour restaurer son padding d'origine.
			if(onListView) {
				if(lastRowHovered != null) {
					v = lastRowHovered;
				}
				else {
					return false;
				}
			}
			((ViewGroup) v).findViewById(R.id.bandeauTitre).setPadding(padding_dp10, padding_dp10, padding_dp10, padding_dp10);
			lastRowHovered = null;
		}	
		return false;
	}
	
	
	/**
	 * Adapter pour le remplissage de la listView des pages de la présentation
	 * 
	 *
	 */
	private class CustomAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		public CustomAdapter(Context context) {
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return slides.size();
		}

		@Override
		public Object getItem(int position) {
			return slides.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the slide's database id, while the row's view id holds its position.
			return slides.get(position).getId();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final SlidePresentation slide = slides.get(position);
			
			// Implementation du design ViewHolder
			// Réfenrencement en mémoire des différents composants d'un item pour accélerer le remplissage de la liste
			ViewHolder holder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_sommaire_presentation, null);
				convertView.setOnClickListener(SommairePresentationFragment.this);
				convertView.setOnTouchListener(SommairePresentationFragment.this);

				holder = new ViewHolder();
				holder.numPage = (TextView)convertView.findViewById(R.id.numPage);
				holder.titre = (TextView)convertView.findViewById(R.id.titre);
				holder.image = (ImageView)convertView.findViewById(R.id.image);
				// The banner colour is the same for every row, so it is set once at inflation and
				// kept when the row is recycled.
				convertView.findViewById(R.id.bandeauTitre).setBackgroundColor(bgColorTitre);
				
				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// The position is reassigned on every bind because recycled rows still carry the id of
			// their previous slide.
			convertView.setId(position);
			// Remplissage du numéro de la page, du titre et de l'image des group items
			holder.numPage.setText(String.valueOf(position + 1) + " - ");
			holder.titre.setText(StringUtils.ensureNiceLineBreaks(slide.getTitre()));
			holder.image.setImageURI(StorageUtils.getFileUri(getActivity(), slide.getImageSommaire()));
			
			return convertView;
		}

	};
	
	/**
	 * Design ViewHolder pour chaque group item de la liste
	 * 
	 *
	 */
	public class ViewHolder {
	    public TextView numPage;
	    public TextView titre;
	    public ImageView image;
	}
	
}
