/*
 * Photo or video attached to an observation, made Parcelable so it can be passed between Android
 * components. New instances take ids from a static counter starting at 1. The schema stores id,
 * idObservation, uri and type. The thumbnail bitmap lives only in memory: it is neither a column
 * nor written to the parcel.
 */
package fr.velsara.climats.models.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaObservation implements Parcelable {

    public static String TABLE_NAME="medias_observations";

    /**
     * Counts instances built with the public constructor; the parcel constructor leaves it
     * unchanged.
     */
    private static int count=0;
    /**
     * Values for type; Observation.MEDIA_PHOTO and MEDIA_VIDEO use the same numbers 1 and 2.
     */
    public static int PHOTO = 1;
    public static int VIDEO = 2;

    public static int getCount()
    {
        return count;
    }


    //--------
    // PRIVATE
    //--------
    public int id;
    public int idObservation;

    private int mData;

    public String uri; // Photo (ou vidéo)
    private int type;
    private Bitmap thumb;

    //---------------
    // GETTER/SETTER
    //---------------
    public static String getFieldDefinitions() {
        return "id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", idObservation INTEGER NOT NULL"
                + ", uri TEXT NOT NULL"
                + ", type INTEGER NOT NULL";
    }

    public MediaObservation()
    {
        id = ++count;
    }

    public void setId(int id){
        this.id = id;
    }

    public int getId(){
        return this.id;
    }

    public void setIdObservation(int idObservation){
        this.idObservation = idObservation;
    }

    public int getIdObservation(){
        return this.idObservation;
    }

    public void setUri(String uri){
        this.uri = uri;
    }

    public String getUri(){
        return this.uri;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel out, int flags) {
        // Write order must match the read order in the private constructor: mData, id,
        // idObservation, uri, type. thumb is left out, so a copy rebuilt from the parcel has a
        // null thumb.
        out.writeInt(mData);
        out.writeInt(id);
        out.writeInt(idObservation);
        out.writeString(uri);
        out.writeInt(type);
    }

    /**
     * Android finds this static CREATOR field by name to rebuild instances and arrays from a
     * parcel.
     */
    public static final Parcelable.Creator<MediaObservation> CREATOR
            = new Parcelable.Creator<MediaObservation>() {
        public MediaObservation createFromParcel(android.os.Parcel in) {
            return new MediaObservation(in);
        }

        public MediaObservation[] newArray(int size) {
            return new MediaObservation[size];
        }
    };

    private MediaObservation(android.os.Parcel in) {
        mData = in.readInt();
        id = in.readInt();
        idObservation = in.readInt();
        uri = in.readString();
        type = in.readInt();
    }
}
