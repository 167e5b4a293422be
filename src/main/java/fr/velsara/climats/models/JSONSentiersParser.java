/*
 * Reads a JSON file of trails and flattens it into a trail list plus separate lists of stage,
 * interest, service, climat and direction points and images, each point tagged with its trail id.
 * The constructor runs parse, which walks every trail, fills the shared lists through the per-kind
 * methods, and only afterwards hands each list to ModeleSentiers. Any JSONException is caught in
 * the constructor, so a bad file leaves the database without any of these inserts.
 */
package fr.velsara.climats.models;

import fr.velsara.climats.models.data.AbstractPoint;
import fr.velsara.climats.models.data.Media;
import fr.velsara.climats.models.data.PointClimat;
import fr.velsara.climats.models.data.PointDirection;
import fr.velsara.climats.models.data.PointEtape;
import fr.velsara.climats.models.data.PointInteret;
import fr.velsara.climats.models.data.PointService;
import fr.velsara.climats.models.data.Sentier;
import fr.velsara.climats.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONSentiersParser {

    /**
     * These lists gather results across all trails, so one parser instance must run parse only
     * once, as its constructor does.
     */
    List<Media> medias = new ArrayList<Media>();
    List<PointEtape> pointsEtape = new ArrayList<PointEtape>();
    List<PointInteret> pointsInteret = new ArrayList<PointInteret>();
    List<PointService> pointsService = new ArrayList<PointService>();
    List<PointClimat> pointsClimat = new ArrayList<PointClimat>();
    List<PointDirection> pointsDirection = new ArrayList<PointDirection>();

    private ModeleSentiers modelSentiers;

    private JSONObject jsonBase;

    public JSONSentiersParser(String filePath, ModeleSentiers modelSentiers) {
        this.modelSentiers = modelSentiers;

        String jsonContent = StringUtils.readFile(filePath);

        try {
            this.jsonBase = new JSONObject(jsonContent);
            this.parse();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void parse() throws JSONException {
        JSONArray jsonSentiers = jsonBase.getJSONArray("sentiers");
        int numSentiers = jsonSentiers.length();
        List<Sentier> sentiers = new ArrayList<Sentier>(numSentiers);
        JSONObject jsonSentier;
        Sentier sentier;

        for (int i = 0; i < numSentiers; i++) {
            jsonSentier = jsonSentiers.getJSONObject(i);
            sentier = this.parseSentier(jsonSentier);
            parsePointsEtape(jsonSentier, sentier.getId());
            parsePointsInteret(jsonSentier, sentier.getId());
            parsePointsService(jsonSentier, sentier.getId());
            parsePointsClimat(jsonSentier, sentier.getId());
            parsePointsDirection(jsonSentier, sentier.getId());
            sentiers.add(sentier);
        }

        // Trails go in first, then each point kind, and the images of trails and points last.
        this.modelSentiers.insertSentiers(sentiers);
        this.modelSentiers.insertPointsEtape(pointsEtape);
        this.modelSentiers.insertPointsInteret(pointsInteret);
        this.modelSentiers.insertPointsService(pointsService);
        this.modelSentiers.insertPointsClimat(pointsClimat);
        this.modelSentiers.insertPointsDirection(pointsDirection);
        this.modelSentiers.insertMedias(medias);
    }

    private Sentier parseSentier(JSONObject jsonSentier) throws JSONException {
        Sentier sentier = new Sentier();
        sentier.setId(jsonSentier.getInt("id"));
        sentier.setTitre(jsonSentier.getString("titre"));
        sentier.setDescription(jsonSentier.getString("description"));
        sentier.setHtmlFile("");
        // True only when the value reads exactly "1"; "0", "true" or anything else gives false,
        // and the same test is used for has_audio and show_ar.
        sentier.setEnabled(jsonSentier.getString("enable").equals("1"));
        sentier.setNbEtapes(jsonSentier.getInt("nb_etapes"));
        sentier.setDuree(jsonSentier.getString("duree"));
        sentier.setDistance(jsonSentier.getInt("distance"));
        sentier.setFileSize(jsonSentier.getInt("file_size_download"));
        sentier.setHasAudio(jsonSentier.getString("has_audio").equals("1"));
        sentier.setLanguesDispoAsString(jsonSentier.getString("lang_available"));
        sentier.setMapFile(jsonSentier.getString("link_map"));
        sentier.setMbTiles(jsonSentier.getString("mb_tiles_associate"));
        sentier.setMbTilesClimats(jsonSentier.getString("mb_tiles_climats"));
        sentier.setMinZoom(jsonSentier.getInt("min_zoom"));
        sentier.setMaxZoom(jsonSentier.getInt("max_zoom"));
        sentier.setDefaultZoom(jsonSentier.getInt("zoom"));
        sentier.setBoundNorth(jsonSentier.getDouble("bound_n"));
        sentier.setBoundSouth(jsonSentier.getDouble("bound_s"));
        sentier.setBoundWest(jsonSentier.getDouble("bound_o"));
        sentier.setBoundEast(jsonSentier.getDouble("bound_e"));
        sentier.setStartLatitude(jsonSentier.getDouble("lat_center"));
        sentier.setStartLongitude(jsonSentier.getDouble("lng_center"));
        // polylines is optional; without it the setter is not called.
        if (jsonSentier.has("polylines")) sentier.setPolylines(jsonSentier.getString("polylines"));
        // A trail's own images are stored under the trail id.
        parseNodeMedias(jsonSentier, sentier.getId());
        return sentier;
    }

    private void parsePointsEtape(JSONObject jsonSentier, int idSentier) throws JSONException {
        // Every point array is optional: a trail lacking one simply contributes no points of that
        // kind, while a present array whose entries miss a required key throws.
        if (!jsonSentier.has("etapes_jour")) {
            return;
        }
        JSONArray jsonEtapes = jsonSentier.getJSONArray("etapes_jour");
        int numEtapes = jsonEtapes.length();

        JSONObject jsonEtape;
        PointEtape etape;

        for (int i = 0; i < numEtapes; i++) {
            jsonEtape = jsonEtapes.getJSONObject(i);
            etape = new PointEtape();
            parseAbstractPoint(idSentier, etape, jsonEtape);
            etape.setThumb(jsonEtape.getString("thumb"));
            // Stage numbers are 1-based positions in the array, so the JSON order fixes the
            // numbering: the third entry becomes stage 3.
            etape.setNumero(i + 1);
            etape.setDistanceFromNext(jsonEtape.getInt("distance_next"));
            etape.setAccroche(jsonEtape.getString("accroche"));
            pointsEtape.add(etape);
        }
    }

    private void parsePointsService(JSONObject jsonSentier, int idSentier) throws JSONException {
        if (!jsonSentier.has("points_services")) {
            return;
        }
        JSONArray jsonPoints = jsonSentier.getJSONArray("points_services");
        int numPoints = jsonPoints.length();
        JSONObject jsonPoint;
        PointService point;

        for (int i = 0; i < numPoints; i++) {
            jsonPoint = jsonPoints.getJSONObject(i);
            point = new PointService();
            parseAbstractPoint(idSentier, point, jsonPoint);
            point.setType(jsonPoint.getString("type"));
            pointsService.add(point);
        }
    }

    private void parsePointsInteret(JSONObject jsonSentier, int idSentier) throws JSONException {
        if (!jsonSentier.has("points_interet")) {
            return;
        }
        JSONArray jsonPoints = jsonSentier.getJSONArray("points_interet");
        int numPoints = jsonPoints.length();
        JSONObject jsonPoint;
        PointInteret point;

        for (int i = 0; i < numPoints; i++) {
            jsonPoint = jsonPoints.getJSONObject(i);
            point = new PointInteret();
            parseAbstractPoint(idSentier, point, jsonPoint);
            point.setType(jsonPoint.getString("type"));
            pointsInteret.add(point);
        }
    }

    private void parsePointsClimat(JSONObject jsonSentier, int idSentier) throws JSONException {
        if (!jsonSentier.has("points_climats")) {
            return;
        }
        JSONArray jsonPoints = jsonSentier.getJSONArray("points_climats");
        int numPoints = jsonPoints.length();
        JSONObject jsonPoint;
        PointClimat point;

        for (int i = 0; i < numPoints; i++) {
            jsonPoint = jsonPoints.getJSONObject(i);
            point = new PointClimat();
            parseAbstractPoint(idSentier, point, jsonPoint);
            pointsClimat.add(point);
        }
    }

    private void parsePointsDirection(JSONObject jsonSentier, int idSentier) throws JSONException {
        if (!jsonSentier.has("points_directions")) {
            return;
        }
        JSONArray jsonPoints = jsonSentier.getJSONArray("points_directions");
        int numPoints = jsonPoints.length();
        JSONObject jsonPoint;
        PointDirection point;

        for (int i = 0; i < numPoints; i++) {
            jsonPoint = jsonPoints.getJSONObject(i);
            point = new PointDirection();
            parseAbstractPoint(idSentier, point, jsonPoint);
            pointsDirection.add(point);
        }
    }

    private void parseAbstractPoint(int idSentier, AbstractPoint point, JSONObject jsonPoint)
            throws JSONException {
        point.setIdSentierRef(idSentier);
        point.setId(jsonPoint.getInt("id"));
        point.setTitre(jsonPoint.getString("titre"));
        point.setDescription(jsonPoint.getString("description"));
        // html_file and audio_file are optional; when absent their setters are skipped and the
        // point keeps its default.
        if (jsonPoint.has("html_file")) {
            point.setHtmlFile(jsonPoint.getString("html_file"));
        }
        point.setLatitude(jsonPoint.getDouble("lat"));
        point.setLongitude(jsonPoint.getDouble("lng"));
        point.setAltitude(jsonPoint.getDouble("altitude"));
        // Stored as a float; ProximityHandler compares it with the distance in metres to decide
        // when the user is inside the point.
        point.setPrecision((float) jsonPoint.getDouble("precision"));
        point.setShowAR(jsonPoint.getString("show_ar").equals("1"));
        if (jsonPoint.has("audio_file")) {
            point.setAudioFile(jsonPoint.getString("audio_file"));
        }
        // A point's images are stored under the point id; nothing in Media records whether nodeId
        // belongs to a trail or a point, so the two id sets share one space.
        this.parseNodeMedias(jsonPoint, point.getId());
    }

    private void parseNodeMedias(JSONObject jsonNode, int nodeId) throws JSONException {
        // Every image entry must have url, legende and credit; each is stored as type IMAGE.
        if (!jsonNode.has("images")) {
            return;
        }
        JSONArray jsonMedias = jsonNode.getJSONArray("images");
        int numImages = jsonMedias.length();
        JSONObject jsonMedia;
        Media media;

        for (int i = 0; i < numImages; i++) {
            jsonMedia = jsonMedias.getJSONObject(i);
            media = new Media();
            media.setNodeId(nodeId);
            media.setType(Media.IMAGE);
            media.setFilename(jsonMedia.getString("url"));
            media.setLegende(jsonMedia.getString("legende"));
            media.setCredit(jsonMedia.getString("credit"));
            this.medias.add(media);
        }
    }
}
