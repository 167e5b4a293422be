package old.fr.velsara.climats.models.data;

public class PointDirection extends AbstractPoint {
	// Type de point de direction
	private int type;
	
	// Sens de circulation par rapport au sentier (normal ou inverse)
	private int sens;
	
	// Distance qu'il reste à parcourir avant la prochaine étape
	private int distance;
	
	// Sens possibles
	public static final int SENS_NORMAL = 1;
	public static final int SENS_INVERSE = 2;
	
	// Données propres à SQLite
	
	public static String getFieldDefinitions() {
		// Adds three integer columns after the AbstractPoint ones. There are no setters in this
		// class, so type, sens and distance keep their default of 0 here.
		return AbstractPoint.getFieldDefinitions()+", type INTEGER"+", sens INTEGER"+", distance INTEGER";
	}
	
	public static final String TABLE_NAME = "points_direction";
	
	// Getters
	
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
