package fr.velsara.climats.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import fr.velsara.climats.ListeActivity;
import fr.velsara.climats.NodeActivity;
import fr.velsara.climats.R;
import fr.velsara.climats.models.ModeleConfig;
import fr.velsara.climats.models.ModeleSentiers;
import fr.velsara.climats.models.data.AbstractPoint;
import fr.velsara.climats.models.data.PointClimat;
import fr.velsara.climats.models.data.PointInteret;
import fr.velsara.climats.models.data.PointService;
import fr.velsara.climats.models.data.Sentier;
import fr.velsara.climats.utils.StorageUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment affichant une liste de points d'intérêt d'un sentier donné.
 * Cliquer sur un point ouvre la page détaillée d'un point d'intérêt (NodeActivity).
 * Le fragment attend les arguments "idSentier" et "typePoint".
 * 
 */
public class FragmentListePOI extends Fragment implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Request code for NodeActivity; onActivityResult reacts only to results carrying it.
	 */
	private static final int REQUEST_NODE_ACTIVITY = 321;
	
	private int idSentier;
	private Sentier sentier;
	/**
	 * Set once in onCreate from one of three queries; the adapter reads it directly, so it must
	 * not be null by the time the view is created.
	 */
	private List<? extends AbstractPoint> points;
	private HashMap<String, String> typesPointsTitles;
	private HashMap<String, String> typesPointsMarkers;
    
	
    /**
     * Sorts by category title, then by point title. Each type returned by getTypePoint, including
     * "climats" and "default", needs an entry in typesPointsTitles, or the comparison throws on a
     * null title.
     */
    private Comparator<AbstractPoint> pointsSorter = new Comparator<AbstractPoint>() {
    	
		public int compare(AbstractPoint a, AbstractPoint b) {
			// 1- on compare d'abord les catégories
			int typeComp = typesPointsTitles.get(getTypePoint(a)).compareTo(typesPointsTitles.get(getTypePoint(b)));
			if(typeComp == 0) {
				// 2- sinon catégories identiques, on classe par titre
				typeComp = a.getTitre().compareTo(b.getTitre());
			}
			return typeComp;
		}
    	
    };


	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
	    // Both arguments are required; getArguments() must not be null.
	    idSentier = args.getInt("idSentier");
	    int typePoint = args.getInt("typePoint");
		
		// Ouverture de la base de données
		ModeleSentiers modele = new ModeleSentiers(getActivity());
		modele.openDB();
		
		// Récupération du sentier à partir de son id
		sentier = modele.getSentier(idSentier);

	    // Récupération des points associés au sentier (1 : climats, 2 : intérêt, 3 : services)
		switch (typePoint) {
		
		// typePoint must be one of these three lists. Any other value leaves points null, and the
		// sort at the end of onCreate fails.
		case ListeActivity.LISTE_CLIMATS:
			points = modele.getPointsClimat(idSentier);
			break;
		case ListeActivity.LISTE_AUTOUR:
			points = modele.getPointsInteret(idSentier);
			break;
		case ListeActivity.LISTE_SERVICES:
			points = modele.getPointsService(idSentier);
			break;
		}
 		
		// Fermeture de la base de données
		modele.closeDB();

		// Ouverture de la base de données CONFIG
		ModeleConfig modeleConfig = new ModeleConfig(getActivity());
		// The config tables must be read before sorting, because pointsSorter looks up category
		// titles in typesPointsTitles.
		modeleConfig.openDB();
		
		// Initialisation de certaines variables qui dépendent de la table "types_points" de la base de données CONFIG
		typesPointsTitles = modeleConfig.getTypesPointsTitles();
		typesPointsMarkers = modeleConfig.getTypesPointBigMarkers();
		
		// Fermeture de la base de données CONFIG
		modeleConfig.closeDB();
		
		// Classement par catégorie, puis titre
		Collections.sort(points, pointsSorter);
		}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_liste_pois, container, false);

        // Remplissage de la listView des points d'intérêt
		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(new CustomAdapter(getActivity()));
		// The list also listens for touches so it can catch ACTION_UP when the finger leaves a
		// row; onTouch then restores that row's colours.
		listView.setOnTouchListener(this);
        
        return view;
    }   
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Finishing the host activity closes this list together with the detail page when
    	// NodeActivity returns this result code.
    	if(requestCode == REQUEST_NODE_ACTIVITY && resultCode == ListeActivity.RESULT_NEED_LOCATION) {
    		getActivity().finish();
    	}
	}
    
    /**
     * Service and interest points carry their own type key. Climate points map to "climats", and
     * any other subclass maps to "default".
     */
    private String getTypePoint(AbstractPoint point) {
    	return point instanceof PointService ? ((PointService) point).getType() : 
    		point instanceof PointInteret ? ((PointInteret) point).getType() :
    		point instanceof PointClimat ? "climats" : "default";
    }
    
	@Override
	public void onClick(View view) {

		// Ouverture de la page détaillée du point d'intérêt (NodeActivity) correspondant à la ligne cliquée
		Intent intent = new Intent(getActivity(), NodeActivity.class);
		// The row's view id was set to the point id in getView, so this passes the point id, not
		// the list position.
		intent.putExtra("id", view.getId());
		startActivityForResult(intent, REQUEST_NODE_ACTIVITY);
	}
	 
	/** Changement de la couleur de fond lorsqu'on hover une case de la listView */
	private View lastRowHovered = null; 
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		boolean onListView = v instanceof ListView; 
		
		// ACTION_DOWN on a row highlights it and remembers it. The cast requires every row to be a
		// ViewGroup.
		if(!onListView && event.getAction() == MotionEvent.ACTION_DOWN) {
			v.setBackgroundColor(getResources().getColor(R.color.vert_clair_climats));
			setAllChildrenTextViewColor((ViewGroup) v, Color.WHITE);
			lastRowHovered = v;
		}
		else if(event.getAction() == MotionEvent.ACTION_UP) {
			// Si MOVE sur la listView (hors case), ACTION_UP sera catché par la listView au lieu de la case
			// => on récupère la case où est le doigt pour restaurer sa couleur de fond d'origine.
			if(onListView) {
				if(lastRowHovered != null) {
					v = lastRowHovered;
				}
				else {
					// An ACTION_UP on the list with no highlighted row has nothing to restore.
					return false;
				}
			}
			v.setBackgroundColor(Color.WHITE);
			setAllChildrenTextViewColor((ViewGroup) v, getResources().getColor(R.color.rouge_climats));
			lastRowHovered = null;
		}
		
		// Always returning false leaves click and scroll handling to the row and the list.
		return false;
	}
	
	/**
	 * Walks nested groups recursively, so TextViews at any depth are recoloured. The description
	 * view keeps its own colour.
	 */
	private void setAllChildrenTextViewColor(ViewGroup viewGroup, int color) {
		int numChilds = viewGroup.getChildCount();
		for(int i = 0; i < numChilds; i++) {
			View child = viewGroup.getChildAt(i);
			if(child instanceof ViewGroup) {
				setAllChildrenTextViewColor((ViewGroup) child, color);
			}
			else if(child instanceof TextView) {
				if(child.getId() != R.id.description) {
					((TextView) child).setTextColor(color); // on ne change pas la couleur pour la description
				}
			}
		}
	}
	
	/**
	 * Adapter pour le remplissage de la listView des POIs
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
			return points.size();
		}

		@Override
		public Object getItem(int position) {
			return points.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the point's database id rather than the position.
			return points.get(position).getId();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final AbstractPoint point = points.get(position);		
			
			// Implementation du design ViewHolder
			// Réfenrencement en mémoire des différents composants d'un item pour accélerer le remplissage de la liste
			ViewHolder holder;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_point_interet, null);
				// The listeners are the fragment itself, so they are attached only once, when a
				// row is first inflated, and survive recycling.
				convertView.setOnClickListener(FragmentListePOI.this);
				convertView.setOnTouchListener(FragmentListePOI.this);

				holder = new ViewHolder();
				holder.titre = (TextView)convertView.findViewById(R.id.titre);
				holder.description = (TextView)convertView.findViewById(R.id.description);
				holder.thumb = (ImageView)convertView.findViewById(R.id.thumb);
				
				convertView.setTag(holder);
			} 
			else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Recycled rows keep the previous point's id, so the id is reassigned on every bind;
			// onClick depends on it.
			convertView.setId(point.getId());
			// Remplissage du titre et de la description des items
			holder.titre.setText(point.getTitre());
			// Altération de la description en fonction du type de POI 
			String type = getTypePoint(point);
			if(type == "climats" || type == "default") {
				holder.description.setText(point.getDescription());
			}
			else {
				holder.description.setText(typesPointsTitles.get(type));
			}
			
			// Remplissage de l'imageView avec les pictos associés aux POIs
			if(type != "default") {
				// The picture comes from the type's big marker file. typesPointsMarkers must hold
				// an entry for every non-default type.
				holder.thumb.setImageURI(StorageUtils.getFileUri(getActivity(), typesPointsMarkers.get(type)));
			}
			else {
				holder.thumb.setVisibility(View.GONE);
			}
			
			return convertView;
		}

	};

	/**
	 * Design ViewHolder pour chaque item de la liste
	 * 
	 *
	 */
	public class ViewHolder {
	    public TextView titre;
	    public TextView description;
	    public ImageView thumb;
	}

}
