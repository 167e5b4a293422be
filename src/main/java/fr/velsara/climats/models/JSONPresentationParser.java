/*
 * Reads a JSON file whose top-level slides array is turned into SlidePresentation objects, each
 * with id, page, titre, html_file and image_sommaire, and passes the list to ModelePresentation in
 * one insert. The constructor does all the work, so creating the parser runs the import.
 */
package fr.velsara.climats.models;

import fr.velsara.climats.models.data.SlidePresentation;
import fr.velsara.climats.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONPresentationParser {

    private ModelePresentation modele;

    private JSONObject jsonBase;

    public JSONPresentationParser(String filePath, ModelePresentation modele) {
        this.modele = modele;
        
        String jsonContent = StringUtils.readFile(filePath);

        try {
            this.jsonBase = new JSONObject(jsonContent);
            this.parse();
        } catch (JSONException ex) {
            // Bad JSON or a missing key in any slide ends here with a printed trace and no slides
            // stored.
            ex.printStackTrace();
        }
    }

    private void parse() throws JSONException {
        JSONArray jsonSlides = jsonBase.getJSONArray("slides");
        int numSlides = jsonSlides.length();
        List<SlidePresentation> slides = new ArrayList<SlidePresentation>(numSlides);
        JSONObject jsonSlide;
        SlidePresentation slide;
        
        for (int i = 0; i < numSlides; i++) {
            jsonSlide = jsonSlides.getJSONObject(i);
            slide = this.parseSlide(jsonSlide);
            slides.add(slide);
        }
        
        // Called only after every slide parsed, so slides are inserted all together or not at all.
        this.modele.insertSlides(slides);
    }
    
    private SlidePresentation parseSlide(JSONObject jsonSlide) throws JSONException {
        SlidePresentation slide = new SlidePresentation();
        slide.setId(jsonSlide.getInt("id"));
        slide.setPage(jsonSlide.getInt("page"));
        slide.setTitre(jsonSlide.getString("titre"));
        slide.setHtml(jsonSlide.getString("html_file"));
        slide.setImageSommaire(jsonSlide.getString("image_sommaire"));
        return slide;
    }
}
