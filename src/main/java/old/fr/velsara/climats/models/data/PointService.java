/*
 * Names the points_service table and takes AbstractPoint's field definitions unchanged, adding no
 * columns.
 */
package old.fr.velsara.climats.models.data;

public class PointService extends AbstractPoint {
	
	// Données propres à SQLite
	
	public static String getFieldDefinitions() {
		return AbstractPoint.getFieldDefinitions();
	}
	
	public static final String TABLE_NAME = "points_service"; 
}
