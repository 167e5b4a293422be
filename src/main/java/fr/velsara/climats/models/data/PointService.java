/*
 * A service point: an AbstractPoint tagged NODE_POINT_SERVICE, stored in points_service. Its only
 * addition is a String type held in a TEXT column.
 */
package fr.velsara.climats.models.data;

public class PointService extends AbstractPoint {
	
	public static final String TABLE_NAME = "points_service";
	
	//--------
	//PRIVATE
	//--------
	private String type;
	
	//--------
	// GETTER / SETTER
	//--------
	
	public static String getFieldDefinitions() {
		return AbstractPoint.getFieldDefinitions()
			+ ", type TEXT"
		;
	}

	public PointService() {
		super();
		this.nodeType = ContentNode.NODE_POINT_SERVICE;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}

}
