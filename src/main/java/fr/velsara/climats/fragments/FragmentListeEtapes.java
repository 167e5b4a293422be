/*
 * Shows a trail's title and its stages, read from the database in onCreate, as rows inflated into
 * a LinearLayout. The current stage is highlighted. It is the row matching
 * ProximityHandler.currentEtape, or the first row when that is -1. Later rows are faded with
 * desaturated thumbnails, and the scroll view moves to the current row. Tapping a row opens
 * EtapeActivity for that stage. If that activity returns RESULT_NEED_LOCATION, the host activity
 * finishes.
 */
package fr.velsara.climats.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.velsara.climats.EtapeActivity;
import fr.velsara.climats.ListeActivity;
import fr.velsara.climats.R;
import fr.velsara.climats.map.ProximityHandler;
import fr.velsara.climats.models.ModeleSentiers;
import fr.velsara.climats.models.data.PointEtape;
import fr.velsara.climats.models.data.Sentier;
import fr.velsara.climats.utils.ColorUtils;
import fr.velsara.climats.utils.StorageUtils;
import fr.velsara.climats.utils.ViewUtils;

import java.text.DecimalFormat;
import java.util.List;

public class FragmentListeEtapes extends Fragment implements View.OnClickListener {
	
	private int idSentier;
	private Sentier sentier;
	private List<PointEtape> etapes;
	
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The fragment must be created with an arguments bundle holding "idSentier".
	    idSentier = getArguments().getInt("idSentier");
	    
	    ModeleSentiers modele = new ModeleSentiers(getActivity());
        // The database stays open only for the two reads.
        modele.openDB();
        sentier = modele.getSentier(idSentier);
        etapes = modele.getPointsEtape(idSentier, -1);
        modele.closeDB();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_liste_etapes, container, false);
	    ((TextView)view.findViewById(R.id.titreSentier)).setText(sentier.getTitre());
	    
	    // Relies on sentier and etapes having been loaded in onCreate.
	    buildListeEtapes(view);
	    
	    return view;
	}
	
	
	private static final int REQUEST_ETAPE_ACTIVITY = 322;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes the host when the stage screen reports that a location is needed.
		if(requestCode == REQUEST_ETAPE_ACTIVITY && resultCode == ListeActivity.RESULT_NEED_LOCATION) { 
			getActivity().finish();
		}
	}
	
	
	
	/*
    Create list of etapes items
     */
    @SuppressWarnings("deprecation")
	private void buildListeEtapes(final View container) {
        int numEtapes = etapes.size();
        // With no stages, the list container is left empty and nothing scrolls.
        if(numEtapes != 0) {
        
	        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        LinearLayout listeEtapes = (LinearLayout)container.findViewById(R.id.listePoints);
	        int currentEtapePosition = -1;
	        View currentEtapeView = null;
	        // Stays true until the current row is built, and flips only at the end of that
	        // iteration so the current row is not faded. E.g. current at index 2: rows 0 to 2 look
	        // normal and rows 3 and later are faded. If no row matches, nothing is faded.
	        boolean beforeCurrentEtape = true;
	        for(int i=0; i<numEtapes;i++) {
	            final View viewEtape = inflater.inflate(R.layout.item_point_etape, listeEtapes, false);
	            final PointEtape etape = etapes.get(i);
	            
	            TextView tv = ((TextView)viewEtape.findViewById(R.id.numEtape));
	            tv.setText("Etape "+etape.getNumero());
	            ColorUtils.tint(tv.getBackground(), getActivity(), R.color.rouge_climats);	            
	            
	            boolean isCurrentEtape = false;
	            // A currentEtape of -1 means no stage has been reached yet, so the first row
	            // counts as current.
	            if(etape.getId() == ProximityHandler.currentEtape || (ProximityHandler.currentEtape == -1 && i == 0)) {
	            	isCurrentEtape = true;
	            }
	            
	            if(isCurrentEtape) {
	            	currentEtapePosition = i;
	            	currentEtapeView = viewEtape;
	            }
	            
	            // Fade the etapes that come after the current one
	            if(beforeCurrentEtape == false) {
 			    	ViewUtils.setViewAlpha(viewEtape.findViewById(R.id.inner), 0.5f);
 			    }
	            
	            
	            TextView titreEtape = ((TextView)viewEtape.findViewById(R.id.titreEtape));
	            titreEtape.setText(etape.getTitre());
	            if(isCurrentEtape) {
	            	titreEtape.setTextAppearance(getActivity(), R.style.TexteGras);
	            	titreEtape.setTextColor(getResources().getColor(R.color.rouge_climats));
	            }
	            
	            

	            // Handle truncated description line count based on title line count
	            ViewUtils.setupViewReadyListener(titreEtape, new ViewUtils.ViewReadyListener() {

            		@Override
            		public void viewReady(View view, int width, int height) {
            			TextView tv = (TextView)view;
            			// The line count is only known after layout. The description gets 3 lines
            			// minus the title's extra lines: a 1-line title leaves 3, a 3-line title
            			// leaves 1, and 4 or more lines hide the description.
            			int numLinesAvailable = 3 - (tv.getLineCount()-1);
            			
            			TextView descriptionEtape = ((TextView)viewEtape.findViewById(R.id.descriptionEtape));
            			if(numLinesAvailable > 0) {
            				descriptionEtape.setMaxLines(numLinesAvailable);
            				descriptionEtape.setEllipsize(TextUtils.TruncateAt.END);
            				descriptionEtape.setText(etape.getAccroche());
            			} else {
	    			        descriptionEtape.setVisibility(View.GONE);
            			}
            		}
	            });

	            // The last row has no next stage. INVISIBLE hides its distance but keeps the
	            // space.
	            if(i < numEtapes-1) {
	            	((TextView)viewEtape.findViewById(R.id.distanceEtapeSuivante)).setText(formateDistance(etape.getDistanceFromNext()));
	            } else {
	            	viewEtape.findViewById(R.id.distanceEtapeSuivante).setVisibility(View.INVISIBLE);
	            }
	            displayThumbEtape(etape, viewEtape, beforeCurrentEtape);

	            listeEtapes.addView(viewEtape);
	            // The row id carries the stage id that onClick sends to EtapeActivity.
	            viewEtape.setId(etape.getId());
	            viewEtape.setOnClickListener(this);
	            
	            if(isCurrentEtape) {
	            	beforeCurrentEtape = false;
	            }
	        }
	        
	        // Index 0 is already at the top. Otherwise the scroll waits for layout so that
	        // getTop() is valid.
	        if(currentEtapePosition > 0) {
	            ViewUtils.setupViewReadyListener(currentEtapeView, new ViewUtils.ViewReadyListener() {

	        		@Override
	        		public void viewReady(View view, int width, int height) {
	        			container.findViewById(R.id.scrollView).scrollTo(0, view.getTop());
	        		}
	            });
	        }
	    }
    }
    
    
    @SuppressWarnings("deprecation")
	private void displayThumbEtape(PointEtape etape, View view, boolean beforeCurrentEtape) {
    	String thumb = etape.getThumb();
    	if(thumb != null) {
    		ImageView imgView = (ImageView)view.findViewById(R.id.thumb);
    		imgView.setImageURI(StorageUtils.getFileUri(getActivity(), thumb));
    		if(!beforeCurrentEtape) {
    			ColorUtils.desaturate(imgView);
    		}
    	}
    }
    
    
    /**
     * Below 1000 the metres are truncated, e.g. 850.7 gives "850m". Otherwise the value is in km
     * with at most one decimal, e.g. 1234 gives "1.2km" and 2000 gives "2km". DecimalFormat uses
     * the default locale's decimal separator.
     */
    private String formateDistance(float d) {
    	if(d<1000) {
    		return (int)d + "m";
    	} else {
    		String s = new DecimalFormat("#.#").format(d/1000);
    		return s + "km";
    	}
    }
    
    @Override
	public void onClick(View view) {
    	int id = view.getId();
    	Intent intent = new Intent(getActivity(), EtapeActivity.class);
    	intent.putExtra("id", id);
        startActivityForResult(intent, REQUEST_ETAPE_ACTIVITY);
	}
}
