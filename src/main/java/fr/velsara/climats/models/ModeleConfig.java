/*
 * Stores point-type records in the config.db SQLite database and reads them back, either as full
 * TypePoint objects or as maps keyed by the cle column. A caller inserts a list of TypePoint
 * records. It can then fetch whole rows, cle-to-name titles, or cle-to-icon paths, with the icon
 * column picked from the screen density or fixed to the largest set. Every method works through
 * the inherited db, context and values members.
 */
package fr.velsara.climats.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;

import fr.velsara.climats.models.data.TypePoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ModeleConfig
extends AbstractModel
{

  private final static String DB_NAME = "config.db";

  private static final String[] getTables() {
    return new String[] {"types_point"};
  }

  private static final String[] getFieldDefinitions() {
    return new String[] {
        TypePoint.getFieldDefinitions()
    };
  }

  public ModeleConfig (Context context) { this(context, false); }

  public ModeleConfig (Context context, boolean renew) { super(context, renew, DB_NAME); }

  /**
   * Fills the inherited tables and fields with the single types_point table and its definitions
   * before delegating to super.onCreate.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    tables = getTables();
    fields = getFieldDefinitions();
    super.onCreate(db);
  }

  public void insertTypesPoint(List<TypePoint> typesPoint) {
    int num = typesPoint.size();
    for (int i = 0; i < num; i++) {
      TypePoint t = typesPoint.get(i);
      // The values object is a member reused by every insert, so it is cleared on each pass;
      // otherwise keys left from a previous record or caller would be written too.
      values.clear();
      values.put("id", t.getId());
      values.put("name", t.getName());
      values.put("cle", t.getCle());
      values.put("iconLDPI", t.getIconLDPI());
      values.put("iconMDPI", t.getIconMDPI());
      values.put("iconHDPI", t.getIconHDPI());
      values.put("iconXHDPI", t.getIconXHDPI());
      values.put("iconXXHDPI", t.getIconXXHDPI());
      db.insert("types_point", null, values);
    }
  }

  public List<TypePoint> getTypesPoint() {
    // The leading true makes the query DISTINCT, so identical rows come back once, and the null
    // columns argument selects every column.
    Cursor c = db.query(true, "types_point",
        null, null, null, null, null, null, null);
    List<TypePoint> typesPoint = new ArrayList<TypePoint>(c.getCount());
    while (c.moveToNext()) {
      TypePoint t = new TypePoint();
      t.setId(c.getInt(c.getColumnIndex("id")));
      t.setName(c.getString(c.getColumnIndex("name")));
      t.setCle(c.getString(c.getColumnIndex("cle")));
      t.setIconLDPI(c.getString(c.getColumnIndex("iconLDPI")));
      t.setIconMDPI(c.getString(c.getColumnIndex("iconMDPI")));
      t.setIconHDPI(c.getString(c.getColumnIndex("iconHDPI")));
      t.setIconXHDPI(c.getString(c.getColumnIndex("iconXHDPI")));
      t.setIconXXHDPI(c.getString(c.getColumnIndex("iconXXHDPI")));
      typesPoint.add(t);
    }
    c.close();
    return typesPoint;
  }

  public HashMap<String, String> getTypesPointsTitles() {
    String[] columns = { "cle", "name" };
    Cursor c = db.query(true, "types_point",
        columns, null, null, null, null, null, null);
    HashMap<String, String> titles = new HashMap<String, String>(c.getCount());
    // If several rows share a cle, the last row read overwrites the earlier ones in the map; an
    // empty table gives an empty map.
    while (c.moveToNext()) {
      titles.put(c.getString(c.getColumnIndex("cle")),
          c.getString(c.getColumnIndex("name")));
    }
    c.close();
    return titles;
  }

  public HashMap<String, String> getTypesPointMarkers() {
    String iconKey;
    // Picks the icon column matching the device density; for example, densityDpi 160
    // (DENSITY_MEDIUM) selects iconMDPI. Extra-high and every unlisted density, including larger
    // ones, fall back to iconXHDPI.
    switch (context.getResources().getDisplayMetrics().densityDpi) {
      case DisplayMetrics.DENSITY_LOW:
        iconKey = "iconLDPI";
        break;
      case DisplayMetrics.DENSITY_MEDIUM:
        iconKey = "iconMDPI";
        break;
      case DisplayMetrics.DENSITY_HIGH:
        iconKey = "iconHDPI";
        break;
      case DisplayMetrics.DENSITY_XHIGH:
      default:
        iconKey = "iconXHDPI";
    }
    // Only the key and the chosen icon column are fetched, so the lookup below must use the same
    // iconKey.
    String[] columns = { "cle", iconKey };
    Cursor c = db.query(true, "types_point",
        columns, null, null, null, null, null, null);
    HashMap<String, String> markers = new HashMap<String, String>(c.getCount());
    while (c.moveToNext()) {
      markers.put(c.getString(c.getColumnIndex("cle")),
          c.getString(c.getColumnIndex(iconKey)));
    }
    c.close();
    return markers;
  }

  /**
   * Uses the iconXXHDPI column whatever the screen density, giving the largest marker path for
   * each cle.
   */
  public HashMap<String, String> getTypesPointBigMarkers() {
    String[] columns = { "cle", "iconXXHDPI" };
    Cursor c = db.query(true, "types_point",
        columns, null, null, null, null, null, null);
    HashMap<String, String> markers = new HashMap<String, String>(c.getCount());
    while (c.moveToNext()) {
      markers.put(c.getString(c.getColumnIndex("cle")),
          c.getString(c.getColumnIndex("iconXXHDPI")));
    }
    c.close();
    return markers;
  }
}
