package old.fr.velsara.climats.models.data;

/**
 * Base for geolocated content; its column list extends ContentNode's, so every point table starts
 * with the same leading columns.
 */
public abstract class AbstractPoint extends ContentNode {
	// Référence vers l'étape à laquelle est rattaché le POI
	private int idEtapeRef;
	
	// Référence vers le sentier auquel est rattaché le POI
	private int idSentierRef;
	
	// Position et altitude
	private float latitude;
	private float longitude;
	private float altitude;
	private float precision;
	
	// Fichier audio
	private String audioFile;
	
	// True si l'image doit être affichée sous forme de réalité augmentée
	private boolean showAR;
	
	// Est-on actuellement dans le rayon d'action de ce POI ?
	public boolean userInside = false;
	
	// Données propres à SQLite
	
	public static String getFieldDefinitions() {
		// Columns are appended after ContentNode's, in this order. showAR is declared INTEGER
		// because SQLite has no boolean type.
		return ContentNode.getFieldDefinitions()+", idEtapeRef INTEGER"+", idSentierRef INTEGER"+", latitude REAL"+", longitude REAL"+", altitude REAL"+", precision REAL"+", audioFile TEXT"+", showAR INTEGER";
	}
	
	// Getters et Setters
	
	public void setIdEtapeRef(int idEtapeRef) {
		this.idEtapeRef = idEtapeRef;
	}

	public int getIdEtapeRef() {
		return idEtapeRef;
	}

	public void setIdSentierRef(int idSentierRef) {
		this.idSentierRef = idSentierRef;
	}

	public int getIdSentierRef() {
		return idSentierRef;
	}

	public void setLatitude(float latitude) {
		this.latitude = latitude;
	}

	public float getLatitude() {
		return latitude;
	}

	public void setLongitude(float longitude) {
		this.longitude = longitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}

	public float getAltitude() {
		return altitude;
	}

	public void setPrecision(float precision) {
		this.precision = precision;
	}

	public float getPrecision() {
		return precision;
	}

	public void setAudioFile(String audioFile) {
		this.audioFile = audioFile;
	}

	public String getAudioFile() {
		return audioFile;
	}

	public void setShowAR(boolean showAR) {
		this.showAR = showAR;
	}

	public boolean getShowAR() {
		return showAR;
	}
}
