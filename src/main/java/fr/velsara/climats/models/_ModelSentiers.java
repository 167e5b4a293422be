/*
 * Stores trails and their step points in a local SQLite file, opening a connection around each
 * public operation. Every insert and query calls open() first and close() before returning, so no
 * connection stays open between calls, and the opened flag makes repeated open or close calls
 * harmless. The schema is six tables built from column definitions supplied by the data classes,
 * and an upgrade rebuilds them empty. Writers take the lists built by XMLParser, and readers
 * rebuild Sentier and PointEtape objects, the list queries filling only a few fields.
 */
package fr.velsara.climats.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import old.fr.velsara.climats.models.data.AbstractPoint;
import old.fr.velsara.climats.models.data.EtapeJour;
import old.fr.velsara.climats.models.data.PointDirection;
import old.fr.velsara.climats.models.data.PointEtape;
import old.fr.velsara.climats.models.data.PointInteret;
import old.fr.velsara.climats.models.data.PointService;
import old.fr.velsara.climats.models.data.Sentier;

public class _ModelSentiers extends SQLiteOpenHelper {

    private static final String DB_NAME = "sentiers.db";
    /**
     * Raising this makes the next open run onUpgrade, which drops and recreates every table.
     */
    private static final int DB_VERSION = 1;

    /**
     * Holds a usable handle only while opened is true; close() leaves the stale reference in
     * place.
     */
    private SQLiteDatabase db;
    private boolean opened = false;

    public _ModelSentiers(Context context, boolean deleteDB) {
        super(context, DB_NAME, null, DB_VERSION);
        // The file is removed before any connection exists, so the next open() runs onCreate on a
        // fresh database.
        if (deleteDB) {
            context.deleteDatabase(DB_NAME);
        }
    }
    public _ModelSentiers(Context context) {
        this(context, false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tables and fields are parallel lists: index i pairs a table name with its column
        // definitions, and the loop bound of 6 relies on both holding six entries.
        List<String> tables = new ArrayList<>(6);
        tables.add("sentiers");
        tables.add("EtapeJour");
        tables.add("points_etape");
        tables.add("points_interet");
        tables.add("points_service");
        tables.add("points_direction");

        List<String> fields = new ArrayList<>(6);
        fields.add(Sentier.getFieldDefinitions());
        fields.add(EtapeJour.getFieldDefinitions());
        fields.add(PointEtape.getFieldDefinitions());
        fields.add(PointInteret.getFieldDefinitions());
        fields.add(PointService.getFieldDefinitions());
        fields.add(PointDirection.getFieldDefinitions());

        for (int i=0; i<6; ++i) {
            String table = tables.get(i);
            // Dropping first lets the same code serve onUpgrade, where the tables already exist.
            String dropQuery = "DROP TABLE IF EXISTS "+table+"; ";
            String createQuery = "CREATE TABLE "+table+" ("+fields.get(i)+"); ";
            db.execSQL(dropQuery);
            db.execSQL(createQuery);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    public void open() {
        if ( ! opened) {
            // The first call creates or upgrades the schema through onCreate or onUpgrade.
            this.db = getWritableDatabase();
            opened = true;
        }
    }

    @Override
    public void close() {
        if (opened) {
            this.db.close();
            opened = false;
        }
    }

    public void insertSentiers(List<Sentier> sentiers) {
        open();

        // Keys must match the column names produced by the getFieldDefinitions methods. A failed
        // insert returns -1, which is not checked, and the loop moves on to the next item.
        for (Sentier s : sentiers) {
            ContentValues values = new ContentValues();

            values.put("id", s.getId());
            values.put("titre", s.getTitre());
            values.put("description", s.getDescription());
            values.put("htmlFile", s.getHtmlFile());
            values.put("nbEtapes", s.getNbEtapes());
            values.put("duree", s.getDuree());
            values.put("distance", s.getDistance());
            values.put("tempsEstime", s.getTempsEstime());
            values.put("mapFile", s.getMapFile());
            values.put("fileSize", s.getFileSize());
            values.put("languesDispo", s.getLanguesDispoAsString());
            // Android stores a Boolean as 1 or 0, which is why getSentier reads it back with == 1.
            values.put("hasAudio", s.getHasAudio());
            values.put("startLatitude", s.getStartLatitude());
            values.put("startLongitude", s.getStartLongitude());
            values.put("polylines", s.getPolylines());

            db.insert("sentiers", null, values);
        }
        close();
    }

    public void insertPointsEtape(List<PointEtape> pointsEtape) {
        open();

        for (PointEtape pt : pointsEtape) {
            ContentValues values = new ContentValues();

            values.put("id", pt.getId());
            values.put("titre", pt.getTitre());
            values.put("description", pt.getDescription());
            values.put("htmlFile", pt.getHtmlFile());
            values.put("idEtapeRef", pt.getIdEtapeRef());
            values.put("idSentierRef", pt.getIdSentierRef());
            values.put("latitude", pt.getLatitude());
            values.put("longitude", pt.getLongitude());
            values.put("altitude", pt.getAltitude());
            values.put("precision", pt.getPrecision());
            values.put("audioFile", pt.getAudioFile());
            values.put("showAR", pt.getShowAR());

            db.insert("points_etape", null, values);
        }
        close();
    }

    public List<Sentier> getListeSentiers() {
        open();

        String[] columns = {"id", "titre", "description"};
        // The leading true makes the query DISTINCT over these three columns, and only these three
        // fields are set on each returned Sentier.
        Cursor c = db.query(true, "sentiers", columns,
                null, null, null, null, null, null);

        List<Sentier> sentiers = new ArrayList<>(c.getCount());

        while (c.moveToNext()) {
            Sentier s = new Sentier();
            s.setId(c.getInt(0));
            s.setTitre(c.getString(1));
            s.setDescription(c.getString(2));

            sentiers.add(s);
        }
        c.close();

        close();
        return sentiers;
    }

    public List<AbstractPoint> getListePointsEtape(int idSentier) {
        open();

        String[] columns = {"id", "titre", "description", "latitude", "longitude"};
        // Built from an int, for example idSentier 3 gives "idSentierRef=3", matching the id
        // copied onto each point during parsing.
        String selection = "idSentierRef="+idSentier;
        Cursor c = db.query(true, "points_etape", columns,
                selection, null, null, null, null, null);

        // Sized from the row count; the elements are PointEtape instances, returned under their
        // AbstractPoint type.
        List<AbstractPoint> points = new ArrayList<>(c.getCount());

        while (c.moveToNext()) {
            PointEtape pt = new PointEtape();
            pt.setId(c.getInt(0));
            pt.setTitre(c.getString(1));
            pt.setDescription(c.getString(2));
            pt.setLatitude(c.getFloat(3));
            pt.setLongitude(c.getFloat(4));

            points.add(pt);
        }
        c.close();

        close();
        return points;
    }

    public Sentier getSentier(int id) {
        // ATTENTION : ne charge pas les listes d'étapes à l'intérieur du sentier.

        Sentier s = null;
        open();

        String selection = "id="+id;
        // Passing null for the columns returns every column. If several rows share the id, only
        // the first is read.
        Cursor c = db.query(true, "sentiers", null,
                selection, null, null, null, null, null);

        if (c.getCount() != 0) {    // ça serait bizarre sinon. Mais on ne sait jamais !
            c.moveToFirst();
            s = new Sentier();
            s.setId(c.getInt(0));

            s.setId(c.getInt(c.getColumnIndex("id")));
            s.setTitre(c.getString(c.getColumnIndex("titre")));
            s.setDescription(c.getString(c.getColumnIndex("description")));
            s.setHtmlFile(c.getString(c.getColumnIndex("htmlFile")));
            s.setNbEtapes(c.getInt(c.getColumnIndex("nbEtapes")));
            s.setDuree(c.getInt(c.getColumnIndex("duree")));
            s.setDistance(c.getFloat(c.getColumnIndex("distance")));
            s.setTempsEstime(c.getInt(c.getColumnIndex("tempsEstime")));
            s.setMapFile(c.getString(c.getColumnIndex("mapFile")));
            s.setFileSize(c.getInt(c.getColumnIndex("fileSize")));
            // The comma-joined string is split back into an array, for example "fr,en" gives
            // {"fr", "en"}.
            s.setLanguesDispo(c.getString(c.getColumnIndex("languesDispo")).split(","));
            s.setHasAudio(c.getInt(c.getColumnIndex("hasAudio")) == 1);
            s.setStartLatitude(c.getFloat(c.getColumnIndex("startLatitude")));
            s.setStartLongitude(c.getFloat(c.getColumnIndex("startLongitude")));
            s.setPolylines(c.getString(c.getColumnIndex("polylines")));
        }
        c.close();
        close();
        // Returns null when no row has this id.
        return s;
    }

}
