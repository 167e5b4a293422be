/*
 * Draws an augmented-reality compass overlay on a transparent surface above the camera view. It
 * shows a heading ruler with 10° ticks and labels near the bottom, and POI flags placed by bearing
 * and elevation angle. getScreenValuesDraw turns the view size and the activity's camera view
 * angles into pixels-per-degree spacing and pre-renders the ruler frame and 36 label bitmaps; it
 * runs once the view is laid out and on each surface create or change. updateValuesPOI filters and
 * lays out POIs, stacking their labels to limit overlap, and renders each shown POI into its own
 * bitmap. onDraw, requested by CompassThread every 40 ms, eases the heading and inclination toward
 * the phone's readings and draws the ruler and the visible POIs, relying on the bitmaps built
 * earlier.
 */
package fr.velsara.climats.compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import fr.velsara.climats.CompassActivity;
import fr.velsara.climats.R;
import fr.velsara.climats.params.CustomApplication;
import fr.velsara.climats.utils.DeviceUtils;
import fr.velsara.climats.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Locale;

public class CompassView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Background loop that keeps the overlay redrawing; constructing it starts it, and stopThread
     * ends it.
     */
    public class CompassThread extends Thread {
        /**
         * Volatile, so a stopThread call from another thread is seen by the loop in run.
         */
        public volatile boolean running = true;

        public CompassThread(Context context, Handler handler) {
            // Construction alone starts the thread, so callers must not call start or startThread
            // again: Thread.start throws IllegalThreadStateException on a second call.
            startThread();
            this.setPriority(Thread.MAX_PRIORITY);
        }

        /**
         * Requests a redraw about 25 times a second, and postInvalidate may be called off the UI
         * thread. Clearing running ends the loop after the current sleep, even before it starts.
         */
        public void run() {
            while (running) {
                postInvalidate();
                try {
                    Thread.sleep(40);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }

        public void startThread() {
            start();
        }

        public void stopThread() {
            running = false;
        }

    }

    /**
     * Supplies the phone position, camera parameters and window rotation; it is set by casting the
     * constructor's context.
     */
    private CompassActivity activity;
    private String TAG = "AugmentedReality";
    /**
     * POIs drawn by onDraw and hit-tested by onTouchEvent. updateValuesPOI replaces the whole
     * list, and lower indexes both reserve label space first and are painted on top.
     */
    private ArrayList<PoiAR> listePois = new ArrayList<PoiAR>();
    private ArrayList<PoiAR> tempListePois = new ArrayList<PoiAR>();
    private Paint paintBitmap = new Paint();
    private Paint paintWhite = new Paint();
    private Paint paintTransparent = new Paint();
    private Paint paintMask_CLEAR = new Paint();
    private Paint paintGreen = new Paint();
    private Paint paintMask_SRCOUT = new Paint();
    private Context context;
    private Locale locale;
    private SurfaceHolder surfaceHolder;
    private double xPosPOI;
    private int touched_x, touched_y, actionID;
    /**
     * Recomputes all size-dependent fields used by onDraw and updateValuesPOI and rebuilds the
     * ruler and label bitmaps from the current view size and camera angles.
     */
    protected void getScreenValuesDraw() {

        // These defaults of 50 and 80 degrees stay in place when the activity has no camera
        // parameters.
        CAMERA_FOCALE = 50;
        CAMERA_FOCALE_RAXIS = 80;
        rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();

        if (activity.getCameraParams() != null) {
            // CAMERA_FOCALE becomes the angle spanning the view's width and CAMERA_FOCALE_RAXIS
            // the one spanning its height. At rotations 0 and 180 the camera's vertical angle is
            // used for the width; at 90 and 270 its horizontal angle is.
            switch (rotation) {
                case Surface.ROTATION_0:
                    CAMERA_FOCALE = (float) activity.getCameraParams()
                            .getVerticalViewAngle();
                    CAMERA_FOCALE_RAXIS = (float) activity.getCameraParams()
                            .getHorizontalViewAngle();
                    break;
                case Surface.ROTATION_90:
                    CAMERA_FOCALE = (float) activity.getCameraParams()
                            .getHorizontalViewAngle();
                    CAMERA_FOCALE_RAXIS = (float) activity.getCameraParams()
                            .getVerticalViewAngle();
                    break;
                case Surface.ROTATION_180:
                    CAMERA_FOCALE = (float) activity.getCameraParams()
                            .getVerticalViewAngle();
                    CAMERA_FOCALE_RAXIS = (float) activity.getCameraParams()
                            .getHorizontalViewAngle();
                    break;
                case Surface.ROTATION_270:
                    CAMERA_FOCALE = (float) activity.getCameraParams()
                            .getHorizontalViewAngle();
                    CAMERA_FOCALE_RAXIS = (float) activity.getCameraParams()
                            .getVerticalViewAngle();
                    break;
            }
        }

        wS = this.getWidth();
        hS = this.getHeight();

        wSDiv2 = wS / 2;
        hSDiv2 = hS / 2;
        ratio = wS / 20;

        // Once both sides are non-zero, ratio becomes ten times the shorter side over the longer,
        // truncated. For 1080 by 1920 that is 0.5625 × 10, so 5, which makes ratioMul7 35.
        if (wS != 0 && hS != 0) {
            if (wS < hS) {
                ratio = (int) Math.abs(((float) wS / (float) hS) * 10);
            } else {
                ratio = (int) Math.abs(((float) hS / (float) wS) * 10);
            }
        }

        ratioMul7 = ratio * 7;

        // Pixels per degree across the width and height; for example, a 1080 px width over a 54°
        // angle gives 20 px per degree.
        UI_ECARTEMENT_DEGREE_VERTICAL = wS / CAMERA_FOCALE;
        UI_ECARTEMENT_DEGREE_HORIZONTAL = hS / CAMERA_FOCALE_RAXIS;
        // Ruler tick counting starts half the width's angle before the rounded heading, for
        // example −25 for 50°.
        resetCountLine = (int) -(CAMERA_FOCALE / 2.0);

        wFlagBar = 7;
        wFlagBarDiv2 = (float) (wFlagBar / 2.0);

        margesText = ratioMul7;
        margesTextDiv2 = (float) (margesText / 2.0);

        normalTextSize = DeviceUtils.convertDpsToPixels(context, 12);

        paintWhite.setColor(Color.WHITE);
        paintWhite.setTypeface(Typeface.SERIF);
        paintWhite.setTextSize(normalTextSize);

        paintTransparent.setColor(Color.TRANSPARENT);
        paintTransparent.setTextSize(normalTextSize);

        paintGreen.setColor(context.getResources().getColor(
                R.color.vert_clair_climats));
        paintGreen.setTextSize(normalTextSize);

        paintMask_CLEAR.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
        paintMask_SRCOUT.setXfermode(new PorterDuffXfermode(Mode.SRC_OUT));
        paintBitmap.setAntiAlias(false);
        paintBitmap.setFilterBitmap(false);

        hFrame = ratioMul7;
        // The ruler baseline sits 10 dp above the bottom edge.
        yRuller = hS - DeviceUtils.convertDpsToPixels(getContext(), 10);

        margesPct = 0.01f;
        leftBmpRuler = wS * margesPct;
        topBmpRuler = yRuller - hFrame;

        largeurBatonScreen = DeviceUtils.convertDpsToPixels(getContext(), 1);

        // The baton widths cancel, leaving 98% of the width between the 1% side margins: 1080
        // gives 1058.4, truncated to 1058 px.
        widthBmpRuler = (int) ((wS * (1 - margesPct)) - largeurBatonScreen
                - (wS * margesPct) + largeurBatonScreen);
        heightBmpRuler = hFrame + largeurBatonScreen;

        // The left strip covers 0 to 1% of the width and the right strip 99% to the full width;
        // onDraw clears both strips.
        leftMaskL = 0;
        leftMaskR = (int) (wS - (wS * margesPct));
        rightMaskL = (int) (wS * margesPct);
        rightMaskR = wS;

        // The ruler frame has white bars on its left, right and bottom edges and is open at the
        // top. Its bottom bar starts at yRuller once it is drawn at topBmpRuler.
        rulerBitmap = Bitmap.createBitmap(widthBmpRuler, heightBmpRuler,
                Bitmap.Config.ARGB_4444);
        tempCanvas = new Canvas(rulerBitmap);
        tempCanvas.save();
        tempCanvas.drawRect(0, 0, largeurBatonScreen, rulerBitmap.getHeight(),
                paintWhite);
        tempCanvas.drawRect(
                rulerBitmap.getWidth() - largeurBatonScreen,
                0,
                rulerBitmap.getWidth(), rulerBitmap.getHeight(), paintWhite);

        tempCanvas.drawRect(0, rulerBitmap.getHeight() - largeurBatonScreen,
                rulerBitmap.getWidth(), rulerBitmap.getHeight(), paintWhite);

        tempCanvas.restore();
        tempCanvas = null;

        // Each bitmap labels one 10° step: index x shows x × 10 degrees, so index 4 reads "40°".
        // Indexes 0, 9, 18 and 27 show the cardinal words instead.
        for (int x = 0; x < 36; x++) {
            rulerLabelArray[x] = Bitmap.createBitmap(150, 60,
                    Bitmap.Config.ARGB_4444);
            tempCanvas = new Canvas(rulerLabelArray[x]);
            tempCanvas.save();
            directionRmqAff = "";
            switch (x) {
                case 0:
                    directionRmqAff = "NORD";
                    break;
                case 9:
                    directionRmqAff = "EST";
                    break;
                case 18:
                    directionRmqAff = "SUD";
                    break;
                case 27:
                    directionRmqAff = "OUEST";
                    break;
            }

            // The text is centred horizontally with its baseline 5 px above the bitmap's bottom.
            if (!"".equals(directionRmqAff)) {
                centerText = (float) (paintWhite.measureText(directionRmqAff) / 2.0);
                tempCanvas.drawText(directionRmqAff,
                        (rulerLabelArray[x].getWidth() / 2) - centerText,
                        rulerLabelArray[x].getHeight() - 5, paintWhite);
            } else {
                directionAff = "" + (x * 10) + "°";
                centerText = (float) (paintWhite.measureText(directionAff) / 2.0);
                tempCanvas.drawText(directionAff,
                        (rulerLabelArray[x].getWidth() / 2) - centerText,
                        rulerLabelArray[x].getHeight() - 5, paintWhite);
            }

            tempCanvas.restore();
            tempCanvas = null;

        }

    }

    private int resetCountLine;

    private int rotation = 0;

    private Canvas tempCanvas;

    private Path pathTriangleRegle = new Path();
    private float xWidth, xDraw;
    private float xTriangle1, xTriangle2, xTriangle3;
    private float yTriangle12, yTriangle3;
    private int _indexRulerLabelArray;

    /**
     * Must be given a CompassActivity as its context, because the cast below fails otherwise.
     */
    public CompassView(Context context) {
        super(context);
        this.context = context;
        this.activity = (CompassActivity) context;
        this.locale = CustomApplication.getLocale(getContext());

        // Geometry is computed once the view has a size, as well as on the surface callbacks.
        ViewUtils.setupViewReadyListener(this, new ViewUtils.ViewReadyListener() {

            public void viewReady(View view, int width, int height) {
                getScreenValuesDraw();
            }
        });

        paintWhite.setFlags(Paint.ANTI_ALIAS_FLAG);

        setFocusable(true);
        // The surface is placed on top of the Z order with a transparent pixel format, so the
        // overlay sits above the views beneath while letting them show through.
        // setWillNotDraw(false) makes the SurfaceView call onDraw.
        setZOrderOnTop(true);
        setWillNotDraw(false);

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        rougeClimats = getResources().getColor(R.color.rouge_climats);
        grisFonce = getResources().getColor(R.color.gris_fonce_climats);
    }

    private float azimut;
    private float inclination;
    private float altitude;
    private double difAngleAxisX;
    /**
     * wS and hS start at 1 and are replaced by the view's size in getScreenValuesDraw.
     */
    private int wS = 1, hS = 1, ratio, ratioMul7, countLine;
    private float CAMERA_FOCALE, CAMERA_FOCALE_RAXIS, UI_ECARTEMENT_DEGREE_HORIZONTAL,
            UI_ECARTEMENT_DEGREE_VERTICAL, azimutDiference, wSDiv2, hSDiv2;

    private float wRectDiv2;

    private int hFrame;
    private float yRuller, azimutRound;
    private float margesPct, leftBmpRuler, topBmpRuler;
    private int largeurBatonScreen;
    private int widthBmpRuler, heightBmpRuler;
    private int leftMaskL, rightMaskL, leftMaskR, rightMaskR;
    private Bitmap[] rulerLabelArray = new Bitmap[36];
    private String directionAff, directionRmqAff;
    private float centerText;
    private Bitmap rulerBitmap;
    private int filter;

    /**
     * The fraction of the remaining gap to the sensor reading covered each frame. Moving from 0
     * toward 10, inclination goes to 3, then 5.1, then 6.57.
     */
    private float INERTIE = 0.3f;

    private RectF tempRectF;
    private float yLine1, xLine1, yLine2, xLine2;
    private int wRect, hRect;
    private float wFlagBar, wFlagBarDiv2;
    private float xrect, yrect;
    private float margesText, margesTextDiv2;
    private double _difAngleAxisY;

    private int xPOI, yPOI;
    private float adaptBoxSize1, adaptBoxSize2;
    private PoiAR currentPOI;
    private int normalTextSize;
    private int rougeClimats, grisFonce;
    private int marginCollisionCheck;
    private boolean hFlagBarOK;
    private int boucleConflict;
    private Canvas tempCanvas2;
    private float ptBmp_h;
    private float ptBmp_w;
    private float ptBmp_wDiv2;
    /**
     * Upper bound on distanceToMe for the POIs kept by updateValuesPOI, in the same unit as
     * distanceToMe.
     */
    private float LIMIT_KM_RENDER = 2000;

    @Override
    public void onDraw(Canvas canvas) {
        final PhonePosition phonePosition = activity.getPhonePosition();

        float difAzimut = azimut - phonePosition.getHeading();

        // When azimut and heading are more than 200° apart, azimut shifts by 360 so easing takes
        // the short way past north. Azimut 350 and heading 10 give −10; easing gives −4, and the
        // wrap below makes it 356.
        if (difAzimut > 200) {
            azimut -= 360;
        } else if (difAzimut < -200) {
            azimut += 360;
        }
        azimut -= (azimut - phonePosition.getHeading()) * INERTIE;
        inclination -= (inclination - phonePosition.getInclination())
                * INERTIE;
        altitude -= (altitude - phonePosition.getAltitude()) * INERTIE;

        if (azimut < 0) {
            azimut += 360;
        }
        // Splitting the heading lets the ticks scroll smoothly: 12.4 gives 12 and 0.4, which
        // shifts every tick left by 0.4 of a degree's spacing.
        azimutRound = Math.round(azimut);
        azimutDiference = azimut - azimutRound;
        countLine = resetCountLine;

        // Clears to full transparency so that only this frame's ruler and POIs are shown.
        canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
        // paintWhite is reset here because updateValuesPOI leaves it grey and at a label text
        // size.
        paintWhite.setColor(Color.WHITE);
        paintWhite.setTextSize(normalTextSize);

        canvas.drawBitmap(rulerBitmap, leftBmpRuler, topBmpRuler, paintBitmap);
        pathTriangleRegle.reset();
        xDraw = -(azimutDiference * UI_ECARTEMENT_DEGREE_VERTICAL);
        // Steps one degree per pass across the width, and filter is the degree at xDraw; for
        // example, azimutRound 12 with countLine −24 gives −12, folded to 348. Ticks appear only
        // at multiples of 10, 15 dp wide at multiples of 90 and 5 dp otherwise.
        while (xDraw <= wS) {
            countLine++;
            xDraw += UI_ECARTEMENT_DEGREE_VERTICAL;
            filter = (int) (azimutRound + countLine);
            filter = (filter < 0) ? filter + 360 : filter;
            boolean isCardinal;
            if (filter % 10 == 0) {
                isCardinal = ((filter % 90 == 0));
                if (isCardinal) {
                    xWidth = DeviceUtils.convertDpsToPixels(getContext(), 15);
                } else {
                    xWidth = DeviceUtils.convertDpsToPixels(getContext(), 5);
                }

                xTriangle1 = xDraw - xWidth / 2;
                xTriangle2 = xDraw + xWidth / 2;
                xTriangle3 = xDraw;
                yTriangle12 = yRuller;
                yTriangle3 = yTriangle12 - xWidth;

                pathTriangleRegle.moveTo(xTriangle1, yTriangle12);
                pathTriangleRegle.lineTo(xTriangle2, yTriangle12);
                pathTriangleRegle.lineTo(xTriangle3, yTriangle3);
                pathTriangleRegle.lineTo(xTriangle1, yTriangle12);


                // filter can reach 360 or more near north: 370 gives index 37, which folds to 1,
                // the "10°" label.
                _indexRulerLabelArray = filter / 10;

                if (_indexRulerLabelArray > 35) {
                    _indexRulerLabelArray -= 36;
                } else if (_indexRulerLabelArray < 0) {
                    _indexRulerLabelArray += 36;
                }
                // The label is centred on the tick, with its bottom 5 px above the triangle's tip.
                canvas.drawBitmap(
                        rulerLabelArray[_indexRulerLabelArray],
                        xDraw
                                - (rulerLabelArray[_indexRulerLabelArray]
                                .getWidth() / 2),
                        yTriangle3
                                - (5 + rulerLabelArray[_indexRulerLabelArray]
                                .getHeight()), paintBitmap);
            }

        }

        // All tick triangles are gathered in one path and filled in a single call.
        canvas.drawPath(pathTriangleRegle, paintWhite);
        // Mode.CLEAR wipes the 1% strips on both sides, trimming ticks and labels that run past
        // the ruler frame. POIs are drawn after this step and are not trimmed.
        canvas.drawRect(leftMaskL, 0, rightMaskL, hS, paintMask_CLEAR);
        canvas.drawRect(leftMaskR, 0, rightMaskR, hS, paintMask_CLEAR);
        int numPOI = listePois.size() - 1;
        // Iterates from last to first, so lower-index POIs, which reserved label space first in
        // updateValuesPOI, are painted on top.
        for (int j = numPOI; j >= 0; j--) {
            currentPOI = listePois.get(j);

            if (!currentPOI.show) {
                continue;
            }

            if (isInView(currentPOI)) {
                difAngleAxisX = azimut - currentPOI.bearing;

                // Wraps a difference across north into a small offset, e.g. azimut 355 and
                // bearing 5 give 350, then -10; azimut 0 and bearing 354.8 give -354.8, then 5.2.
                if (difAngleAxisX > 300.00) {
                    xPosPOI = difAngleAxisX - 360.00;
                } else if (difAngleAxisX < -300.00) {
                    xPosPOI = difAngleAxisX + 360.00;
                } else {
                    xPosPOI = difAngleAxisX;
                }

                // A positive offset (heading past the bearing) moves the POI left of centre. At 20
                // px per degree on a 1080 px width, an offset of 10 gives 540 − 200 = 340, before
                // half the bitmap width is subtracted.
                xPOI = (int) Math.round((wSDiv2 - (xPosPOI * UI_ECARTEMENT_DEGREE_VERTICAL)))
                        - (currentPOI.finalBitmap.getWidth() / 2);
                _difAngleAxisY = (inclination - currentPOI.angleToCheckHoriz);
                // Subtracting the bitmap height puts the bitmap's bottom, the foot of its flag
                // bar, at the projected point.
                yPOI = (int) (hSDiv2 + (_difAngleAxisY * UI_ECARTEMENT_DEGREE_HORIZONTAL))
                        - currentPOI.finalBitmap.getHeight();

                currentPOI.realPosScreen.set(xPOI, yPOI);
                // Alpha fades away from the centre: 255 at the centre and 85 at an edge. The 200
                // px offset above gives 255 − 200/540 × 170 ≈ 192.04, truncated to 192.
                paintBitmap.setAlpha((int) (255.0 - Math.abs((xPosPOI * UI_ECARTEMENT_DEGREE_VERTICAL))
                        / (wSDiv2) * 170.0));

                if (currentPOI.finalBitmap != null) {
                    canvas.drawBitmap(currentPOI.finalBitmap,
                            currentPOI.realPosScreen.x,
                            currentPOI.realPosScreen.y, paintBitmap);
                }
                // Restored so the ruler bitmaps draw fully opaque on the next frame.
                paintBitmap.setAlpha(255);
            }
        }
    }

    /**
     * Whether the POI lies within the camera's field, horizontally and vertically, at the current
     * heading and inclination: onDraw draws only those, and only those answer a tap.
     */
    private boolean isInView(PoiAR poi) {
        return CompassTools.isPointValidVertical(azimut, poi.bearing, CAMERA_FOCALE)
                && CompassTools.doesPtIsValidHoriz(inclination, poi.angleToCheckHoriz, CAMERA_FOCALE_RAXIS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touched_x = (int) event.getX();
        touched_y = (int) event.getY();

        // Any other action leaves this at 0, and such an action can never open a POI.
        actionID = 0;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                actionID = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                actionID = 2;
                break;
            case MotionEvent.ACTION_UP:
                actionID = 3;
                break;
        }
        for (int i = 0; i <= listePois.size() - 1; i++) {
            tempRectF = new RectF();
            // After updateValuesPOI, _rectF holds the box in the POI bitmap's own coordinates.
            // Adding realPosScreen, the bitmap's top-left corner from the last onDraw, gives the
            // box on screen.
            tempRectF.bottom = listePois.get(i).realPosScreen.y
                    + listePois.get(i)._rectF.bottom;
            tempRectF.top = tempRectF.bottom
                    - listePois.get(i)._rectF.height();
            tempRectF.left = listePois.get(i).realPosScreen.x
                    + listePois.get(i)._rectF.left;
            tempRectF.right = tempRectF.left
                    + listePois.get(i)._rectF.width();

            // Only lifting the finger inside the box of a POI that onDraw shows opens the POI.
            PoiAR poi = listePois.get(i);
            if (tempRectF.contains(touched_x, touched_y) && actionID == 3 && poi.show && isInView(poi)) {
                PoiAR.onTouch_POI(poi, context);
            }
            tempRectF = null;

        }
        // Consuming every event, ACTION_DOWN included, is what lets this view receive the later
        // ACTION_UP.
        return true;
    }

    /**
     * Rebuilds the POI list for a new phone position. It filters POIs, computes bearing and
     * elevation angle, lays out labels and renders each shown POI into finalBitmap, using the
     * geometry set by getScreenValuesDraw.
     */
    public void updateValuesPOI(PhonePosition phonePosition,
                                ArrayList<PoiAR> collectionPOI) {

        tempListePois = new ArrayList<PoiAR>();

        int k;
        for (k = 0; k <= collectionPOI.size() - 1; k++) {
            PoiAR poi = collectionPOI.get(k);

            // Keeps POIs farther than 0.04 and nearer than LIMIT_KM_RENDER, taken only from the
            // first 30 entries, so at most 30 survive. distanceToMe is treated as kilometres,
            // since it is multiplied by 1000 for the metre text.
            if (poi.distanceToMe < LIMIT_KM_RENDER && poi.distanceToMe > 0.04
                    && k < 30) {
                tempListePois.add(poi);
            }
        }


        // Counts POIs that have run into a collision, across the whole list.
        int conflict = 0;

        for (k = 0; k <= tempListePois.size() - 1; k++) {

            currentPOI = tempListePois.get(k);

            // Every kept POI starts shown; only the collision loop below can hide it.
            currentPOI.show = true;

            // % 360 folds values of 360 and above back into range; a negative result would stay
            // negative, since Java's % keeps the sign.
            currentPOI.bearing = (float) CompassTools.bearing(
                    phonePosition.getLatLng(), currentPOI.latLng) % 360;

            currentPOI.diferenceAltitude = (float) (currentPOI.altitude - phonePosition
                    .getAltitude());

            // This is the elevation angle that inclination is compared with. It is 90 minus the
            // getAcosPythagore value of the distance in metres and the altitude difference when
            // the POI is lower than the phone, and 90 plus that value otherwise.
            currentPOI.angleToCheckHoriz = (currentPOI.diferenceAltitude < 0) ? 90.0f
                    - CompassTools.getAcosPythagore(
                    (float) (currentPOI.distanceToMe * 1000),
                    currentPOI.diferenceAltitude)
                    : 90.0f
                    + CompassTools.getAcosPythagore(
                    (float) (currentPOI.distanceToMe * 1000),
                    currentPOI.diferenceAltitude);

            currentPOI.information = "D : "
                    + Math.round(currentPOI.distanceToMe * 1000) + "m / A : "
                    + currentPOI.altitude;

            // Nearer POIs get larger text: the factor is clamped to 0..1, so 1 km gives 0.8 and a
            // heightLine of 34, while 5 km or more gives 30.
            double calculVarationTaille = (5 - currentPOI.distanceToMe) / 5;

            calculVarationTaille = calculVarationTaille > 1 ? 1
                : calculVarationTaille;
            calculVarationTaille = calculVarationTaille < 0 ? 0
                : calculVarationTaille;

            currentPOI.heightLine = (int) (30 + (calculVarationTaille * 5));
            paintWhite.setTextSize(currentPOI.heightLine);
            paintWhite.setColor(grisFonce);

            adaptBoxSize1 = paintWhite
                    .measureText(currentPOI.name.toUpperCase(locale));
            adaptBoxSize2 = paintWhite
                    .measureText(currentPOI.information.toUpperCase(locale));

            // The box is as wide as the wider of the two upper-cased lines at this text size.
            if (adaptBoxSize1 > adaptBoxSize2) {
                currentPOI.adaptSizeBox = adaptBoxSize1;
            } else {
                currentPOI.adaptSizeBox = adaptBoxSize2;
            }

            // Two lines plus half a line of height; a heightLine of 34 gives 85 px.
            hRect = (int) (currentPOI.heightLine * 2.5);
            wRect = (int) currentPOI.adaptSizeBox;
            wRectDiv2 = wRect / 2;

            // Screen-space layout: the box is centred horizontally with its bottom 40 px above the
            // screen bottom, and only its vertical position changes in the loop below.
            currentPOI._rectF.left = wSDiv2 - wRectDiv2 - margesTextDiv2;
            currentPOI._rectF.right = wSDiv2 + wRectDiv2 + margesTextDiv2;

            currentPOI._flagBar.left = wSDiv2 - wFlagBarDiv2;
            currentPOI._flagBar.right = wSDiv2 + wFlagBarDiv2;

            currentPOI._rectF.bottom = hS - 40;
            currentPOI._rectF.top = currentPOI._rectF.bottom - hRect;

            // The collision area lives in degree-scaled space (bearing and elevation angle times
            // pixels per degree) and is padded on every side by one box height. Labels therefore
            // collide only when their POIs lie close in direction.
            xrect = (float) (currentPOI.bearing * UI_ECARTEMENT_DEGREE_VERTICAL);
            yrect = currentPOI.angleToCheckHoriz * UI_ECARTEMENT_DEGREE_HORIZONTAL;

            marginCollisionCheck = (int) (currentPOI._rectF.height());

            currentPOI.rectCheckCollisionSpace.left = xrect - wRectDiv2
                    - margesTextDiv2 - marginCollisionCheck;
            currentPOI.rectCheckCollisionSpace.right = xrect + wRectDiv2
                    + margesTextDiv2 + marginCollisionCheck;

            currentPOI.rectCheckCollisionSpace.bottom = yrect - 40
                    + marginCollisionCheck;
            currentPOI.rectCheckCollisionSpace.top = currentPOI.rectCheckCollisionSpace.bottom
                    - hRect - marginCollisionCheck;


            // Shift the label until its collision area is clear of earlier visible labels;
            // once five POIs have run into a conflict, further conflicting ones are hidden
            hFlagBarOK = false;
            boucleConflict = 0;
            while (!hFlagBarOK) {
                // The limit is checked and the counter raised only on a POI's second pass, its
                // first collision, so each POI counts at most once. A POI hidden here keeps show
                // false and is skipped by later checks.
                if (boucleConflict == 1) {
                    if (conflict >= Constant.MAX_POI_CONFLICTS) {
                        currentPOI.show = false;
                        break;
                    }
                    conflict++;
                }

                boucleConflict++;
                hFlagBarOK = true;
                // Every pass, the first included, raises the screen box 20 px and moves the
                // collision area 20 units the other way. A POI with no conflict is therefore still
                // lifted once.
                currentPOI._rectF.bottom -= 20;
                currentPOI._rectF.top -= 20;

                currentPOI.rectCheckCollisionSpace.bottom += 20;
                currentPOI.rectCheckCollisionSpace.top += 20;

                // Compared only with earlier POIs that are shown and have a non-empty area, so
                // later POIs make room for earlier ones and never the reverse.
                for (int m = 0; m < k; m++) {
                    PoiAR poi = tempListePois.get(m);
                    if (poi.show) {
                        if (RectF.intersects(poi.rectCheckCollisionSpace,
                                currentPOI.rectCheckCollisionSpace)
                                && !poi.rectCheckCollisionSpace.isEmpty()) {
                            hFlagBarOK = false;
                        }
                    }
                }
                // Stops after 101 passes even if the areas still overlap, and the POI stays shown.
                if (boucleConflict > 100) {
                    hFlagBarOK = true;
                }
            }

            if (currentPOI.show) {


                currentPOI._flagBar.bottom = hS;
                currentPOI._flagBar.top = currentPOI._rectF.top;

                // The bitmap is the box width plus 60 px wide and runs from the box's final top to
                // the screen bottom. Labels lifted higher therefore get a longer flag bar.
                currentPOI.finalBitmap = Bitmap.createBitmap(
                        (int) (currentPOI._rectF.width() + 60),
                        (int) (currentPOI._flagBar.bottom - currentPOI._rectF.top),
                        Bitmap.Config.ARGB_4444);

                tempCanvas2 = new Canvas(currentPOI.finalBitmap);
                tempCanvas2.save();

                ptBmp_h = currentPOI.finalBitmap.getHeight();
                ptBmp_w = currentPOI.finalBitmap.getWidth();

                ptBmp_wDiv2 = ptBmp_w / 2.0f;

                // Re-expresses the box and flag bar in the bitmap's own coordinates. The box is
                // centred with its top at 25, and the bar is centred from the box bottom to the
                // bitmap bottom; onTouchEvent relies on these local values.
                currentPOI._rectF.left = ptBmp_wDiv2 - wRectDiv2
                        - margesTextDiv2;
                currentPOI._rectF.right = ptBmp_wDiv2 + wRectDiv2
                        + margesTextDiv2;

                currentPOI._rectF.top = 25;
                currentPOI._rectF.bottom = currentPOI._rectF.top + hRect;

                currentPOI._flagBar.bottom = ptBmp_h;
                currentPOI._flagBar.top = currentPOI._rectF.bottom;

                currentPOI._flagBar.left = ptBmp_wDiv2 - wFlagBarDiv2;
                currentPOI._flagBar.right = ptBmp_wDiv2 + wFlagBarDiv2;

                paintWhite.setColor(Color.WHITE);

                tempCanvas2.drawRect(currentPOI.get_flagBar(), paintWhite);
                tempCanvas2.drawRect(currentPOI.get_rectF(), paintTransparent);
                tempCanvas2.drawRect(currentPOI.get_rectF(), paintGreen);

                paintWhite.setColor(grisFonce);
                paintWhite.setTextSize(currentPOI.getHeightLine());
                xLine1 = ptBmp_wDiv2
                        - paintWhite
                        .measureText(currentPOI.getName().toUpperCase(
                                locale)) / 2.0f;
                // The name's baseline sits one line below the box top, and the information line
                // one line below that.
                yLine1 = currentPOI._rectF.top + currentPOI.getHeightLine();
                tempCanvas2.drawText(currentPOI.getName()
                                .toUpperCase(locale), xLine1, yLine1,
                        paintWhite);
                xLine2 = ptBmp_wDiv2
                        - paintWhite.measureText(currentPOI.getInformation()
                        .toUpperCase(locale)) / 2.0f;
                yLine2 = currentPOI._rectF.top + currentPOI.getHeightLine()
                        + currentPOI.getHeightLine();
                tempCanvas2.drawText(currentPOI.getInformation().toUpperCase(
                                locale), xLine2, yLine2, paintWhite);
                tempCanvas2.restore();
                tempCanvas2 = null;
            }
        }
        // The new list is assigned only after every POI in it has been laid out and rendered; the
        // next call builds a fresh tempListePois.
        listePois = tempListePois;
        tempListePois = null;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Size or format changes rebuild the geometry and ruler bitmaps, but POI bitmaps are
        // rebuilt only by updateValuesPOI.
        getScreenValuesDraw();

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        getScreenValuesDraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
