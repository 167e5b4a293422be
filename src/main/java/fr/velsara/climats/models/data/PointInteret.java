/*
 * A point of interest: an AbstractPoint tagged NODE_POINT_INTERET, stored in points_interet, with
 * a free-text type.
 */
package fr.velsara.climats.models.data;

public class PointInteret extends AbstractPoint {

    /* ======================================================================== */
    /* =                           CONSTANTES STATIQUES                       = */
    /* ======================================================================== */

    public static final String TABLE_NAME = "points_interet";

    //--------
    //PRIVATE
    //--------
    private String type;

    //--------
    // GETTER / SETTER
    //--------

    public static String getFieldDefinitions() {
        // Adds a single TEXT type column after the AbstractPoint columns; unlike PointDirection's
        // int, type here is a String.
        return AbstractPoint.getFieldDefinitions()
                + ", type TEXT";
    }

    /* ======================================================================== */
    /* =                          CONSTRUCTEUR                                = */
    /* ======================================================================== */
    public PointInteret() {
        super();
        // Set after super(), so the id comes from the shared ContentNode counter and this tag
        // replaces the default 0.
        this.nodeType = ContentNode.NODE_POINT_INTERET;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

}
