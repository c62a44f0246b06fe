/*
 * Draws a map overlay on an image view. The overlay has a heading arrow with a line down to a
 * ruler origin, distance ticks along that line, and a compass at the bottom whose ring turns
 * against the camera bearing while the view's own image turns with the compass bearing. Touch
 * input becomes camera calls on the owning activity: one finger pans, or zooms when locked to the
 * user's location; two fingers zoom and rotate from the change in their spacing and angle; a
 * double tap zooms toward the tapped point. onSizeChanged must run before drawing, because it
 * builds every Paint and Path from the view size and sets the activity's yHome, which the ruler
 * and line depend on.
 */
package com.telvivan.compassmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Reads and writes state kept on the activity (camera bearing, zoom, lock flags, home offsets), so
 * it only works inside that activity.
 */
public class CompassView extends ImageView {
    /**
     * Set in onSizeChanged: r is the radius of the largest circle centred at (cx, cy) that fits
     * the view, and nearly all geometry is scaled from it.
     */
    float w, h, cx, cy, r;
    /**
     * Touch memory in centre-relative coordinates with y pointing up: X, Y are the last finger
     * position or two-finger midpoint, D the last finger spacing in pixels and A its angle in
     * degrees, each compared with the next event to get a delta.
     */
    float X = 0, Y = 0, D = 1, A = 0;
    /**
     * N is the pointer count of the previous event; decimals is 1 when ruler miles are counted in
     * tenths; housingResolution is the degree step of the ring ticks, and above 90 the ring is
     * replaced by the arrow alone.
     */
    int N = 0, decimals = 0, housingResolution = 5;
    /**
     * sizeCompass is the compass radius as a fraction of r; compassUpperBound is refreshed on each
     * compass draw.
     */
    float sizeCompass = 0.6f, compassUpperBound;
    boolean imperial = false, showRuler = true, yards = false, showCompass = true, showCompassArrow = true;
    Paint paintHousingThin, paintHousingThick, paintFill, paintText, paintUnit, paintUnitLine, paintDeclination, paintMagneticNorth,
            paintLine, paintHousingText, paintHousingTextRed;
    Path pathHousing, pathHousingArrow, pathMarker, pathDirectionArrow, pathArrow, path;
    Rect rect;
    /**
     * Extra scale for the compass around its centre, 1 meaning full size; the ruler and line
     * cut-offs follow it so they stay clear of the shrinking compass.
     */
    float animationParameter = 1;
    MainActivity main;
    GestureDetector gestureDetector;

    public CompassView(Context context) {
        super(context);
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The cast throws ClassCastException unless the view is created with the activity itself
        // as its context.
        main = (MainActivity) context;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Double tap zooms only while the camera is not locked; it passes the tap offset
                // from the centre (y up) and a target one zoom level above the current one.
                if (!main.lockCameraToMyLocation) {
                    float dX = event.getX() - cx;
                    float dY = cy - event.getY();
                    main.animateCameraToZoom(dX, dY, 1 + main.zoomCamera);
                }
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Called when the layout size changes
        w = width;
        h = height;
        cx = w / 2;
        cy = h / 2;
        // Example: a 1080 x 1920 view gives cx 540, cy 960 and r 540.
        r = Math.min(cx, cy);

        paintLine = new Paint();
        paintLine.setStyle(Paint.Style.STROKE);
        // One percent of r clamped to 1.5 to 2 dp; with density 2 and r 540 the 5.4 px result is
        // clamped to 4 px.
        paintLine.setStrokeWidth(Math.min(Math.max(r * 0.01f, 1.5f * main.metrics.density), 2.0f * main.metrics.density));
        paintLine.setColor(Color.BLACK);

        paintUnit = new Paint();
        paintUnit.setStyle(Paint.Style.FILL);
        paintUnit.setColor(Color.BLACK);
        paintUnit.setTextSize(r * 0.1f);
        paintUnit.setTypeface(Typeface.DEFAULT_BOLD);
        paintUnit.setTextAlign(Paint.Align.CENTER);

        paintUnitLine = new Paint();
        paintUnitLine.setStyle(Paint.Style.FILL);
        paintUnitLine.setColor(Color.BLACK);
        paintUnitLine.setTextSize(r * 0.1f);
        paintUnitLine.setTypeface(Typeface.DEFAULT_BOLD);
        paintUnitLine.setTextAlign(Paint.Align.LEFT);

        paintDeclination = new Paint();
        paintDeclination.setStyle(Paint.Style.FILL);
        paintDeclination.setColor(Color.BLACK);
        paintDeclination.setTextSize(r * 0.1f);
        paintDeclination.setTypeface(Typeface.DEFAULT_BOLD);
        paintDeclination.setTextAlign(Paint.Align.RIGHT);

        paintMagneticNorth = new Paint();
        paintMagneticNorth.setStyle(Paint.Style.FILL);
        paintMagneticNorth.setColor(Color.RED);
        paintMagneticNorth.setTextSize(r * 0.1f);
        paintMagneticNorth.setTypeface(Typeface.DEFAULT_BOLD);
        paintMagneticNorth.setTextAlign(Paint.Align.CENTER);

        paintText = new Paint();
        paintText.setStyle(Paint.Style.FILL);
        paintText.setColor(Color.BLACK);
        paintText.setTextSize(r * 0.1f);
        paintText.setTypeface(Typeface.DEFAULT_BOLD);
        paintText.setTextAlign(Paint.Align.LEFT);

        paintFill = new Paint();
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.BLACK);

        // The housing is drawn under a sizeCompass scale, so its strokes are widened beforehand;
        // with sizeCompass 0.6 the factor is 0.8, and the thin stroke r*0.009375 ends up
        // r*0.005625 on screen.
        float strokeScale = 0.5f * sizeCompass + 0.5f;
        paintHousingThin = new Paint();
        paintHousingThin.setStyle(Paint.Style.STROKE);
        paintHousingThin.setColor(Color.BLACK);
        paintHousingThin.setStrokeWidth(r * 0.0075f / strokeScale);

        paintHousingThick = new Paint();
        paintHousingThick.setStyle(Paint.Style.STROKE);
        paintHousingThick.setColor(Color.BLACK);
        paintHousingThick.setStrokeWidth(r * 0.01f / strokeScale);

        paintHousingText = new Paint();
        paintHousingText.setStyle(Paint.Style.FILL);
        paintHousingText.setColor(Color.BLACK);
        paintHousingText.setTextSize(r * 0.2f);
        paintHousingText.setTextAlign(Paint.Align.CENTER);

        paintHousingTextRed = new Paint();
        paintHousingTextRed.setStyle(Paint.Style.FILL);
        paintHousingTextRed.setColor(Color.RED);
        paintHousingTextRed.setTextSize(r * 0.2f);
        paintHousingTextRed.setTextAlign(Paint.Align.CENTER);

        pathArrow = new Path();
        pathArrow.moveTo(0, 0);
        pathArrow.lineTo(0.03f * r, 0.075f * r);
        pathArrow.lineTo(-0.03f * r, 0.075f * r);
        pathArrow.close();

        // Filled triangle with its tip at the top edge of the view on the centre column, base
        // 0.12r below.
        pathDirectionArrow = new Path();
        pathDirectionArrow.moveTo(cx, 0);
        pathDirectionArrow.lineTo(cx + 0.04f * r, 0.12f * r);
        pathDirectionArrow.lineTo(cx - 0.04f * r, 0.12f * r);
        pathDirectionArrow.close();

        // Small triangle whose tip touches the top of a ring of radius r and whose base lies 0.05r
        // above it, pointing down at the current bearing.
        pathMarker = new Path();
        pathMarker.moveTo(cx, cy - r);
        pathMarker.lineTo(cx - 0.025f * r, cy - 1.05f * r);
        pathMarker.lineTo(cx + 0.025f * r, cy - 1.05f * r);
        pathMarker.close();

        pathHousing = new Path();
        // Rebuilt here because the ring geometry uses cx, cy and r, which are only known now.
        setHousingResolution(housingResolution);

        pathHousingArrow = new Path();
        setCompassArrow();

        path = new Path();
        rect = new Rect();

        // Must come after the paints exist, since it recolours them.
        setColors();

        // Outside home mode 0, yHome puts the ruler origin at the compass centre: the origin's
        // screen y is cy - yHome, which gives h - sizeCompass*r - main.delta, the same point that
        // onDraw's translate moves the compass centre to.
        if (main.home == 0) {
            main.yHome = 0.0;
            main.xHome = 0.0;
        } else {
            main.xHome = 0.0;
            main.yHome = sizeCompass * r - cy + main.delta;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handle touch events for panning, zooming and rotating the map
        gestureDetector.onTouchEvent(event);
        // An ACTION_UP reports zero pointers, so the next one-finger touch sees N != 1 and only
        // records its position instead of jumping from a stale X, Y.
        main.motionEvent = event;
        int pointerCount = (event.getAction() == MotionEvent.ACTION_UP) ? 0 : event.getPointerCount();
        if (pointerCount == 1) {
            float dX = event.getX() - cx;
            float dY = cy - event.getY();
            // A delta is applied only when the previous event had the same pointer count; this
            // prevents a jump when two fingers become one. markerMove suppresses the pan.
            if (N == pointerCount && !main.markerMove) {
                if (main.lockCameraToMyLocation) {
                    // While locked, a vertical drag zooms: dragging up by cy pixels adds 2 levels,
                    // so with cy 960 a 240 px drag adds 0.5.
                    main.moveCameraToMyLocation(main.xHome, main.yHome, main.zoomCamera + (dY - Y) / cy * 2.0f);
                } else {
                    main.moveCamera(dX - X, dY - Y);
                }
            }
            X = dX;
            Y = dY;
        } else if (pointerCount == 2) {
            float dX0 = event.getX(0) - cx;
            float dY0 = cy - event.getY(0);
            float dX1 = event.getX(1) - cx;
            float dY1 = cy - event.getY(1);
            float dX = dX1 - dX0;
            float dY = dY1 - dY0;
            // Spacing and angle of the vector from finger 0 to finger 1, with y up.
            float dist = (float) Math.sqrt(dX * dX + dY * dY);
            float ang = (float) Math.toDegrees(Math.atan2(dY, dX));
            float midX = (dX0 + dX1) / 2;
            float midY = (dY0 + dY1) / 2;
            if (N == pointerCount) {
                // A pinch zooms the map and, unless locked to the compass, rotates it
                if (main.lockCameraToMyLocation) {
                    if (main.lockCameraToCompass) {
                        // log2 of the spacing ratio: fingers moving from 200 to 400 px apart add
                        // exactly one zoom level.
                        main.moveCameraToMyLocation(main.xHome, main.yHome, main.zoomCamera + Math.log(dist / D) / Math.log(2.0));
                    } else {
                        // The bearing changes by the change in finger angle; % 360 bounds the
                        // magnitude but keeps the sign, so the result can be negative.
                        main.moveCameraToMyLocation(main.xHome, main.yHome, main.zoomCamera + Math.log(dist / D) / Math.log(2.0), (main.bearingCamera + ang - A) % 360.0);
                    }
                } else {
                    if (main.lockCameraToCompass) {
                        // Passes the previous midpoint, how far the midpoint moved and the zoom
                        // change; no rotation is passed while locked to the compass.
                        main.moveCamera(X, Y, midX - X, midY - Y, Math.log(dist / D) / Math.log(2.0));
                    } else {
                        main.moveCamera(X, Y, midX - X, midY - Y, Math.log(dist / D) / Math.log(2.0), ang - A );
                    }
                }
            }
            X = midX;
            Y = midY;
            D = dist;
            A = ang;
        }
        N = pointerCount;
        // In marker mode the same event is also forwarded to the map view; returning true claims
        // every event.
        if (main.markerMode) {
            main.mapView.dispatchTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Ruler and line are drawn first, in plain view coordinates, before the canvas is
        // transformed for the compass.
        drawRulerTics(canvas);
        drawDirectionLine(canvas);
        if (showCompass) {
            // Moves the compass centre from cy to h - sizeCompass*r - main.delta, so the scaled
            // ring ends main.delta above the bottom.
            canvas.translate(0f, h - cy - r * sizeCompass - main.delta); // Move compass to the bottom of the screen
            canvas.scale(animationParameter, animationParameter, cx, cy);
            // Drawn before the sizeCompass scale and pushed down by (1 - sizeCompass)*r, so the
            // marker tip, at cy - r before the shift, lands on cy - sizeCompass*r, the top of the
            // scaled ring.
            drawHousingBearing(canvas, 0, (1f - sizeCompass) * r);
            canvas.scale(sizeCompass, sizeCompass, cx, cy);
            drawHousing(canvas);
            // Rotation comes after the housing, so only the image drawn by ImageView turns with
            // the compass bearing.
            canvas.rotate((float) main.bearingCompass, cx, cy); // Rotate canvas by the latest compass bearing
            super.onDraw(canvas); // Draw the compass image overlay
        }
    }

    private void drawRulerTics(Canvas canvas) {
        if (main.map == null) return; // Don't try to draw if map isn't initialized yet
        if (!showRuler) return;

        double cosAngle = Math.cos(Math.toRadians(main.bearingCamera)); // Compute cosine and sine for camera
        // At a bearing of 90 or 270 the cosine comes out as a rounding residue near 1e-16, not 0.
        if (Math.abs(cosAngle) < 1e-9) cosAngle = 0;
        double sinAngle = Math.sin(Math.toRadians(main.bearingCamera));

        // Get the number of pixels in the map and the latitudes at the top of the view, the ruler origin and the bottom
        double pixels = main.getMapPixels(main.zoomCamera);
        // Mercator values are in degree units (360 per full map width in pixels); a screen offset
        // along the view's vertical is projected onto north by cosAngle. mercatorTop belongs to
        // the ruler origin, which lies yHome pixels above the centre.
        double mercatorTop = main.mercatorCamera + (main.yHome * cosAngle) * 360.0 / pixels;
        double mercatorBottom = main.mercatorCamera - (cy * cosAngle) * 360.0 / pixels;
        double latitudeViewTop = main.getLatitude(main.mercatorCamera + (cy * cosAngle) * 360.0 / pixels);
        double latitudeTop = main.getLatitude(mercatorTop);
        double latitudeBottom = main.getLatitude(mercatorBottom);

        double viewLength;
        if (cosAngle == 0) {
            // When the bearing is 90 or 270 the latitude difference cannot be divided by
            // cosAngle, so the view height is converted directly; cosh of the Mercator value in
            // radians equals 1/cos(latitude), which shrinks the equatorial scale.
            viewLength = cy * 2.0 * 40.0e6 / (Math.cosh(Math.toRadians(main.mercatorCamera)) * pixels);
        } else {
            // viewLength holds the meters spanned by the full view height
            // (center ± cy) along the rotated vertical axis.
            viewLength = (latitudeViewTop - latitudeBottom) / cosAngle * 40.0e6 / 360.0;
        }

        double metersCircumference;
        // Imperial works in yards (40e6 m / 0.9144). Beyond one mile it switches to miles, counted
        // in tenths below 10 miles: 5000 yd becomes 5000 / 176 = about 28.4 tenths, with the
        // circumference given in tenths too.
        if (imperial) {
            metersCircumference = 4.3744531933508314e7; // Yards in circumference
            viewLength = viewLength / 0.9144;
            double unitDivisor = 1760;
            if (viewLength > 1760) {
                if (viewLength < 17600) {
                    metersCircumference = 248548.4768949336; // Tenths of miles in circumference
                    decimals = 1;
                    unitDivisor = 176;
                } else {
                    metersCircumference = 24854.84768949336; // Miles in circumference
                    decimals = 0;
                }
                viewLength = viewLength / unitDivisor;
                yards = false;
            } else {
                yards = true;
            }
        } else {
            metersCircumference = 40.0e6;
        }

        // Get canvas limits in pixels for the ruler tick marks
        float delta = 0.12f * r;
        float sizeCompassAnimated = sizeCompass * animationParameter;
        // In view y plus main.delta (the frame tick positions are compared in): h at full
        // animation, and higher while the compass is scaled down.
        float upperLimitRuler1 = h - sizeCompass * (1f - animationParameter) * r;
        // Top of the full compass including bearing text; ticks between here and upperLimitRuler1
        // would overlap the compass.
        float upperLimit =  upperLimitRuler1 - 2f * sizeCompassAnimated * r - animationParameter * 0.16f * r;
        // Without a ring, only a band of 0.1*sizeCompass*r above and below the compass centre is
        // kept clear of ticks.
        float upperRulerLimit2 = upperLimitRuler1 - 1.1f * sizeCompassAnimated * r;
        float upperRulerLimit3 = upperLimitRuler1 - 0.9f * sizeCompassAnimated * r;

        // Convert pixels to meters along meridian as a function of latitude
        double adjust = h / (cy - main.yHome - delta);
        double adjust2;
        if (showCompass && housingResolution <= 90) adjust2 = h / (upperLimit - delta);
        else if (showCompass && housingResolution > 90) adjust2 = h / (upperRulerLimit2 - delta);
        else adjust2 = h / (h - delta);
        double fraction = viewLength / (5 * Math.max(adjust, adjust2));

        // Find the viewLength fraction up to the nearest power of 10, 2, or 5
        double p10 = Math.pow(10, Math.floor(Math.log10(fraction)));
        double p2 = 2 * Math.pow(10, Math.floor(Math.log10(fraction / 2)));
        double p5 = 5 * Math.pow(10, Math.floor(Math.log10(fraction / 5)));
        // Each candidate is the largest 1, 2 or 5 times a power of ten not above fraction, and the
        // smallest is taken: fraction 37 gives 10, 20 and 5, so ticks are 5 apart; fraction 60
        // gives 10, 20 and 50, so 10.
        double tickDistance = Math.min(Math.min(p10, p2), p5);

        // Number of ticks from the ruler origin to the top of the view; the first results are unused
        int ticks;
        if (cosAngle == 0) {
            if (!main.lockCameraToMyLocation) {
                ticks = (int) Math.round(-metersCircumference * (main.yHome + cy) / (pixels * tickDistance * Math.cosh(Math.toRadians(main.mercatorCamera))));
            }
            ticks = (int) Math.round(-metersCircumference * (main.yHome - cy) / (pixels * tickDistance * Math.cosh(Math.toRadians(main.mercatorCamera))));
        } else {
            if (!main.lockCameraToMyLocation) {
                ticks = (int) Math.round((latitudeBottom - latitudeTop) / cosAngle * metersCircumference / 360.0 / tickDistance);
            }
            // Distance from the ruler origin to the view top along the rotated axis, in whole tick
            // spacings; zero or less leaves only the origin tick in the loop.
            ticks = (int) Math.round((latitudeViewTop - latitudeTop) / cosAngle * metersCircumference / 360.0 / tickDistance);
        }

        for (int i = 0; i <= ticks; i++) {
            // Steps i tick spacings from the origin latitude, scaled by cosAngle because the ruler
            // runs along the rotated vertical.
            double mercator = main.getMercator(latitudeTop + i * tickDistance * 360.0 / metersCircumference * cosAngle);
            // Screen y of tick i plus main.delta; at i = 0 it is cy + main.delta - yHome, the
            // ruler origin.
            float distance = cy + main.delta - (float) (main.yHome + (cosAngle == 0
                    ? i * tickDistance * pixels * Math.cosh(Math.toRadians(main.mercatorCamera)) / metersCircumference
                    : (mercator - mercatorTop) / cosAngle * pixels / 360.0));
            if (showCompass && housingResolution <= 90) {
                // A tick is shown below the top margin and above the compass, or below
                // upperLimitRuler1, a strip that exists only while the compass is scaled down.
                if (delta < distance && distance < upperLimit ||
                    upperLimitRuler1 < distance) {

                    distance -= main.delta;
                    // After removing the offset, ticks lower than main.delta above the bottom are
                    // dropped.
                    if (distance < h - main.delta) {
                        // Every tenth tick is twice as wide and labelled with its distance from
                        // the origin, formatted by the spacing between labels.
                        if (i % 10 == 0) {
                            canvas.drawLine(cx + 0.03f * r, distance, cx - 0.03f * r, distance, paintLine);
                            canvas.drawText(rulerTextLine((float) Math.abs(i * tickDistance), (float) (tickDistance * 10)), cx + 0.05f * r, distance + r * 0.03f, paintUnitLine);
                        } else {
                            canvas.drawLine(cx + 0.015f * r, distance, cx - 0.015f * r, distance, paintLine);
                        }
                    }
                }
            }
            else if (showCompass && housingResolution > 90) {
                // Same drawing as above; only the cut-out band around the compass centre differs.
                if (delta < distance && distance < upperRulerLimit2 ||
                    upperRulerLimit3 < distance) {

                    distance -= main.delta;
                    if (distance < h - main.delta) {
                        if (i % 10 == 0) {
                            canvas.drawLine(cx + 0.03f * r, distance, cx - 0.03f * r, distance, paintLine);
                            canvas.drawText(rulerTextLine((float) Math.abs(i * tickDistance), (float) (tickDistance * 10)), cx + 0.05f * r, distance + r * 0.03f, paintUnitLine);
                        } else {
                            canvas.drawLine(cx + 0.015f * r, distance, cx - 0.015f * r, distance, paintLine);
                        }
                    }
                }
            }
            else {
                // With no compass, the only limit is the top margin.
                if (delta < distance) {

                    distance -= main.delta;
                    if (distance < h - main.delta) {
                        if (i % 10 == 0) {
                            canvas.drawLine(cx + 0.03f * r, distance, cx - 0.03f * r, distance, paintLine);
                            canvas.drawText(rulerTextLine((float) Math.abs(i * tickDistance), (float) (tickDistance * 10)), cx + 0.05f * r, distance + r * 0.03f, paintUnitLine);
                        } else {
                            canvas.drawLine(cx + 0.015f * r, distance, cx - 0.015f * r, distance, paintLine);
                        }
                    }
                }
            }
        }
    }

    /**
     * The line runs from just below the top arrow down to the ruler origin at cy - yHome, cut
     * short at the top of the compass while one is shown.
     */
    private void drawDirectionLine(Canvas canvas) {
        canvas.drawPath(pathDirectionArrow, paintFill);
        float sizeCompassAnimated = sizeCompass * animationParameter;
        float upperLimitLine = h - sizeCompass * (1f - animationParameter) * r - main.delta;
        if (showCompass && housingResolution <= 90) {
            float upperLimit = upperLimitLine - 2f * sizeCompassAnimated * r - animationParameter * 0.16f * r;
            if (main.lockCameraToMyLocation)
                canvas.drawLine(cx, 0.1f * r, cx, Math.min(upperLimit, cy - (float) main.yHome), paintLine);
            else
                canvas.drawLine(cx, 0.1f * r, cx, Math.min(upperLimit, cy - (float) main.yHome), paintLine);
        } else if (showCompass && housingResolution > 90) {
            if (main.lockCameraToMyLocation)
                canvas.drawLine(cx, 0.1f * r, cx, Math.min(upperLimitLine - 1.1f * sizeCompassAnimated * r, cy - (float) main.yHome), paintLine);
            else
                canvas.drawLine(cx, 0.1f * r, cx, Math.min(upperLimitLine - 1.1f * sizeCompassAnimated * r, cy - (float) main.yHome), paintLine);
        } else {
            if (main.lockCameraToMyLocation)
                canvas.drawLine(cx, 0.1f * r, cx, cy - (float) main.yHome, paintLine);
            else
                canvas.drawLine(cx, 0.1f * r, cx, cy - (float) main.yHome, paintLine);
        }
    }

    private void drawHousing(Canvas canvas) {
        if (housingResolution > 90) {
            canvas.save();
            // Turning by minus the camera bearing keeps the drawing aligned with map north as the
            // map rotates.
            canvas.rotate(360.0f - (float) main.bearingCamera, cx, cy);
            if (showCompassArrow) canvas.drawPath(pathHousingArrow, paintHousingThick); // Draw the arrow in the center
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate(360.0f - (float) main.bearingCamera, cx, cy); // Rotate canvas by the angle in which the map is rotated
            canvas.drawPath(pathHousing, paintHousingThin); // Draw the housing circles and degree ticks
            if (showCompassArrow) {
                if (main.myLocation == null) {
                    canvas.rotate(main.declination, cx, cy); // Rotate additionally by the magnetic declination angle if GPS location is null
                    canvas.drawPath(pathHousingArrow, paintHousingThick); // Draw the arrow in the center
                    canvas.drawText("MN", cx, cy - r * 0.5f, paintMagneticNorth);
                    canvas.rotate(-main.declination, cx, cy); // Undo the declination rotation
                } else {
                    canvas.drawPath(pathHousingArrow, paintHousingThick); // Draw the arrow in the center
                }
            }
            // Major tick step: 30 degrees for resolutions 1, 5 and 10, 45 for 15, otherwise 90;
            // the canvas turns by the step each pass, so the loop makes one full turn before
            // restore.
            int increment = 90;
            if (housingResolution < 12) increment = 30;
            else if (housingResolution == 15) increment = 45;
            for (int i = 0; i < 360; i += increment) { // Draw the major ticks and the cardinal letters
                canvas.drawLine(cx, cy - r, cx, cy - r * 0.9f, paintHousingThick);
                // Letters fall only on multiples of 90, so with a 45 step the diagonal ticks stay
                // unlabelled.
                if (i == 0)
                    canvas.drawText("N", cx, cy - r * 0.7f, paintHousingTextRed);
                else if (i == 90)
                    canvas.drawText("E", cx, cy - r * 0.7f, paintHousingText);
                else if (i == 180)
                    canvas.drawText("S", cx, cy - r * 0.7f, paintHousingText);
                else if (i == 270)
                    canvas.drawText("W", cx, cy - r * 0.7f, paintHousingText);
                canvas.rotate(increment, cx, cy);
            }
            canvas.restore();
        }
    }

    /**
     * Draws the whole-degree camera bearing and a marker above the ring, shifted by deltaX,
     * deltaY, and stores compassUpperBound as the top of that text shifted by the h - cy -
     * r*sizeCompass translate used in onDraw.
     */
    private void drawHousingBearing(Canvas canvas, float deltaX, float deltaY) {
        // If housingResolution is above 90, don't draw the bearing
        if (housingResolution > 90) return;

        // Draw the bearing in degrees at the top in whole numbers
        String text = "" + (int) Math.floor((main.bearingCamera % 360.0 + 360.5) % 360.0);
        // The bearing is rounded to the nearest degree and wrapped into 0 to 359: -0.4 becomes
        // 360.1 % 360, giving 0, and 359.6 gives 0 too. Bounds are measured before the degree sign
        // is added, so the number itself is centred.
        paintText.getTextBounds(text, 0, text.length(), rect);
        canvas.drawText(text + "\u00B0", cx + deltaX - rect.exactCenterX(), cy + deltaY - r * 1.06f, paintText);

        // Draw the little triangle marker at the top
        pathMarker.offset(deltaX, deltaY, path);
        // path is scratch output reused on each draw, leaving pathMarker unchanged.
        canvas.drawPath(path, paintText);

        // Remember the upper bound of the compass on screen
        compassUpperBound = cy + deltaY - r * 1.06f - rect.height() + h - cy - r * sizeCompass;
    }

    /**
     * Rounds to a whole value: in tenths mode 25 becomes "2.5 mi" and 30 "3 mi"; metric values of
     * 1000 or more use integer division, so 1500 gives "1 km".
     */
    private String rulerText(float distance) {
        // Format distance to a nice round number and append the unit of measure
        int idistance = Math.round(distance);
        if (idistance == 0) return "0";
        if (imperial) {
            if (yards) {
                return idistance + " yd";
            } else {
                if (decimals == 0) return idistance + " mi";
                else {
                    if (idistance % 10 == 0) return (idistance / 10) + " mi";
                    else return (idistance / 10f) + " mi";
                }
            }
        } else {
            if (idistance < 1000) return idistance + " m";
            else return (idistance / 1000) + " km";
        }
    }

    /**
     * The unit and precision come from labelDistance, the spacing between labelled ticks, and the
     * number from distance: metric spacing 2000 with distance 6000 gives "6 km", spacing 500 with
     * distance 1500 gives "1500 m"; in tenths of miles spacing 20 with distance 40 gives "4 mi",
     * spacing 5 with distance 15 gives "1.5 mi".
     */
    private String rulerTextLine(float distance, float labelDistance) {
        // Format distance to a nice round number and append the unit of measure
        int resolution = Math.round(labelDistance);
        int idistance = Math.round(distance);
        if (resolution == 0) return "0";
        if (imperial) {
            if (yards) {
                return idistance + " yd";
            } else {
                if (decimals == 0) return idistance + " mi";
                else {
                    if (resolution % 10 == 0) return (idistance / 10) + " mi";
                    else return (idistance / 10f) + " mi";
                }
            }
        } else {
            if (resolution < 1000) return idistance + " m";
            else return (idistance / 1000) + " km";
        }
    }

    /**
     * Draws a chevron head and two shafts that bow outward around the centre; it depends on cx, cy
     * and r, so it runs again from onSizeChanged.
     */
    public void setCompassArrow() {
        pathHousingArrow.reset();
        // The arrow head at the top
        pathHousingArrow.moveTo(cx - 0.2f * r, cy - 0.5f * r);
        pathHousingArrow.lineTo(cx - 0.0f * r, cy - 0.7f * r);
        pathHousingArrow.lineTo(cx + 0.2f * r, cy - 0.5f * r);

        // The two shaft lines bending around the center
        pathHousingArrow.moveTo(cx - 0.1f * r, cy - 0.6f * r);
        // With forceMoveTo false, arcTo first draws a straight line down to the arc start at (cx -
        // 0.1r, cy - 0.1r); the arc of radius 0.142r then swings out to (cx - 0.1r, cy + 0.1r).
        pathHousingArrow.arcTo(new RectF(cx - 0.142f * r, cy - 0.142f * r, cx + 0.142f * r, cy + 0.142f * r), -135.0f, -90.0f, false);
        pathHousingArrow.lineTo(cx - 0.1f * r, cy + 0.6f * r);

        pathHousingArrow.moveTo(cx + 0.1f * r, cy - 0.6f * r);
        // Mirror image of the left shaft, from (cx + 0.1r, cy - 0.1r) to (cx + 0.1r, cy + 0.1r).
        pathHousingArrow.arcTo(new RectF(cx - 0.142f * r, cy - 0.142f * r, cx + 0.142f * r, cy + 0.142f * r), -45.0f, 90.0f, false);
        pathHousingArrow.lineTo(cx + 0.1f * r, cy + 0.6f * r);
    }

    /**
     * Map type 2 switches the overlay and both text views to white, any other type to black; the
     * red north letter and magnetic-north paints are left as they are.
     */
    public void setColors() {
        // Both views must exist in the activity layout, or the setTextColor calls below fail.
        TextView textView = main.findViewById(R.id.coordinates);
        TextView textView1 = main.findViewById(R.id.declination);
        if (main.mapType == 2) {
            paintHousingThick.setColor(Color.WHITE);
            paintHousingThin.setColor(Color.WHITE);
            paintHousingText.setColor(Color.WHITE);
            paintText.setColor(Color.WHITE);
            paintFill.setColor(Color.WHITE);
            paintLine.setColor(Color.WHITE);
            paintUnit.setColor(Color.WHITE);
            paintUnitLine.setColor(Color.WHITE);
            paintDeclination.setColor(Color.WHITE);
            textView.setTextColor(Color.WHITE);
            textView1.setTextColor(Color.WHITE);
        } else {
            paintHousingThick.setColor(Color.BLACK);
            paintHousingThin.setColor(Color.BLACK);
            paintHousingText.setColor(Color.BLACK);
            paintText.setColor(Color.BLACK);
            paintFill.setColor(Color.BLACK);
            paintLine.setColor(Color.BLACK);
            paintUnit.setColor(Color.BLACK);
            paintUnitLine.setColor(Color.BLACK);
            paintDeclination.setColor(Color.BLACK);
            textView.setTextColor(Color.BLACK);
            textView1.setTextColor(Color.BLACK);
        }
    }

    /**
     * Snaps the request to 1, 5, 10, 15, 30, 45 or 90 degrees (7 gives 5, 25 gives 30, 60 gives
     * 90); values above 90 are stored as given and leave the path empty.
     */
    public void setHousingResolution(int resolution) {
        pathHousing.reset();
        if (resolution > 90) {
            housingResolution = resolution;
            return;
        } else if (resolution < 3) housingResolution = 1;
        else if (resolution < 8) housingResolution = 5;
        else if (resolution < 12) housingResolution = 10;
        else if (resolution < 20) housingResolution = 15;
        else if (resolution < 40) housingResolution = 30;
        else if (resolution < 60) housingResolution = 45;
        else housingResolution = 90;
        // Uses cx, cy and r, so a call before onSizeChanged builds a ring of zero size.
        pathHousing.addCircle(cx, cy, r, Path.Direction.CCW);
        pathHousing.addCircle(cx, cy, r * 0.9f, Path.Direction.CCW);
        for (int i = 0; i < 360; i += housingResolution) {
            float cosAngle = (float)Math.cos(Math.toRadians(i)); // Compute cosine and sine only once for each iteration
            float sinAngle = (float)Math.sin(Math.toRadians(i));
            // Sine on x and negative cosine on y put 0 degrees at the top and turn clockwise.
            pathHousing.moveTo(cx + r * sinAngle, cy - r * cosAngle);
            // Tick length: off-multiples of 5 (resolution 1 only) are shortest at 0.025r;
            // multiples of 10, and every tick at resolutions of 15 or more, reach the inner circle
            // at 0.1r; other multiples of 5 are 0.05r.
            if (i % 5 != 0) pathHousing.lineTo(cx + r * 0.975f * sinAngle, cy - r * 0.975f * cosAngle);
            else if (i % 10 == 0 || housingResolution >= 12) pathHousing.lineTo(cx + r * 0.90f * sinAngle, cy - r * 0.90f * cosAngle);
            else pathHousing.lineTo(cx + r * 0.95f * sinAngle, cy - r * 0.95f * cosAngle);
        }
    }
}
