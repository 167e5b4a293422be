/*
 * A trail tagged NODE_SENTIER that stages and points refer to by id. Beyond the ContentNode fields
 * it holds a stage count, duration, distance, map and tile file names, a file size, available
 * languages, a start position, polylines, zoom limits, a bounding box and an altitude value. The
 * language array is kept in one TEXT column and converted through the AsString pair, and the
 * booleans map to INTEGER columns.
 */
package fr.velsara.climats.models.data;

public class Sentier extends ContentNode {

    public static final String TABLE_NAME = "sentiers";

    private boolean enabled;
    private int nbEtapes;
    private String duree;
    private float distance;
    private String mapFile;
    private String mbTiles;
    private String mbTilesClimats;
    private int fileSize;
    /**
     * Start position as doubles in REAL columns, the same precision AbstractPoint uses for its
     * coordinates.
     */
    private double startLatitude;
    private double startLongitude;
    /**
     * Null until one of the two language setters runs; getLanguesDispoAsString needs it to be
     * non-null.
     */
    private String languesDispo[];
	private boolean hasAudio;
    private String polylines;
    /**
     * Zoom limits and default, each in an INTEGER column; nothing here checks that minZoom <=
     * defaultZoom <= maxZoom.
     */
    private int minZoom;
    private int maxZoom;
    private int defaultZoom;
    /**
     * Edges of the trail's bounding box, each in its own REAL column.
     */
    private double boundNorth;
    private double boundSouth;
    private double boundWest;
    private double boundEast;
	private int ensuredMaxAltitude;

    public static String getFieldDefinitions() {
        // Appends 21 trail columns to the ContentNode list, in an order that differs from the
        // field order. ensuredMaxAltitude is the only one declared NULL.
        return ContentNode.getFieldDefinitions()
            + ", enabled INTEGER"
            + ", nbEtapes INTEGER"
            + ", duree INTEGER"
            + ", distance REAL"
            + ", mapFile TEXT"
            + ", mbTiles TEXT"
            + ", mbTilesClimats TEXT"
                + ", fileSize INTEGER"
                + ", languesDispo TEXT"
                + ", hasAudio INTEGER"
                + ", startLatitude REAL"
                + ", startLongitude REAL"
                + ", polylines TEXT"
                + ", minZoom INTEGER"
                + ", maxZoom INTEGER"
                + ", defaultZoom INTEGER"
                + ", boundNorth REAL"
                + ", boundSouth REAL"
                + ", boundWest REAL"
                + ", boundEast REAL"
				+ ", ensuredMaxAltitude INTEGER NULL"
        ;
    }

    public Sentier() {
        super();
        // Set after super(), which has already taken an id from the shared counter.
        this.nodeType = ContentNode.NODE_SENTIER;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNbEtapes(int nbEtapes) {
        this.nbEtapes = nbEtapes;
    }

    public int getNbEtapes() {
        return nbEtapes;
    }

    public void setDuree(String duree) {
        this.duree = duree;
    }

    public String getDuree() {
        return duree;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }

    public void setMapFile(String mapFile) {
        this.mapFile = mapFile;
    }

    public String getMapFile() {
        return this.mapFile;
    }

    public String getMbTiles() {
        return mbTiles;
    }

    public void setMbTiles(String mbTiles) {
        this.mbTiles = mbTiles;
    }

    public String getMbTilesClimats() {
        return mbTilesClimats;
    }

    public void setMbTilesClimats(String mbTilesClimats) {
        this.mbTilesClimats = mbTilesClimats;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getFileSize() {
        return this.fileSize;
    }

    public void setLanguesDispo(String[] languesDispo) {
        this.languesDispo = languesDispo;
    }

    public String[] getLanguesDispo() {
        return this.languesDispo;
    }

    /**
     * Splits on commas, e.g. "fr,en," gives {"fr", "en"} because String.split drops trailing empty
     * strings. A null argument throws NullPointerException.
     */
    public void setLanguesDispoAsString(String langues) {
        this.languesDispo = langues.split(",");
    }

    /**
     * Appends a comma after every entry, so {"fr", "en"} gives "fr,en,". Passing that back to
     * setLanguesDispoAsString restores the same two entries.
     */
    public String getLanguesDispoAsString() {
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
        return this.hasAudio;
    }

    public void setStartLatitude(double startLatitude) {
        this.startLatitude = startLatitude;
    }

    public double getStartLatitude() {
        return this.startLatitude;
    }

    public void setStartLongitude(double startLongitude) {
        this.startLongitude = startLongitude;
    }

    public double getStartLongitude() {
        return this.startLongitude;
    }

    public void setPolylines(String polylines) {
        this.polylines = polylines;
    }

    public String getPolylines() {
        return this.polylines;
    }

    public String toString() {
        // Example: titre "Tour" and id 1000 give "[Sentier] Tour (id=1000)".
        return "[Sentier] " + super.toString();
    }

    public int getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public int getDefaultZoom() {
        return defaultZoom;
    }

    public void setDefaultZoom(int defaultZoom) {
        this.defaultZoom = defaultZoom;
    }

    public double getBoundNorth() {
        return boundNorth;
    }

    public void setBoundNorth(double boundNorth) {
        this.boundNorth = boundNorth;
    }

    public double getBoundSouth() {
        return boundSouth;
    }

    public void setBoundSouth(double boundSouth) {
        this.boundSouth = boundSouth;
    }

    public double getBoundWest() {
        return boundWest;
    }

    public void setBoundWest(double boundWest) {
        this.boundWest = boundWest;
    }

    public double getBoundEast() {
        return boundEast;
    }

    public void setBoundEast(double boundEast) {
        this.boundEast = boundEast;
    }

	/**
	 * Plain int that is 0 until set, although its column is declared NULL.
	 */
	public int getEnsuredMaxAltitude() {
		return this.ensuredMaxAltitude;
	}

	public void setEnsuredMaxAltitude(int ensuredMaxAltitude) {
		this.ensuredMaxAltitude = ensuredMaxAltitude;
	}


}
