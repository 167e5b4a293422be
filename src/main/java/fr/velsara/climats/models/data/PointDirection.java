/*
 * An AbstractPoint tagged NODE_POINT_DIRECTION, stored in points_direction. It adds nullable
 * integer columns type, sens and distance, and offers getters for them but no setters.
 */
package fr.velsara.climats.models.data;

public class PointDirection extends AbstractPoint {
	
	public static final String TABLE_NAME = "points_direction";
	
	/**
	 * Values for sens: 1 for normal, 2 for inverse.
	 */
	public static final int SENS_NORMAL=1;
	public static final int SENS_INVERSE=2;
	
	//--------
	//PRIVATE
	//--------
	private int type;
	private int sens; 
	private int distance;
	
	//--------
	// GETTER / SETTER
	//--------
	
	public static String getFieldDefinitions() {
		return AbstractPoint.getFieldDefinitions()
			+ ", type INTEGER NULL"
			+ ", sens INTEGER NULL"
			+ ", distance INTEGER NULL"
		;
	}
	
	public PointDirection() {
		super();
		this.nodeType = ContentNode.NODE_POINT_DIRECTION;
	}

	public int getType() {
		return type;
	}
	public int getSens() {
		return sens;
	}
	public int getDistance() {
		return distance;
	}
}
