/*
 * Row object for the medias table. getFieldDefinitions gives the column list for a table
 * definition, and each field mirrors one of those columns. The constructor draws the id from a
 * static counter, and setId overwrites it.
 */
package fr.velsara.climats.models.data;

/**
 * A file attached to a content node (a trail or a point), with its caption and credit. Its id
 * counter is separate from ContentNode's.
 */
public class Media {

	public static final String TABLE_NAME = "medias";

	/**
	 * The only type value defined here; the type column stores it as a plain INTEGER with no
	 * check.
	 */
	public static final int IMAGE = 1;

	/**
	 * Starts at 0, so the first media built in a process gets id 1. Media read back from the
	 * database take their stored id through setId.
	 */
	private static int count = 0;

	//--------
	// PRIVATE
	//--------
	private int id;
	private int nodeId;
	private int type;
	private String filename;
	/**
	 * legende and credit may stay null, matching their NULL columns. filename must be set before a
	 * row is written, because its column is NOT NULL.
	 */
	private String legende;
	private String credit;

	//---------------
	// GETTER/SETTER
	//---------------
	public static String getFieldDefinitions() {
		return "id INTEGER PRIMARY KEY AUTOINCREMENT"
			 + ", nodeId INTEGER NOT NULL"
			 + ", type INTEGER NOT NULL"
			 + ", filename TEXT NOT NULL"
			 + ", legende TEXT NULL"
			 + ", credit TEXT NULL"
		;
	}

	public Media() {
		// Pre-increment, so successive objects get 1, 2, 3 and so on.
		id = ++count;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public int getNodeId() {
		return this.nodeId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return this.type;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return this.filename;
	}

	public void setLegende(String legende) {
		this.legende = legende;
	}

	public String getLegende() {
		return this.legende;
	}

	public void setCredit(String credit) {
		this.credit = credit;
	}

	public String getCredit() {
		return this.credit;
	}
}
