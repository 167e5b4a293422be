/*
 * Row object for the presentation's slides. getFieldDefinitions gives the column list, and each
 * field maps to one column through a plain getter and setter.
 */
package fr.velsara.climats.models.data;

/**
 * One page of the presentation. html holds the name of the file with the page's HTML when stored,
 * and the HTML itself once read back by ModelePresentation.getSlide.
 */
public class SlidePresentation {

	//--------
	// PRIVATE
	//--------
	private int id;
	/**
	 * Position of the slide; unlike titre and html, its column is not declared NOT NULL.
	 */
	private int page;
	private String titre;
	private String html;
	/**
	 * May be null, as its column allows.
	 */
	private String imageSommaire;

	//---------------
	// GETTER/SETTER
	//---------------
	public static String getFieldDefinitions() {
		return "id INTEGER PRIMARY KEY AUTOINCREMENT"
			 + ", page INTEGER"
			 + ", titre TEXT NOT NULL"
			 + ", html TEXT NOT NULL"
			 + ", imageSommaire TEXT NULL"
		;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return this.page;
	}

	public void setTitre(String titre) {
		this.titre = titre;
	}

	public String getTitre() {
		return this.titre;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getHtml() {
		return this.html;
	}

	public void setImageSommaire(String imageSommaire) {
		this.imageSommaire = imageSommaire;
	}

	public String getImageSommaire() {
		return this.imageSommaire;
	}
}
