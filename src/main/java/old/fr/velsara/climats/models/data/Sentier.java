/*
 * A trail record that adds trail statistics, available languages, map and start data, download
 * size, audio availability and a downloaded flag to the shared content columns. Languages are an
 * array in memory but are written to and read from a comma-separated TEXT column through the
 * AsString pair. isDownloaded has no column in getFieldDefinitions, so it exists only on the
 * object.
 */
package old.fr.velsara.climats.models.data;

public class Sentier extends ContentNode {

	// Informations techniques
	
	private int nbEtapes;
	private int duree;
	private float distance;
	private int tempsEstime;
	
	// Langues disponibles
	
	private String[] languesDispo;

	// Trame du sentier
	
	private String mapFile;
	private float startLatitude;
	private float startLongitude;
	private String polylines;
	
	// Le contenu a-t-il été téléchargé ?
	
	private boolean isDownloaded;
	
	// Données propres à SQLite
	
	// Espace disque nécessaire au téléchargement du contenu
	private int fileSize;
	
	// Est-ce que des fichiers audio sont disponibles ?
	private boolean hasAudio;
	
	public static String getFieldDefinitions() {
		return ContentNode.getFieldDefinitions()+", nbEtapes INTEGER"+", duree INTEGER"+", distance REAL"+", tempsEstime REAL"+", mapFile TEXT"+", fileSize INTEGER"+", languesDispo TEXT"+", hasAudio INTEGER"+", startLatitude REAL"+", startLongitude REAL"+", polylines TEXT";
	}
	
	public static final String TABLE_NAME = "sentiers";
	
	// Getters et Setters
	
	public void setNbEtapes(int nbEtapes) {
		this.nbEtapes = nbEtapes;
	}

	public int getNbEtapes() {
		return nbEtapes;
	}

	public void setDuree(int duree) {
		this.duree = duree;
	}

	public int getDuree() {
		return duree;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getDistance() {
		return distance;
	}

	public void setTempsEstime(int tempsEstime) {
		this.tempsEstime = tempsEstime;
	}

	public int getTempsEstime() {
		return tempsEstime;
	}

	public void setMapFile(String mapFile) {
		this.mapFile = mapFile;
	}

	public String getMapFile() {
		return mapFile;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setLanguesDispo(String[] languesDispo) {
		this.languesDispo = languesDispo;
	}

	public String[] getLanguesDispo() {
		return languesDispo;
	}
	
	public void setLanguesDispoAsString(String languesDispoList) {
		// Splits on commas, so "fr,en" gives {"fr","en"}. String.split drops trailing empty
		// strings, so the trailing comma that getLanguesDispoAsString writes is ignored and the
		// pair round-trips. An empty string gives one empty entry, and a null argument throws.
		this.languesDispo = languesDispoList.split(",");
	}

	public String getLanguesDispoAsString() {
		// Every entry is followed by a comma, so {"fr","en"} gives "fr,en," and an empty array
		// gives "". languesDispo must be set first, or the loop throws.
		String result = "";
		for (int i = 0; i < languesDispo.length; i++) {
			result += languesDispo[i] + ",";
		}
		return result;
	}

	public void setHasAudio(boolean hasAudio) {
		this.hasAudio = hasAudio;
	}

	public boolean getHasAudio() {
		return hasAudio;
	}

	public void setStartLatitude(float startLatitude) {
		this.startLatitude = startLatitude;
	}

	public float getStartLatitude() {
		return startLatitude;
	}

	public void setStartLongitude(float startLongitude) {
		this.startLongitude = startLongitude;
	}

	public float getStartLongitude() {
		return startLongitude;
	}

	public void setPolylines(String polylines) {
		this.polylines = polylines;
	}

	public String getPolylines() {
		return polylines;
	}

	public String toString() {
		// Prefixes the base format, for example "[Sentier] Col (id=3)".
		return "[Sentier] " + super.toString();
	}

	public boolean isDownloaded() {
		return isDownloaded;
	}

	public void setDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}
	
}
