package fr.velsara.climats.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base for the SQLite models. Subclasses fill tables and fields as parallel arrays, with fields[i]
 * holding the column definitions for tables[i], before the database is first created.
 */
public abstract class AbstractModel extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    protected SQLiteDatabase db;
    protected boolean opened = false;
    protected Context context;
    protected ContentValues values = new ContentValues();
    protected String[] tables = null, fields = null;

    public AbstractModel(Context context, String databaseName) {
        super(context, databaseName, null, DB_VERSION);
    }

    /**
     * Constructeur
     *
     * @param context l'activité
     * @param create true si mise à jour de la structure de la base
     * @param databaseName le nom de la base de données
     */
    public AbstractModel(Context context, boolean create, String databaseName) {
        super(context, databaseName, null, DB_VERSION);
        this.context = context;

        // Deleting the file makes the next getWritableDatabase call run onCreate, which rebuilds
        // every table.
        if (create) {
            context.deleteDatabase(databaseName);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String dropTable;
        String createTable;

        /* Création des tables */
        for (int i = 0; i < tables.length; i++) {
            dropTable = "DROP TABLE IF EXISTS " + tables[i] + "; ";
            createTable = "CREATE TABLE " + tables[i] + " (" + fields[i] + "); ";
            db.execSQL(dropTable);
            db.execSQL(createTable);
        }
        // The arrays are cleared after use, so they must be set again before any later onCreate or
        // onUpgrade on this instance.
        tables = null;
        fields = null;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change recreates all tables and discards their data.
        onCreate(db);
    }

    /**
     * Ouverture de la base en mode écriture
     */
    public void openDB() {
        // All writes between openDB and closeDB run in one transaction.
        if (!opened) {
            db = getWritableDatabase();
            db.beginTransaction();
            opened = true;
        }
    }

    /**
     * Fermeture de la base
     */
    public void closeDB() {
        if (opened) {
            // The transaction is always marked successful, so everything written since openDB is
            // committed.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            super.close();
            opened = false;
        }
    }
}
