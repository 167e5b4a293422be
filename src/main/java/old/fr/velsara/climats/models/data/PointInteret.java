/*
 * A point of interest stored in its own table, reusing the point base columns unchanged.
 */
package old.fr.velsara.climats.models.data;

public class PointInteret extends AbstractPoint {
	
	// Données propres à SQLite
	
	public static String getFieldDefinitions() {
		return AbstractPoint.getFieldDefinitions();
	}
	
	public static final String TABLE_NAME = "points_interet"; 
}
