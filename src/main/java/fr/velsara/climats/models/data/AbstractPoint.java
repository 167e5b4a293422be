/*
 * Base for located content nodes. It adds to ContentNode a position (latitude, longitude, altitude
 * and a float precision), stage and trail ids, an audio file name and an augmented-reality flag.
 * Subclasses append their own columns to this schema and reuse toString.
 */
package fr.velsara.climats.models.data;

public abstract class AbstractPoint extends ContentNode {
	
	/**
	 * Runtime-only flag with no column in getFieldDefinitions; it starts false on every new
	 * instance.
	 */
	public boolean userInside = false; 
	
	//--------
	//PRIVATE
	//--------
	private int idEtapeRef;	
	private int idSentierRef;
	
	private double latitude;
	private double longitude;
	private double altitude;
	private float precision;
	private String audioFile;
	private boolean showAR; //affichage en réalité augmentée
	
	//--------
	// GETTER / SETTER
	//--------
	@SuppressWarnings("hiding")
	public static String getFieldDefinitions() {
		// Static methods are hidden, not overridden, so each class's list must be asked for by
		// class name. This returns the ContentNode columns followed by eight point columns, with
		// the boolean showAR stored as INTEGER.
		return ContentNode.getFieldDefinitions()
			+ ", idEtapeRef INTEGER"
			+ ", idSentierRef INTEGER"
			+ ", latitude REAL"
			+ ", longitude REAL"
			+ ", altitude REAL"
			+ ", precision REAL"
			+ ", audioFile TEXT"
			+ ", showAR INTEGER"
		;
	}
	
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
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}	
	public double getLatitude() {
		return this.latitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}	
	public double getLongitude() {
		return this.longitude;
	}
	public void setAltitude(double altitude) {
		this.altitude= altitude;
	}	
	public double getAltitude() {
		return this.altitude;
	}	
	
	public void setPrecision(float precision) {
		this.precision = precision;
	}	
	public float getPrecision() {
		return this.precision;
	}

	public void setAudioFile(String audioFile) {
		this.audioFile = audioFile;
	}
	public String getAudioFile() {
		return this.audioFile;
	}
	
	public void setShowAR(boolean showAR) {
		this.showAR = showAR;
	}
	public boolean getShowAR() {
		return showAR;
	}

	public String toString()
	{
		// Example: titre "Gare", id 1000, latitude 47.3 and longitude 5.0 give "Gare (id=1000,
		// lat=47.3, lng=5.0)".
		return titre + " (" + "id=" + id + ", lat=" + latitude + ", lng=" + longitude + ")";	
	}
}
