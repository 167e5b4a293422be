/*
 * A stage point: an AbstractPoint tagged NODE_POINT_ETAPE, stored in points_etape. It adds a thumb
 * string, an order number and an integer distance to the next point.
 */
package fr.velsara.climats.models.data;

public class PointEtape extends AbstractPoint {

	public static final String TABLE_NAME = "points_etape";
	private int numero;
	private int distanceFromNext;
	private String thumb;
	
	//--------
	// GETTER / SETTER
	//--------
	
	public static String getFieldDefinitions() {
		return AbstractPoint.getFieldDefinitions()
			+ ", thumb TEXT NULL"
			+ ", numero INTEGER"
			+ ", distanceFromNext INTEGER NULL"
		;
	}
	
	//--------------
	// CONSTRUCTEUR
	//--------------
	public PointEtape() {
		super();
		this.nodeType = ContentNode.NODE_POINT_ETAPE;
	}

	public String getThumb() {
		return thumb;
	}


	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public int getNumero() {
		return numero;
	}

	public void setNumero(int numero) {
		this.numero = numero;
	}

	/**
	 * The int field is widened to float on return, e.g. 250 comes back as 250.0.
	 */
	public float getDistanceFromNext() {
		return distanceFromNext;
	}

	public void setDistanceFromNext(int distanceFromNext) {
		this.distanceFromNext = distanceFromNext;
	}
	
}
