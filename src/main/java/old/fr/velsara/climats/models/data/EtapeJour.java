/*
 * A numbered daily stage that adds images, duration, distance and estimated time to the shared
 * content columns for its SQLite table.
 */
package old.fr.velsara.climats.models.data;

public class EtapeJour extends ContentNode {
	
	// Informations globales
	
	private String imageAccroche;
	private String imageMap;
	
	// Informations techniques
	
	private int numero;
	private int duree;
	private float distance;
	private float tempsEstime;
	
	// Données propres à SQLite
	
	public static final String TABLE_NAME = "EtapeJour"; 
	
	public static String getFieldDefinitions() {
		return ContentNode.getFieldDefinitions()+", imageAccroche TEXT"+", imageMap TEXT"+", numero INTEGER"+", duree INTEGER"+", distance REAL"+", tempsEstime REAL";
	}
	
	// Constructeurs

	public EtapeJour(int id, String titre, String description, String htmlFile, int numero, int duree,
			float distance, float tempsEstime) {
		// The four base fields go through the parent constructor; imageAccroche and imageMap are
		// not set here and stay null.
		super(id, titre, description, htmlFile);
		this.numero = numero;
		this.duree = duree;
		this.distance = distance;
		this.tempsEstime = tempsEstime;
	}
	
}
