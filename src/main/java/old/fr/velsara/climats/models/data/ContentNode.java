/*
 * Base record for titled content: holds an id, title, description and HTML file name, and supplies
 * the leading SQLite column list that each subclass extends by appending its own columns.
 */
package old.fr.velsara.climats.models.data;

public abstract class ContentNode {
	private int id;
	private String titre;
	private String description;
	private String htmlFile;
	
	// Données propres à SQLite
	public static String getFieldDefinitions() {
		// The id column is an autoincrement primary key, and the three text columns are NOT NULL,
		// so a row insert needs titre, description and htmlFile set.
		return "id INTEGER PRIMARY KEY AUTOINCREMENT, titre TEXT NOT NULL, description TEXT NOT NULL, htmlFile TEXT NOT NULL";
	}
	
	// Constructeurs
	
	public ContentNode() {
	}
	
	public ContentNode(int id, String titre, String description, String htmlFile) {
		this.id = id;
		this.titre = titre;
		this.description = description;
		this.htmlFile = htmlFile;
	}
	
	// Getters et Setters
	
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setTitre(String titre) {
		this.titre = titre;
	}

	public String getTitre() {
		return titre;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setHtmlFile(String htmlFile) {
		this.htmlFile = htmlFile;
	}

	public String getHtmlFile() {
		return htmlFile;
	}
	
	public String toString() {
		// For example, titre "Col" and id 3 give "Col (id=3)".
		return titre + " (id=" + id + ")";
	}
}
