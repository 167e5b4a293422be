package fr.velsara.climats.compass;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Smooths accelerometer and magnetometer readings and keeps the device inclination and heading in
 * degrees.
 */
public class Compass {

    private float inclination;
    private float heading;

    public Compass() {
        // Each reading moves the filtered value 5% of the way toward it: filtered 10 and reading
        // 20 give 10.5.
        ALPHA_LOWPASS = 0.05f;
        R_in = new float[9];
        R_out = new float[9];
        // Filtered vectors start at zero, so early readings ramp up: a first gravity of 9.81 is
        // stored as about 0.49.
        gravity = new float[3];
        geomagnetic = new float[3];
        orientation = new float[3];
        inclination = 90.f;
        heading = 180.f;
    }

    private float[] R_in;
    private float[] R_out;
    private float[] gravity;
    private float[] geomagnetic;
    private float[] orientation;
    private float ALPHA_LOWPASS;

    public void setNewPosition(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            gravity = lowPass(event.values.clone(), gravity);
        }
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            geomagnetic = lowPass(event.values.clone(), geomagnetic);
        }
        if (geomagnetic != null && gravity != null)
        {
            // getRotationMatrix returns false when it cannot build a matrix, such as in free fall;
            // R_in and orientation then keep their previous values.
            if (SensorManager.getRotationMatrix(R_in, null, gravity, geomagnetic))
            {
                // Remapping Z onto Y measures heading along the back of a phone held upright.
                SensorManager.remapCoordinateSystem(R_in, SensorManager.AXIS_X,
                        SensorManager.AXIS_Z, R_out); // ZX Vertical
                SensorManager.getOrientation(R_out, orientation);
            }
        }
        // Inclination uses the matrix before remapping.
        setUserInclination(R_in);
        setUserHeading(orientation);
    }

    public void setUserHeading(float[] orientation)
    {
        // ==================== Calcul du Heading ==================================
        // orientation keeps radians: when no new matrix could be built, the same values come
        // again.
        heading = (float)Math.toDegrees(orientation[0]);

        // The azimuth arrives as -180..180 degrees; -30 becomes 330.
        if(heading < 0)
            heading += 360;
    }

    public void setUserInclination(float[] rotationMatrix)
    {
        // Angle between device Z and vertical: 0 when lying flat face up, 90 when upright.
        inclination = (float) Math.toDegrees(
                Math.acos(rotationMatrix[8]));
    }

    public float getUserInclination()
    {
        return (inclination);
    }

    public float getUserHeading()
    {
        return heading;
    }

    //****************************************  FUNCTION  ***********************************************************//

    /**
     * LowPass sensors values
     * @param input new sensor values
     * @param output previously filtered values, updated in place
     * @return new filtered float
     */
    private float[] lowPass( float[] input, float[] output )
    {
        // A null history passes the first reading through unfiltered.
        if ( output != null)
        {
            int len = input.length;
            for ( int i=0; i<len; i++ )
            {
                output[i] += ALPHA_LOWPASS * (input[i] - output[i]);
            }
            return output;
        }
        return input;
    }

}
