/*
 * Keeps presentation slides in the presentation.db SQLite database. insertSlides replaces the
 * whole slides table, and getListeSlides returns every slide without its HTML. getSlide loads one
 * slide by id and reads its HTML from storage through the file name kept in the html column.
 */
package fr.velsara.climats.models;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.velsara.climats.models.data.SlidePresentation;
import fr.velsara.climats.utils.StorageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ModelePresentation
extends AbstractModel
{

  private static final String DB_NAME = "presentation.db";

  private static final String[] getTables() {
    return new String[] {"slides"};
  }

  private static final String[] getFieldDefinitions() {
    return new String[] {
        SlidePresentation.getFieldDefinitions()
    };
  }

  private final static Pattern iframePattern =
      Pattern.compile("<iframe[^>)]+/>");

  public ModelePresentation (Context context) { this(context, false); }

  public ModelePresentation (Context context, boolean renew) {
    super(context, renew, DB_NAME);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    tables = getTables();
    fields = getFieldDefinitions();
    super.onCreate(db);
  }

  public void insertSlides(List<SlidePresentation> slides) {
    // Deletes every existing slide first, so each call replaces the stored set rather than adding
    // to it.
    db.delete("slides", null, null);
    int numSlides = slides.size();
    for (int i=0; i<numSlides; i++) {
      SlidePresentation s = slides.get(i);
      values.clear();
      values.put("page", s.getPage());
      values.put("titre", s.getTitre());
      values.put("html", s.getHtml());
      values.put("imageSommaire", s.getImageSommaire());
      db.insert("slides", null, values);
    }
  }

  public List<SlidePresentation> getListeSlides() {
    String[] columns = {
      "id",
      "page",
      "titre",
      "imageSommaire"
    };
    Cursor c = db.query(true, "slides", columns,
        null, null, null, null, null, null);
    List<SlidePresentation> slides = new ArrayList<SlidePresentation>(c.getCount());
    while (c.moveToNext()) {
      SlidePresentation s = new SlidePresentation();
      // Reads by position, so these indexes must stay in the same order as the columns array
      // above; html is not fetched here.
      s.setId(c.getInt(0));
      s.setPage(c.getInt(1));
      s.setTitre(c.getString(2));
      s.setImageSommaire(c.getString(3));
      slides.add(s);
    }
    c.close();

    return slides;
  }

  public SlidePresentation getSlide(int id) {
    SlidePresentation s = null;
    // The int id is concatenated into the WHERE clause; for example, id 5 gives the selection
    // id=5.
    String selection = "id" + "=" + id;
    Cursor c = db.query(true, "slides", null,
        selection, null, null, null, null, null);

    // Returns null when no row has this id; otherwise only the first row is used.
    if (c.getCount() != 0) {
      c.moveToFirst();
      // The html column holds a file name; StorageUtils loads the text from that file, so the
      // returned slide carries the HTML content rather than the name.
      String htmlFile = c.getString(c.getColumnIndex("html"));
      String html = StorageUtils.getFileContent(context, htmlFile);
      s = new SlidePresentation();
      s.setId(c.getInt(c.getColumnIndex("id")));
      s.setPage(c.getInt(c.getColumnIndex("page")));
      s.setTitre(c.getString(c.getColumnIndex("titre")));
      s.setHtml(html);
    }
    c.close();
    return s;
  }
}
