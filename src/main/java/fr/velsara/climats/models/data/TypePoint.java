/*
 * A point type record that stands apart from ContentNode. It holds an id, a name, a cle string and
 * five icon strings named after density buckets from LDPI to XXHDPI, all stored in types_point. It
 * has no id counter, so id stays 0 until setId.
 */
package fr.velsara.climats.models.data;

public class TypePoint {
    
    public static final String TABLE_NAME = "types_point";

    private int id;
    private String name;
    private String cle;
    private String iconLDPI;
    private String iconMDPI;
    private String iconHDPI;
    private String iconXHDPI;
    private String iconXXHDPI;
    
    public static String getFieldDefinitions() {
        // Its own full column list, not built on ContentNode's. Every column but id is a TEXT
        // column with no NOT NULL constraint.
        return "id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", name TEXT"
                + ", cle TEXT"
            + ", iconLDPI TEXT"
            + ", iconMDPI TEXT"
            + ", iconHDPI TEXT"
            + ", iconXHDPI TEXT"
            + ", iconXXHDPI TEXT"
            ;
    }
    
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    
    public String getCle() {
        return cle;
    }
    public void setCle(String cle) {
        this.cle = cle;
    }
    /**
     * Each density has its own getter and setter pair; nothing in this class chooses among them.
     */
    public String getIconLDPI() {
        return iconLDPI;
    }
    public void setIconLDPI(String iconLDPI) {
        this.iconLDPI = iconLDPI;
    }
    public String getIconMDPI() {
        return iconMDPI;
    }
    public void setIconMDPI(String iconMDPI) {
        this.iconMDPI = iconMDPI;
    }
    public String getIconHDPI() {
        return iconHDPI;
    }
    public void setIconHDPI(String iconHDPI) {
        this.iconHDPI = iconHDPI;
    }
    public String getIconXHDPI() {
        return iconXHDPI;
    }
    public void setIconXHDPI(String iconXHDPI) {
        this.iconXHDPI = iconXHDPI;
    }
    public String getIconXXHDPI() {
        return iconXXHDPI;
    }
    public void setIconXXHDPI(String iconXXHDPI) {
        this.iconXXHDPI = iconXXHDPI;
    }
}
