/*
 * Stores hiking trails, their day stages, five kinds of map points and their media in a local
 * SQLite database, and rebuilds model objects from it. Each insert method fills the inherited
 * values buffer for one object at a time and inserts it into a fixed table. The five point kinds
 * share their common columns through setAbstractPointValues on the way in and
 * extractAbstractPointData on the way out. Read methods build a selection string from an integer
 * id, walk the cursor and close it before returning. searchNode looks up one id across the tables
 * in getTables order and picks the builder from the row's nodeType. Deletion removes a trail's
 * tile file from the app's files directory and edits the comma-separated sentiersDownloaded
 * preference.
 */
package fr.velsara.climats.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.velsara.climats.models.data.AbstractPoint;
import fr.velsara.climats.models.data.ContentNode;
import fr.velsara.climats.models.data.EtapeJour;
import fr.velsara.climats.models.data.Media;
import fr.velsara.climats.models.data.PointClimat;
import fr.velsara.climats.models.data.PointDirection;
import fr.velsara.climats.models.data.PointEtape;
import fr.velsara.climats.models.data.PointInteret;
import fr.velsara.climats.models.data.PointService;
import fr.velsara.climats.models.data.Sentier;
import fr.velsara.climats.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Modèles gérant le stockage des sentiers dans une base de données SQLite
 */
public class ModeleSentiers extends AbstractModel {
	/**
	 * Nom de la base de donnée
	 */
	private static final String DB_NAME = "sentiers.db";

	/**
	 * Table names in lookup order; entry i pairs with entry i of getFieldDefinitions, and
	 * searchNode scans them front to back, so an id found in "sentiers" wins over the same id in a
	 * later table.
	 */
	private static final String[] getTables() {
		return new String[] { "sentiers", "EtapeJour", "points_etape", "points_interet",
				"points_service", "points_direction", "point_climat", Media.TABLE_NAME };
	}

	/**
	 * Column definitions per table, in the same order as getTables; adding a table means adding an
	 * entry at the same position in both arrays, or every later pair is shifted.
	 */
	private static final String[] getFieldDefinitions() {
		return new String[] { Sentier.getFieldDefinitions(), EtapeJour.getFieldDefinitions(),
				PointEtape.getFieldDefinitions(), PointInteret.getFieldDefinitions(),
				PointService.getFieldDefinitions(), PointDirection.getFieldDefinitions(),
				PointClimat.getFieldDefinitions(), Media.getFieldDefinitions() };
	}

	/**
	 * Uses renew = false.
	 */
	public ModeleSentiers(Context _context) {
		this(_context, false);
	}

	/**
	 * The renew flag and the fixed file name sentiers.db go straight to AbstractModel.
	 */
	public ModeleSentiers(Context _context, boolean renew) {
		super(_context, renew, DB_NAME);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The two parallel arrays are stored in the inherited fields before delegating, so they
		// are in place when super.onCreate runs.
		tables = getTables();
		fields = getFieldDefinitions();
		super.onCreate(db);
	}

	/**
	 * Insertion d'une liste de sentiers dans la BDD
	 * 
	 * @param sentiers
	 */
	public void insertSentiers(List<Sentier> sentiers) {
		// Each trail becomes one row in "sentiers". SQLiteDatabase.insert reports a rejected row
		// by returning -1 rather than throwing; that result is not read here, so the loop goes on
		// with the next trail. ensuredMaxAltitude is not part of this row and is set later through
		// setSentierEnsuredMaxAltitude.
		int numSentiers = sentiers.size();
		for (int i = 0; i < numSentiers; i++) {
			Sentier s = sentiers.get(i);
			// On enlève les anciennes valeurs
			values.clear();
			// On ajoute les nouvelles
			values.put("id", s.getId());
			values.put("nodeType", s.getNodeType());
			values.put("titre", s.getTitre());
			values.put("description", s.getDescription());
			values.put("htmlFile", s.getHtmlFile());
			// SQLite stores a Boolean value as 1 or 0, which extractSentier turns back into a flag
			// with "== 1".
			values.put("enabled", s.isEnabled());
			values.put("nbEtapes", s.getNbEtapes());
			values.put("duree", s.getDuree());
			values.put("distance", s.getDistance());
			values.put("mapFile", s.getMapFile());
			values.put("mbTiles", s.getMbTiles());
			values.put("mbTilesClimats", s.getMbTilesClimats());
			values.put("fileSize", s.getFileSize());
			// Languages are flattened into one comma-separated string; extractSentier splits it
			// back on ",".
			values.put("languesDispo", s.getLanguesDispoAsString());
			values.put("hasAudio", s.getHasAudio());
			values.put("startLatitude", s.getStartLatitude());
			values.put("startLongitude", s.getStartLongitude());
			values.put("polylines", s.getPolylines());
			values.put("minZoom", s.getMinZoom());
			values.put("maxZoom", s.getMaxZoom());
			values.put("defaultZoom", s.getDefaultZoom());
			values.put("boundNorth", s.getBoundNorth());
			values.put("boundSouth", s.getBoundSouth());
			values.put("boundWest", s.getBoundWest());
			values.put("boundEast", s.getBoundEast());
			// On l'insère
			db.insert("sentiers", null, values);
		}
	}

	/**
	 * nodeId holds the id of the content node a media belongs to; getNodeMedias selects on that
	 * column.
	 */
	public void insertMedias(List<Media> medias) {
		int numMedias = medias.size();
		for (int i = 0; i < numMedias; i++) {
			Media m = medias.get(i);
			// On enlève les anciennes valeurs
			values.clear();
			// On ajoute les nouvelles
			values.put("id", m.getId());
			values.put("nodeId", m.getNodeId());
			values.put("type", m.getType());
			values.put("filename", m.getFilename());
			values.put("legende", m.getLegende());
			values.put("credit", m.getCredit());
			// On l'insère
			db.insert(Media.TABLE_NAME, null, values);
		}
	}

	/**
	 * Insertion d'une liste d'étapes de jour dans la BDD
	 * 
	 * @param etapes
	 */
	public void insertEtapesJour(List<EtapeJour> etapes) {
		int numEtapes = etapes.size();
		for (int i = 0; i < numEtapes; i++) {
			EtapeJour e = etapes.get(i);
			// On enlève les anciennes valeurs
			values.clear();
			// On ajoute les nouvelles
			values.put("id", e.getId());
			values.put("nodeType", e.getNodeType());
			values.put("titre", e.getTitre());
			values.put("description", e.getDescription());
			values.put("htmlFile", e.getHtmlFile());
			// idSentier links the stage to its trail, and getEtapesJourSentier filters on it.
			values.put("idSentier", e.getIdSentier());
			values.put("numero", e.getNumero());
			values.put("duree", e.getDuree());
			values.put("distance", e.getDistance());

			values.put("imageAccroche", e.getImageAccroche());
			values.put("imageMap", e.getImageMap());
			// On l'insère
			db.insert("EtapeJour", null, values);
		}
	}

	/**
	 * Insertion d'une liste de points d'étape dans la BDD
	 * 
	 * @param pointsEtape
	 */
	public void insertPointsEtape(List<PointEtape> pointsEtape) {
		// Shared point columns come from setAbstractPointValues, then the four stage-specific ones
		// are added; numero is the column getPointsEtape sorts by.
		int numPointsEtapes = pointsEtape.size();
		for (int i = 0; i < numPointsEtapes; i++) {
			PointEtape pt = pointsEtape.get(i);
			// On enlève les anciennes valeurs
			values.clear();
			// On ajoute les nouvelles
			setAbstractPointValues(pt);
			values.put("accroche", pt.getAccroche());
			values.put("thumb", pt.getThumb());
			values.put("numero", pt.getNumero());
			values.put("distanceFromNext", pt.getDistanceFromNext());

			// On l'insère
			db.insert("points_etape", null, values);
		}
	}

	/**
	 * Same pattern as the other point inserts, with one extra type column, into points_interet.
	 */
	public void insertPointsInteret(List<PointInteret> pointsInteret) {
		int numPointsInteret = pointsInteret.size();
		for (int i = 0; i < numPointsInteret; i++) {
			PointInteret pt = pointsInteret.get(i);
			// On enlève les anciennes valeurs
			values.clear();
			// On ajoute les nouvelles
			setAbstractPointValues(pt);
			values.put("type", pt.getType());
			// on l'insère
			db.insert("points_interet", null, values);
		}
	}

	/**
	 * Same shape as insertPointsInteret, written to points_service.
	 */
	public void insertPointsService(List<PointService> pointsService) {
		int numPointsService = pointsService.size();
		for (int i = 0; i < numPointsService; i++) {
			PointService pt = pointsService.get(i);
			// On enlève les anciennes valeurs
			values.clear();
			// On ajoute les nouvelles
			setAbstractPointValues(pt);
			values.put("type", pt.getType());
			// On l'insère
			db.insert("points_service", null, values);
		}
	}

	/**
	 * Climate points carry only the shared point columns; the table name is the singular
	 * "point_climat", as listed in getTables.
	 */
	public void insertPointsClimat(List<PointClimat> pointsClimat) {
		int numPointsClimat = pointsClimat.size();
		for (int i = 0; i < numPointsClimat; i++) {
			PointClimat pt = pointsClimat.get(i);
			// On enlève les anciennes valeurs
			values.clear();
			// On ajoute les nouvelles
			setAbstractPointValues(pt);
			// On l'insère
			db.insert("point_climat", null, values);
		}
	}

	/**
	 * Only the shared point columns, written to points_direction.
	 */
	public void insertPointsDirection(List<PointDirection> pointsDirection) {
		int numPointsDirection = pointsDirection.size();
		for (int i = 0; i < numPointsDirection; i++) {
			PointDirection pt = pointsDirection.get(i);
			// On enlève les anciennes valeurs
			values.clear();
			// On ajoute les nouvelles
			setAbstractPointValues(pt);
			// On l'insère
			db.insert("points_direction", null, values);
		}
	}

	/**
	 * Writes the columns shared by all five point tables. It adds to values without clearing it,
	 * so callers clear first and put their own columns after. idEtapeRef and idSentierRef are the
	 * keys the getPoints* queries filter on.
	 */
	private void setAbstractPointValues(AbstractPoint pt) {
		values.put("id", pt.getId());
		values.put("nodeType", pt.getNodeType());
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
	}

	/**
	 * Obtention de la liste complète des sentiers stockés
	 * 
	 * @return liste de tous les sentiers
	 */
	public List<Sentier> getListeSentiers() {
		// Only three columns are read, so each returned trail has just id, titre and description
		// set; code needing the other fields, such as mbTiles, goes through getSentier.
		String columns[] = { "id", "titre", "description" };
		// distinct is true with no selection or ordering, so every row comes back in query order,
		// with rows identical in these three columns merged.
		Cursor c = db.query(true, "sentiers", columns, null, null, null, null, null, null);
		// getCount sizes the list up front; an empty table gives an empty list.
		List<Sentier> sentiers = new ArrayList<Sentier>(c.getCount());

		while (c.moveToNext()) {
			Sentier s = new Sentier();
			s.setId(c.getInt(0));
			s.setTitre(c.getString(1));
			s.setDescription(c.getString(2));
			sentiers.add(s);
		}
		c.close();

		return sentiers;
	}

	/**
	 * Obtient les informations complètes du sentier renseigné
	 * 
	 * @param sentierId
	 * @return sentier ou null si non trouvé
	 */
	public Sentier getSentier(int sentierId) {
		Sentier s = null;
		// The int id is concatenated into the WHERE clause, e.g. 12 gives "id=12".
		String selection = "id=" + sentierId;
		Cursor c = db.query(true, "sentiers", null, selection, null, null, null, null, null);
		// Only the first matching row is built; with no match the method returns null.
		if (c.getCount() != 0) {
			c.moveToFirst();
			s = extractSentier(c);
		}
		c.close();
		return s;
	}

	/**
	 * Retourne la liste des médias associés au noeud de contenu
	 * 
	 * @param nodeId
	 */
	public List<Media> getNodeMedias(int nodeId) {
		// All columns are selected, so fields are looked up by name; nodeId is taken from the
		// argument, which the selection makes equal to the column.
		String selection = "nodeId=" + nodeId;
		Cursor c = db.query(true, Media.TABLE_NAME, null, selection, null, null, null, null, null);
		List<Media> medias = new ArrayList<Media>();
		while (c.moveToNext()) {
			Media m = new Media();
			m.setNodeId(nodeId);
			m.setId(c.getInt(c.getColumnIndex("id")));
			m.setType(c.getInt(c.getColumnIndex("type")));
			m.setFilename(c.getString(c.getColumnIndex("filename")));
			m.setLegende(c.getString(c.getColumnIndex("legende")));
			m.setCredit(c.getString(c.getColumnIndex("credit")));
			medias.add(m);
		}
		c.close();
		return medias;
	}

	/**
	 * Renvoie la liste des étapes du jour de la randonnée d'id idSentier
	 * 
	 * @param idSentier
	 */
	public List<EtapeJour> getEtapesJourSentier(int idSentier) {
		// Stages come back in cursor order, as no ORDER BY is given.
		String selection = "idSentier=" + idSentier;
		Cursor c = db.query(true, "EtapeJour", null, selection, null, null, null, null, null);
		List<EtapeJour> etapes = new ArrayList<EtapeJour>();
		while (c.moveToNext()) {
			EtapeJour e = extractEtapeJour(c);
			// extractEtapeJour does not read idSentier, so it is filled from the argument, which
			// the selection makes equal to the column.
			e.setIdSentier(idSentier);
			etapes.add(e);
		}
		c.close();

		return etapes;
	}

	/**
	 * Concatenates every point kind of one trail: stage points of all stages (passing -1) in
	 * numero order first, then interest, service, climate and direction points, each in query
	 * order.
	 */
	public List<AbstractPoint> getAllPointsOfInterest(int idSentier) {
		List<AbstractPoint> pointsOfInterest = new ArrayList<AbstractPoint>();
		pointsOfInterest.addAll(getPointsEtape(idSentier, -1));
		pointsOfInterest.addAll(getPointsInteret(idSentier));
		pointsOfInterest.addAll(getPointsService(idSentier));
		pointsOfInterest.addAll(getPointsClimat(idSentier));
		pointsOfInterest.addAll(getPointsDirection(idSentier));
		return pointsOfInterest;
	}

	/**
	 * Renvoie la liste des points d'étapes de la randonnée d'id idSentier passés
	 * en paramètre si idEtapeJour n'est pas spécifié (-1), les points de toutes les
	 * étapes de la randonnée seront renvoyés
	 * 
	 * @param idSentier
	 * @param idEtapeJour
	 */
	public List<PointEtape> getPointsEtape(int idSentier, int idEtapeJour) {
		// Example: idSentier 4 and idEtapeJour 2 give "idSentierRef=4 AND idEtapeRef=2" sorted by
		// numero; with -1 only the trail filter remains.
		String selection = "idSentierRef=" + idSentier;
		if (idEtapeJour != -1)
			selection += " AND idEtapeRef=" + idEtapeJour;
		String orderBy = "numero ASC";
		Cursor c = db.query(true, "points_etape", null, selection, null, null, null, orderBy, null);
		List<PointEtape> points = new ArrayList<PointEtape>(c.getCount());
		while (c.moveToNext()) {
			PointEtape pt = extractPointEtape(c);
			points.add(pt);
		}
		c.close();

		return points;
	}

	/**
	 * Renvoie la liste des points d'intérêt de la randonnée d'id idSentier
	 * 
	 * @param idSentier
	 */
	public List<PointInteret> getPointsInteret(int idSentier) {
		// Filters on the trail only; rows come in query order without sorting.
		String selection = "idSentierRef=" + idSentier;
		Cursor c = db.query(true, "points_interet", null, selection, null, null, null, null, null);
		List<PointInteret> points = new ArrayList<PointInteret>(c.getCount());
		while (c.moveToNext()) {
			PointInteret pt = extractPointInteret(c);
			points.add(pt);
		}
		c.close();

		return points;
	}

	/**
	 * Renvoie la liste des points de service de la randonnée d'id idSentier
	 * 
	 * @param idSentier
	 */
	public List<PointService> getPointsService(int idSentier) {
		String selection = "idSentierRef=" + idSentier;
		Cursor c = db.query(true, "points_service", null, selection, null, null, null, null, null);
		List<PointService> points = new ArrayList<PointService>(c.getCount());
		while (c.moveToNext()) {
			PointService pt = extractPointService(c);
			points.add(pt);
		}
		c.close();

		return points;
	}

	public List<PointClimat> getPointsClimat(int idSentier) {
		// Same trail filter as the other point reads, on the singular table name point_climat.
		String selection = "idSentierRef=" + idSentier;
		Cursor c = db.query(true, "point_climat", null, selection, null, null, null, null, null);
		List<PointClimat> points = new ArrayList<PointClimat>(c.getCount());
		while (c.moveToNext()) {
			PointClimat pt = extractPointClimat(c);
			points.add(pt);
		}
		c.close();

		return points;
	}

	public List<PointDirection> getPointsDirection(int idSentier) {
		String selection = "idSentierRef=" + idSentier;
		Cursor c = db.query(true, "points_direction", null, selection, null, null, null, null, null);
		List<PointDirection> points = new ArrayList<PointDirection>(c.getCount());
		while (c.moveToNext()) {
			PointDirection pt = extractPointDirection(c);
			points.add(pt);
		}
		c.close();

		return points;
	}

	/**
	 * Renvoie un point d'étape en fonction de son id
	 * 
	 * @param idEtape
	 * @return point d'étape ou null si non trouvé
	 */
	public PointEtape getPointEtape(int idEtape) {
		PointEtape pt = null;
		String selection = "id=" + idEtape;
		// Looks up by the point's own id, unlike getPointsEtape which filters on the trail and
		// stage keys.
		Cursor c = db.query(true, "points_etape", null, selection, null, null, null, null, null);
		if (c.getCount() != 0) {
			c.moveToFirst();
			pt = extractPointEtape(c);
		}
		c.close();
		return pt;
	}

	/**
	 * S'occupe de construire un objet sentier à partir de l'ensemble courant
	 * 
	 * @param c
	 */
	private Sentier extractSentier(Cursor c) {
		// Expects the cursor on a row carrying every trail column, as with the null projection
		// used by getSentier and searchNode; the three-column cursor of getListeSentiers is never
		// passed here.
		Sentier s = new Sentier();
		s.setId(c.getInt(c.getColumnIndex("id")));
		s.setTitre(c.getString(c.getColumnIndex("titre")));
		s.setDescription(c.getString(c.getColumnIndex("description")));
		s.setHtmlFile(c.getString(c.getColumnIndex("htmlFile")));
		// Flags come back as integers; only 1 means true, any other value gives false.
		s.setEnabled(c.getInt(c.getColumnIndex("enabled")) == 1);
		s.setNbEtapes(c.getInt(c.getColumnIndex("nbEtapes")));
		s.setDuree(c.getString(c.getColumnIndex("duree")));
		s.setDistance(c.getFloat(c.getColumnIndex("distance")));
		s.setMapFile(c.getString(c.getColumnIndex("mapFile")));
		s.setMbTiles(c.getString(c.getColumnIndex("mbTiles")));
		s.setMbTilesClimats(c.getString(c.getColumnIndex("mbTilesClimats")));
		s.setFileSize(c.getInt(c.getColumnIndex("fileSize")));
		// Reverses the comma join done in insertSentiers, e.g. "fr,en" becomes {"fr", "en"}.
		s.setLanguesDispo(c.getString(c.getColumnIndex("languesDispo")).split(","));
		s.setHasAudio(c.getInt(c.getColumnIndex("hasAudio")) == 1);
		s.setStartLatitude(c.getDouble(c.getColumnIndex("startLatitude")));
		s.setStartLongitude(c.getDouble(c.getColumnIndex("startLongitude")));
		s.setPolylines(c.getString(c.getColumnIndex("polylines")));
		s.setMinZoom(c.getInt(c.getColumnIndex("minZoom")));
		s.setMaxZoom(c.getInt(c.getColumnIndex("maxZoom")));
		s.setDefaultZoom(c.getInt(c.getColumnIndex("defaultZoom")));
		s.setBoundNorth(c.getDouble(c.getColumnIndex("boundNorth")));
		s.setBoundSouth(c.getDouble(c.getColumnIndex("boundSouth")));
		s.setBoundWest(c.getDouble(c.getColumnIndex("boundWest")));
		s.setBoundEast(c.getDouble(c.getColumnIndex("boundEast")));
		// insertSentiers never writes this column; it holds what setSentierEnsuredMaxAltitude
		// stored.
		s.setEnsuredMaxAltitude(c.getInt(c.getColumnIndex("ensuredMaxAltitude")));
		return s;
	}

	/**
	 * S'occupe de construire un objet étapeJour à partir de l'ensemble courant
	 * 
	 * @param c
	 */
	private EtapeJour extractEtapeJour(Cursor c) {
		// nodeType and idSentier are not read here; getEtapesJourSentier sets idSentier on the
		// result afterwards.
		EtapeJour e = new EtapeJour();
		e.setId(c.getInt(c.getColumnIndex("id")));
		e.setTitre(c.getString(c.getColumnIndex("titre")));
		e.setDescription(c.getString(c.getColumnIndex("description")));
		e.setHtmlFile(c.getString(c.getColumnIndex("htmlFile")));
		e.setNumero(c.getInt(c.getColumnIndex("numero")));
		// duree is read as an int for stages, while extractSentier reads a trail's duree as a
		// string.
		e.setDuree(c.getInt(c.getColumnIndex("duree")));
		e.setDistance(c.getFloat(c.getColumnIndex("distance")));
		e.setImageAccroche(c.getString(c.getColumnIndex("imageAccroche")));
		e.setImageMap(c.getString(c.getColumnIndex("imageMap")));
		return e;
	}

	/**
	 * S'occupe de construire un objet pointEtape à partir de l'ensemble courant
	 * 
	 * @param c
	 */
	private PointEtape extractPointEtape(Cursor c) {
		// Shared point fields first, then the four stage-specific columns that insertPointsEtape
		// writes.
		PointEtape pt = new PointEtape();
		extractAbstractPointData(c, pt);
		pt.setAccroche(c.getString(c.getColumnIndex("accroche")));
		pt.setThumb(c.getString(c.getColumnIndex("thumb")));
		pt.setNumero(c.getInt(c.getColumnIndex("numero")));
		pt.setDistanceFromNext(c.getInt(c.getColumnIndex("distanceFromNext")));
		return pt;
	}

	private PointInteret extractPointInteret(Cursor c) {
		PointInteret pt = new PointInteret();
		extractAbstractPointData(c, pt);
		pt.setType(c.getString(c.getColumnIndex("type")));
		return pt;
	}

	private PointService extractPointService(Cursor c) {
		PointService pt = new PointService();
		extractAbstractPointData(c, pt);
		pt.setType(c.getString(c.getColumnIndex("type")));
		return pt;
	}

	private PointClimat extractPointClimat(Cursor c) {
		PointClimat pt = new PointClimat();
		extractAbstractPointData(c, pt);
		return pt;
	}

	private PointDirection extractPointDirection(Cursor c) {
		PointDirection pt = new PointDirection();
		extractAbstractPointData(c, pt);
		return pt;
	}

	/**
	 * Reads back the shared columns written by setAbstractPointValues except nodeType, idEtapeRef
	 * and idSentierRef, which are not read into the point here.
	 */
	private void extractAbstractPointData(Cursor c, AbstractPoint pt) {
		pt.setId(c.getInt(c.getColumnIndex("id")));
		pt.setTitre(c.getString(c.getColumnIndex("titre")));
		pt.setDescription(c.getString(c.getColumnIndex("description")));
		pt.setHtmlFile(c.getString(c.getColumnIndex("htmlFile")));
		pt.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
		pt.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
		pt.setAltitude(c.getDouble(c.getColumnIndex("altitude")));
		pt.setPrecision(c.getFloat(c.getColumnIndex("precision")));
		pt.setAudioFile(c.getString(c.getColumnIndex("audioFile")));
		pt.setShowAR(c.getInt(c.getColumnIndex("showAR")) == 1);
	}

	/**
	 * Changes just one column of every row with this id, e.g. idSentier 5 gives the clause "id=5";
	 * when no row matches, nothing changes. values is cleared first because it is the same buffer
	 * the insert methods fill.
	 */
	public void setSentierEnsuredMaxAltitude(int idSentier, int maxAltitude) {
		values.clear();
		values.put("ensuredMaxAltitude", maxAltitude);
		String where = "id=" + idSentier;
		db.update("sentiers", values, where, null);
	}

	/**
	 * Tries each table in getTables order with a limit of one row. The first table holding the id
	 * decides the result, and the loop stops there even when nodeType matches no case, which
	 * leaves node null; if no table has the id, null is returned too.
	 */
	public ContentNode searchNode(int id) {
		String selection = "id=" + id;
		ContentNode node = null;
		String[] tables = getTables();
		for (int i = 0; i < tables.length; i++) {
			Cursor c = db.query(true, tables[i], null, selection, null, null, null, null, "1");
			if (c.getCount() == 0) {
				c.close();
				continue;
			}
			c.moveToFirst();
			// The row's nodeType, not the table it came from, picks the builder, so it has to
			// agree with that table's columns for the extract method to find them.
			int nodeType = c.getInt(c.getColumnIndex("nodeType"));
			// Le type de noeud détermine le type d'objet construit
			switch (nodeType) {
			case ContentNode.NODE_SENTIER:
				node = extractSentier(c);
				break;
			case ContentNode.NODE_ETAPE:
				node = extractEtapeJour(c);
				break;
			case ContentNode.NODE_POINT_ETAPE:
				node = extractPointEtape(c);
				break;
			case ContentNode.NODE_POINT_INTERET:
				node = extractPointInteret(c);
				break;
			case ContentNode.NODE_POINT_SERVICE:
				node = extractPointService(c);
				break;
			case ContentNode.NODE_POINT_DIRECTION:
				node = extractPointDirection(c);
				break;
			case ContentNode.NODE_CLIMAT:
				node = extractPointClimat(c);
				break;
			}
			c.close();

			break;
		}
		return node;
	}

	/**
	 * Removes the tile file of each stored trail, then resets the downloaded-list preference to an
	 * empty string; commit writes it synchronously before the method returns.
	 */
	public void deleteAllSentiers() {
		// getListeSentiers loads only id, titre and description: the full trail names its mbtiles.
		List<Sentier> sentiers = getListeSentiers();
		for (Sentier s : sentiers) {
			deleteMBTiles(getSentier(s.getId()));
		}

		SharedPreferences mPrefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("sentiersDownloaded", "");
		editor.commit();
	}

	/**
	 * The sentier argument supplies the tile file name, while idSentier is the entry dropped from
	 * the preference list.
	 */
	public void deleteSentier(int idSentier, Sentier sentier) {
		deleteMBTiles(sentier);
		SharedPreferences mPrefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
		// Every entry equal to idSentier is left out, e.g. "3,7,9" without 7 becomes "3,9"; a list
		// without it stays as it is.
		String[] sentiersDownloaded = mPrefs.getString("sentiersDownloaded", "").split(",");
		// newTab has room for every entry; j counts the kept ones and copyOf trims to j before
		// joining. An empty preference splits into one empty entry, which is kept, so "" stays "".
		String[] newTab = new String[sentiersDownloaded.length];
		int j = 0;
		for (int i = 0; i < sentiersDownloaded.length; i++) {
			if (!sentiersDownloaded[i].equals("" + idSentier)) {
				newTab[j++] = sentiersDownloaded[i];
			}
		}
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("sentiersDownloaded", StringUtils.join(Arrays.copyOf(newTab, j), ","));
		// apply queues the write asynchronously, unlike the synchronous commit in
		// deleteAllSentiers.
		editor.apply();
	}

	private void deleteMBTiles(Sentier sentier) {
		// The tile file sits directly in the app's private files directory under the name stored
		// in mbTiles; File.delete returns false when nothing is removed, and that result is not
		// checked.
		File f = new File(context.getFilesDir() + File.separator + sentier.getMbTiles());
		f.delete();
	}
}
