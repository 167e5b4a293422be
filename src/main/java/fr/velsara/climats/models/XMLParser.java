/*
 * Builds Sentier objects from a compiled XML resource with one pull parser, and hands them to the
 * model. The constructor does all the work: it gets the parser from Resources and runs
 * parseSentiers at once, logging any XmlPullParserException or IOException. Child tags are matched
 * by name, ignoring case, first against the shared ContentNode fields and then against the fields
 * of each type. A `points_etapes` child passes the same parser to parsePointsEtapes, which reads
 * up to that element's end tag and stores its step points before the outer loop resumes; the
 * trails are stored together at the end of the document.
 */
package fr.velsara.climats.models;

import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import old.fr.velsara.climats.models.data.AbstractPoint;
import old.fr.velsara.climats.models.data.ContentNode;
import old.fr.velsara.climats.models.data.PointEtape;
import old.fr.velsara.climats.models.data.Sentier;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {

    /**
     * Receives both batches of parsed data: step points per trail, and all trails at the end.
     */
    private _ModelSentiers modelSentiers;
    /**
     * A single cursor shared by every method; each extract method moves it forward with nextText,
     * so they must only be called while it sits on a START_TAG.
     */
    private XmlPullParser parser;

    public XMLParser(Resources res, int rawXmlSentiersId, _ModelSentiers modelSentiers) {
        this.modelSentiers = modelSentiers;

        try {
            // The resource parser starts on START_DOCUMENT, which neither case of the loop
            // handles, so the first iteration just moves forward.
            parser = res.getXml(rawXmlSentiersId);
            parseSentiers();
        }
        catch (XmlPullParserException e) {
            Log.e("XML", e.toString());
            e.printStackTrace();
        }
        catch (IOException e) {
            Log.e("XML", e.toString());
            e.printStackTrace();
        }
    }

    private void parseSentiers() throws XmlPullParserException, IOException {
        Log.i("XML", "parsing...");
        int event = parser.getEventType();
        List<Sentier> sentiers = new ArrayList<>();
        Sentier currentSentier = null;

        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {

                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("sentier")) {
                        Log.i("XML", "new Sentier");
                        currentSentier = new Sentier();
                    }
                    else if (currentSentier != null) {
                        // Tags met before any `sentier` start tag, such as the root element, are
                        // skipped because currentSentier is still null.
                        extractSentierData(currentSentier, name);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase("sentier") && currentSentier != null) {
                        sentiers.add(currentSentier);
                    }
                    break;

            }
            // After extractSentierData the parser sits on the element's END_TAG, left there by
            // nextText or parsePointsEtapes, so next() steps past it rather than over a sibling.
            event = parser.next();
        }
        Log.i("XML", "parseEnd : "+sentiers.toString());
        modelSentiers.insertSentiers(sentiers);
    }

    /**
     * Entered with the parser on the `<points_etapes>` START_TAG; that event matches neither
     * branch while currentPoint is null, so the first pass only moves forward. It returns with the
     * parser still on `</points_etapes>`, leaving the outer loop's next() to step past it.
     */
    private void parsePointsEtapes(Sentier currentSentier) throws XmlPullParserException, IOException {
        // Cette méthode est appelée dans extractSentierData et s'occupe de tous les points étapes
        // à l'intérieur de balises "<points_etapes>" un par un,
        // jusqu'à rencontrer la balise de fin "</points_etapes>".

        Log.i("XML", "parsing...");
        int event = parser.getEventType();
        List<PointEtape> pointsEtape = new ArrayList<>();
        PointEtape currentPoint = null;
        boolean hasNext = true;
        String name;

        while (hasNext) {
            switch (event) {

                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase("point_etape")) {
                        Log.i("XML", "new PointEtape");
                        currentPoint = new PointEtape();
                        // The trail id is read when the point starts, so the trail's `id` tag must
                        // come before `points_etapes` in the XML for this link to carry the right
                        // value.
                        currentPoint.setIdSentierRef(currentSentier.getId());   // liaison avec le parent
                    }
                    else if (currentPoint != null) {
                        extractPointEtapeData(currentPoint, name);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equalsIgnoreCase("point_etape") && currentPoint != null) {
                        pointsEtape.add(currentPoint);
                    }
                    else if (name.equalsIgnoreCase("points_etapes")) {
                        hasNext = false;
                    }
                    break;

            }
            // Skipping next() on the closing tag matters: advancing here would make the outer
            // loop's next() skip the event that follows `</points_etapes>`.
            if (hasNext) {
                event = parser.next();
            }
        }
        // Runs once per trail, so each trail's points are stored before the trail rows, which
        // insertSentiers writes only at the end of the document.
        modelSentiers.insertPointsEtape(pointsEtape);
    }

    /**
     * Unknown tag names are left unread; the parse loop then steps into their content, and text
     * events are ignored there.
     */
    private void extractPointEtapeData(PointEtape currentPoint, String name)
            throws XmlPullParserException, IOException {
        if (!extractContentNodeData(currentPoint, name))
            if (!extractAbstractPointData(currentPoint, name))
                ;
    }

    /**
     * Integer.valueOf and Float.valueOf throw NumberFormatException on empty or malformed text. It
     * is unchecked, so it leaves the constructor without being logged; Boolean.valueOf gives true
     * only for "true" in any case.
     */
    private void extractSentierData(Sentier currentSentier, String name)
            throws XmlPullParserException, IOException {
        // on commence par regarder dans la classe parente (ici ContentNode)
        if (!extractContentNodeData(currentSentier, name))
            if (name.equalsIgnoreCase("nb_etapes"))
                currentSentier.setNbEtapes(Integer.valueOf(parser.nextText()));
            else if (name.equalsIgnoreCase("duree"))
                currentSentier.setDuree(Integer.valueOf(parser.nextText()));
            else if (name.equalsIgnoreCase("distance"))
                currentSentier.setDistance(Float.valueOf(parser.nextText()));
            else if (name.equalsIgnoreCase("temps_estime"))
                currentSentier.setTempsEstime(Integer.valueOf(parser.nextText()));
            else if (name.equalsIgnoreCase("file_size"))
                currentSentier.setFileSize(Integer.valueOf(parser.nextText()));
            else if (name.equalsIgnoreCase("langues_dispo"))
                currentSentier.setLanguesDispoAsString(parser.nextText());
            else if (name.equalsIgnoreCase("has_audio"))
                currentSentier.setHasAudio(Boolean.valueOf(parser.nextText()));
            else if (name.equalsIgnoreCase("start_latitude"))
                currentSentier.setStartLatitude(Float.valueOf(parser.nextText()));
            else if (name.equalsIgnoreCase("start_longitude"))
                currentSentier.setStartLongitude(Float.valueOf(parser.nextText()));
            else if (name.equalsIgnoreCase("polylines"))
                currentSentier.setPolylines(parser.nextText());

            // les points étapes du sentier sont traités dans une méthode dédiée
            else if (name.equalsIgnoreCase("points_etapes"))
                parsePointsEtapes(currentSentier);

    }

    /**
     * For unrecognised names it returns false without moving the parser, so the caller can still
     * read that tag itself.
     */
    private boolean extractContentNodeData(ContentNode node, String name)
            throws XmlPullParserException, IOException {
        // Renvoie vrai si la donnée a été extraite et assignée dans node.

        boolean isExtracted = true;
        if (name.equalsIgnoreCase("id"))
            node.setId(Integer.valueOf(parser.nextText()));
        else if (name.equalsIgnoreCase("titre"))
            node.setTitre(parser.nextText());
        else if (name.equalsIgnoreCase("description"))
            node.setDescription(parser.nextText());
        else if (name.equalsIgnoreCase("html_file"))
            node.setHtmlFile(parser.nextText());
        else
            isExtracted = false;
        return isExtracted;
    }

    private boolean extractAbstractPointData(AbstractPoint point, String name)
            throws XmlPullParserException, IOException {
        // Renvoie vrai si la donnée a été extraite et assignée dans point
        // (show_ar est assigné mais renvoie faux).

        boolean isExtracted = true;
        if (name.equalsIgnoreCase("id_etape_ref"))
            point.setIdEtapeRef(Integer.valueOf(parser.nextText()));
        else if (name.equalsIgnoreCase("id_sentier_ref"))
            point.setIdSentierRef(Integer.valueOf(parser.nextText()));
        else if (name.equalsIgnoreCase("latitude"))
            point.setLatitude(Float.valueOf(parser.nextText()));
        else if (name.equalsIgnoreCase("longitude"))
            point.setLongitude(Float.valueOf(parser.nextText()));
        else if (name.equalsIgnoreCase("altitude"))
            point.setAltitude(Float.valueOf(parser.nextText()));
        else if (name.equalsIgnoreCase("precision"))
            point.setPrecision(Float.valueOf(parser.nextText()));
        else if (name.equalsIgnoreCase("audio_file"))
            point.setAudioFile(parser.nextText());
        else {
            if (name.equalsIgnoreCase("show_ar"))
                point.setShowAR(Boolean.valueOf(parser.nextText()));
            isExtracted = false;
        }
        return isExtracted;
    }

}
