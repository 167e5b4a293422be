/*
 * Reads a JSON file and turns each entry of configs.types into a TypePoint carrying an id, name,
 * cle and five icon names by screen density, then hands the whole list to ModeleConfig in one
 * insert. All work happens inside the constructor, so building the parser is the import.
 */
package fr.velsara.climats.models;

import fr.velsara.climats.models.data.TypePoint;
import fr.velsara.climats.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONConfigParser {

    private ModeleConfig modeleConfig;

    private JSONObject jsonBase;

    public JSONConfigParser(String filePath, ModeleConfig modeleConfig) {
        this.modeleConfig = modeleConfig;
        
        String jsonContent = StringUtils.readFile(filePath);

        try {
            this.jsonBase = new JSONObject(jsonContent);
            this.parse();
        } catch (JSONException ex) {
            // A malformed file or any missing key stops parsing here with only a printed trace;
            // since the insert follows the loop, nothing is stored in that case.
            ex.printStackTrace();
        }
    }

    private void parse() throws JSONException {
        JSONObject config = jsonBase.getJSONObject("configs");
        parseTypesMarkers(config);
    }

    private void parseTypesMarkers(JSONObject config) throws JSONException {
        JSONArray jsonTypesPoint = config.getJSONArray("types");
        int num = jsonTypesPoint.length();
        List<TypePoint> typesPoint = new ArrayList<TypePoint>(num);

        for (int i = 0; i < num; i++) {
            JSONObject jsonType = jsonTypesPoint.getJSONObject(i);
            TypePoint type = new TypePoint();
            type.setId(jsonType.getInt("id"));
            type.setName(jsonType.getString("name"));
            type.setCle(jsonType.getString("cle"));
            type.setIconLDPI(jsonType.getString("android_ldpi"));
            type.setIconMDPI(jsonType.getString("android_mdpi"));
            type.setIconHDPI(jsonType.getString("android_hdpi"));
            type.setIconXHDPI(jsonType.getString("android_xhdpi"));
            type.setIconXXHDPI(jsonType.getString("android_xxhdpi"));
            typesPoint.add(type);
        }

        // Reached only once every entry has parsed, so types are stored all together or not at
        // all.
        modeleConfig.insertTypesPoint(typesPoint);
    }
}
