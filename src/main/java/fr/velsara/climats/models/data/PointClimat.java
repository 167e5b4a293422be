/*
 * An AbstractPoint tagged NODE_CLIMAT, stored in point_climat with exactly the parent's columns.
 */
package fr.velsara.climats.models.data;

public class PointClimat extends AbstractPoint {
	
	public static final String TABLE_NAME = "point_climat";
	
	public static String getFieldDefinitions() {
		return AbstractPoint.getFieldDefinitions();
	}
	
	public PointClimat() {
		super();
		this.nodeType = ContentNode.NODE_CLIMAT;
	}
}
