/*
 * Detail screen for one content node whose id arrives as the "id" extra. It loads the node and its
 * media from the database, sends an analytics event labelled with the node type, and fills in the
 * title, an optional HTML body in a WebView and the inherited slideshow. Nodes that are not an
 * AbstractPoint have their thumbnail hidden. clickLocateNode gives the node to MapActivity and
 * returns RESULT_NEED_LOCATION to the caller.
 */
package fr.velsara.climats;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import fr.velsara.climats.models.ModeleSentiers;
import fr.velsara.climats.models.data.AbstractPoint;
import fr.velsara.climats.models.data.ContentNode;
import fr.velsara.climats.params.CustomApplication;
import fr.velsara.climats.utils.CustomWebViewClient;
import fr.velsara.climats.utils.HtmlUtils;
import fr.velsara.climats.utils.StorageUtils;

public class NodeActivity extends AbstractSlideShowActivity {
	
	private ContentNode node;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node);
        
        // Récupération de l'identifiant du noeud
		 int id = getIntent().getExtras().getInt("id");
		 
		 // Instanciation du modèle
		 ModeleSentiers modele = new ModeleSentiers(this);
		 modele.openDB();
		 // The database stays open until the media are read as well.
		 node = modele.searchNode(id);
		 
		 // medias is inherited from AbstractSlideShowActivity and must be filled before buildDiapo
		 // runs at the end of onCreate.
		 medias = modele.getNodeMedias(node.getId());
		 
		 modele.closeDB();

		 // A node type not listed below leaves the label empty, so the event reads " - " followed
		 // by the title.
		 String typeNoeud= "";
		 switch(node.getNodeType())
			{
			case ContentNode.NODE_ETAPE:
				typeNoeud = "étape";
				break;
			case ContentNode.NODE_POINT_INTERET:
				typeNoeud = "point d'intérêt";
				break;
			case ContentNode.NODE_POINT_SERVICE:
				typeNoeud = "service";
				break;
			case ContentNode.NODE_POINT_DIRECTION:
				typeNoeud = "point direction";
				break;
			case ContentNode.NODE_CLIMAT:
				typeNoeud = "climat";
				break;
			}
		((CustomApplication)getApplication()).sendGAEvent("Fiche détail", "Affichage de la fiche", typeNoeud+" - "+node.getTitre());

		 
		 // On ajuste la vue selon le type du noeud
		 if (!(node instanceof AbstractPoint)) {
			 // INVISIBLE rather than GONE keeps the thumbnail's space in the layout.
			 findViewById(R.id.thumb).setVisibility(View.INVISIBLE);
		 }
		 
		 ((TextView)findViewById(R.id.titreNoeud)).setText(node.getTitre());
		 
		 // A null or empty file name skips the WebView content.
		 if (node.getHtmlFile() != null && !node.getHtmlFile().equals("")) {
			 String html = StorageUtils.getFileContent(this, node.getHtmlFile());
			 
			 // Ajout du body et du style
			 html = HtmlUtils.addHtmlBody("<div class='gris-fonce'>" + html + "</div>");
			 
			 WebView webView = (WebView)findViewById(R.id.webView);
			 webView.setBackgroundColor(Color.TRANSPARENT);
			 // The app's files directory is the base URL, so relative links and images in the HTML
			 // resolve against the stored files.
			 webView.loadDataWithBaseURL("file://" + getFilesDir().getAbsolutePath() + "/", html, "text/html", "UTF-8", null);
			 webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
			 // CustomWebViewClient handles link clicks inside the page.
			 webView.setWebViewClient(new CustomWebViewClient(this));		// Gestion des liens
		 }
		 
		 
		 // S'il n'y a pas d'images, on supprime la gallerie.
		 if (medias.size() == 0) {
			 // The gallery and zoom icon are hidden when there is no media, but buildDiapo still
			 // runs with the empty list.
			 findViewById(R.id.diapoNoeud).setVisibility(View.GONE);
			 findViewById(R.id.loupe).setVisibility(View.GONE);
		 }
		 
		 // BUILD SLIDESHOW
		 buildDiapo();
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean returnValue = true;
        switch (item.getItemId()) {
        	case android.R.id.home:
        		// The home item behaves like the back key and returns to the calling screen.
        		onBackPressed();
        		break;
        	default: 
        		returnValue = super.onOptionsItemSelected(item);
        		break;
        }
		
        return returnValue;
	}
	
	public void clickLocateNode(View view) {
		// Gives the point to MapActivity through a static field, then finishes with
		// RESULT_NEED_LOCATION so the caller can react.
		MapActivity.pointToLocate = (AbstractPoint)node;
		((CustomApplication)getApplication()).sendGAEvent("Fiche détail", "Localisation du point (" + node.getTitre() + ")", "Clic bouton 'localiser sur la carte'");
		
		setResult(ListeActivity.RESULT_NEED_LOCATION);
		finish();
	}
}
