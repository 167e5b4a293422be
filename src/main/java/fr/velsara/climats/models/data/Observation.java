/*
 * Field observation: a ContentNode tagged NODE_OBSERVATION with a trail id, float coordinates and
 * altitude. It also holds an in-memory list of MediaObservation items, which has no column in the
 * schema.
 */
package fr.velsara.climats.models.data;

import java.util.List;

public class Observation extends ContentNode {
	
	//--------------------------
	//--------------------------
	//  CONSTANTES STATIQUES
	//--------------------------
	//--------------------------
	public static final String TABLE_NAME="observations";
	public static int MEDIA_PHOTO = 1;
	public static int MEDIA_VIDEO = 2;

	/**
	 * Observation ids start at 10000 and run on this separate counter. super() still advances the
	 * ContentNode counter before setId overwrites the id.
	 */
	private static int count=9999;

    //--------
    // RELATION AVEC LE SENTIER 
    //--------
    private int idSentier;
    private float lat;
    private float lng;
    private float altitude;

    //--------
    // MEDIAS
    //--------
    private List<MediaObservation> medias;

    //--------
    // GETTER / SETTER
    //--------
	public static String getFieldDefinitions() {
		return ContentNode.getFieldDefinitions()
			+ ", idSentier READ"
			+ ", lat REAL"
			+ ", lng REAL"
			+ ", altitude REAL";
    }

    public Observation() {
        super();
        this.nodeType = ContentNode.NODE_OBSERVATION;
        setId(++count);
    }
	public int getIdSentier() {
		return idSentier;
	}
	public void setIdSentier(int idSentier) {
		this.idSentier = idSentier;
	}
	public void setLat(float lat) {
		this.lat = lat;
	}
	public float getLat() {
		return this.lat;
	}
	public void setLng(float lng) {
		this.lng = lng;
	}
	public float getLng() {
		return this.lng;
	}
	public void setAltitude(float altitude) {
		this.altitude = altitude;
	}
	public float getAltitude() {
		return this.altitude;
	}
	/**
	 * Stores the caller's list reference itself; medias is null until this is called.
	 */
	public void setMedias(List<MediaObservation> medias) {
		this.medias = medias;
	}
	public List<MediaObservation> getMedias() {
		return this.medias;
	}
}
