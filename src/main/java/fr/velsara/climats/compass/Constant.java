/*
 * Holds fixed values as public static final fields: two log tag strings, an int, two floats and a
 * boolean.
 */
package fr.velsara.climats.compass;

public class Constant {


    public static final int MAX_POI_CONFLICTS = 5;
    public static final String TAG_FOR_AUGMENTED_REALITY = "AugmentedReality";
    public static final String TAG_FOR_CAMERA_PREVIEW = "CameraPreview";
    public static final float INERTIE = 0.3f;
    public static final float LIMIT_KM_RENDER = 2000.f;
    public static final boolean TEST_AT_VELSARA = true;
}
