/*
 * Day stage of a trail: a ContentNode tagged NODE_ETAPE that adds the owning trail id, an order
 * number, an integer duration, a float distance and two image strings. Its columns are the
 * ContentNode ones followed by six more. These are listed in an order different from the field
 * order, which does not matter because the columns are named.
 */
package fr.velsara.climats.models.data;

public class EtapeJour extends ContentNode {

    /* ======================================================================== */
    /* =                           CONSTANTES STATIQUES                       = */
    /* ======================================================================== */

    public static final String TABLE_NAME = "EtapeJour";

    //--------
    // RELATION AVEC LE SENTIER 
    //--------
    private int idSentier;
    private float distance;
    private int duree;
    private int numero;
    private String imageAccroche;
    private String imageMap;

    //--------
    // GETTER / SETTER
    //--------
    public static String getFieldDefinitions() {
        // Returns the ContentNode columns plus six; duree is INTEGER and distance REAL, matching
        // the int and float fields.
        return ContentNode.getFieldDefinitions()
                + ", idSentier INTEGER"
                + ", numero INTEGER"
                + ", duree INTEGER"
                + ", distance REAL"
                + ", imageAccroche TEXT"
                + ", imageMap TEXT";
    }

    /* ======================================================================== */
    /* =                               CONSTRUCTEUR                           = */
    /* ======================================================================== */
    public EtapeJour() {
        super();
        // Runs after super(), which has already assigned the id from the shared counter and left
        // nodeType at 0.
        this.nodeType = ContentNode.NODE_ETAPE;
    }

    public int getIdSentier() {
        return idSentier;
    }

    /**
     * Holds the id of the Sentier this stage belongs to; nothing here checks that such a trail
     * exists.
     */
    public void setIdSentier(int idSentier) {
        this.idSentier = idSentier;
    }

    public int getNumero() {
        return numero;
    }

    public void setNumero(int numero) {
        this.numero = numero;
    }

    public int getDuree() {
        return duree;
    }

    public void setDuree(int duree) {
        this.duree = duree;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public String getImageAccroche() {
        return this.imageAccroche;
    }

    public void setImageAccroche(String imageAccroche) {
        this.imageAccroche = imageAccroche;
    }

    public String getImageMap() {
        return this.imageMap;
    }

    public void setImageMap(String carte) {
        this.imageMap = carte;
    }

}
