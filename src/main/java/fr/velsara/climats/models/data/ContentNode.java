/*
 * Root of the content model: each node carries an id, a nodeType code, titre, description,
 * accroche and htmlFile. The no-argument constructor draws ids from one static counter shared by
 * every subclass. Each subclass sets its nodeType code and appends its own columns to
 * getFieldDefinitions.
 */
package fr.velsara.climats.models.data;

public abstract class ContentNode {

	/**
	 * Codes held in nodeType; each subclass constructor writes its own, e.g. Sentier uses
	 * NODE_SENTIER (1).
	 */
	public static final int NODE_SENTIER = 1;
	public static final int NODE_ETAPE = 2;
	public static final int NODE_POINT_ETAPE = 3;
	public static final int NODE_POINT_INTERET = 4;
	public static final int NODE_POINT_SERVICE = 5;
	public static final int NODE_POINT_DIRECTION = 6;
	public static final int NODE_CLIMAT = 7;
	public static final int NODE_OBSERVATION = 8;
	
	//--------
	// PRIVATE
	//--------
	private static int nodeCount = 999;
	protected int id;
	protected int nodeType;
	protected String titre;
	private String description;
	private String accroche;
	private String htmlFile;	
	
	//---------------
	// GETTER/SETTER
	//---------------
	public static String getFieldDefinitions() {
		// Base column list that every ContentNode subclass list starts with. id is an
		// AUTOINCREMENT primary key, and titre and description are NOT NULL.
		return "id INTEGER PRIMARY KEY AUTOINCREMENT"
			 + ", nodeType INTEGER NOT NULL"
			 + ", titre TEXT NOT NULL"
			 + ", description TEXT NOT NULL"
			 + ", accroche TEXT NULL"
			 + ", htmlFile TEXT NULL"
		;
	}
	
	public ContentNode() {
		// Pre-increments the shared counter, so the first node of any type gets 1000, the next
		// 1001, and so on across all subclasses.
		setId(++nodeCount);
	}
	/**
	 * Takes the id as given without advancing the counter; nodeType stays 0 and accroche null
	 * until set.
	 */
	public ContentNode(int id, String titre, String description, String htmlFile) {
		this.id = id;
		this.titre = titre;
		this.description = description;
		this.htmlFile = htmlFile;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return this.id;
	}
	
	public int getNodeType()
	{
		return this.nodeType;
	}
	
	public void setNodeType(int nodeType)
	{
		this.nodeType = nodeType;
	}
	
	public void setTitre(String titre)
	{
		this.titre = titre;
	}
	
	public String getTitre()
	{
		return this.titre;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getDescription()
	{
		return this.description;
	}

	public void setHtmlFile(String htmlFile) {
		this.htmlFile = htmlFile;
	}
	
	public String getHtmlFile() {
		return this.htmlFile;
	}
	
	public String toString()
	{
		return titre + " (" + "id=" + id + ")";	
	}

	public String getAccroche() {
		return this.accroche;
	}

	public void setAccroche(String accroche) {
		this.accroche = accroche;
	}
	
}
