/*
 * Square HSV colour picker that the user drags. A round wheel at the centre sets hue by angle and
 * saturation by distance. A right half ring sets value from top to bottom, and a left half ring
 * shows the result. One hsv array holds the colour: touch and setColor write it, and onDraw,
 * getColor and state saving read it. All sizes, paths and the wheel bitmap are rebuilt in
 * onSizeChanged from the width, which onDraw needs before it can run.
 */
package com.dalmeto.digitalspeedometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

public final class ColorPickerView extends View {
    /**
     * Pixel sizes that onSizeChanged works out from the percent fields below and the view width.
     */
    private int pointerSize;
    private int markerSize;
    private int ringWidth;

    /**
     * innerMargin is the thickness of the value ring, from outerRadius in to innerRadius. The gap
     * of ringWidth then leads to hueRadius, the edge of the wheel.
     */
    private int outerRadius;
    private int innerRadius;
    private int innerMargin;

    private int hueRadius;

    /**
     * valuePath is the left half ring filled with the chosen colour, and ringPath is the right
     * half ring with the value gradient. Both are rebuilt on each size change. wedgePath is reset
     * on every draw for the pointer.
     */
    private Path valuePath;
    private Path ringPath;
    private Path wedgePath;
    private Bitmap wheelBitmap;

    private RectF outerRect;
    private RectF innerRect;
    private RectF handleRect;

    private Paint bitmapPaint;
    private Paint valuePaint;
    private Paint ringPaint;
    private Paint handleStrokePaint;
    private Paint lineStrokePaint;
    private Paint wedgePaint;

    private Matrix rotationMatrix;

    /**
     * Hue 0..360, saturation 0..1 and value 0..1 of the current colour.
     */
    private float[] hsv;
    
    /**
     * Percentages of the view width, fixed in the constructor.
     */
    private final int markerSizePercent;
    private final int ringWidthPercent;
    private final int innerMarginPercent;
    private final int pointerSizePercent;

    /**
     * The sweep places hues 30 degrees apart. It starts with hue 180 at the right and turns
     * clockwise, since screen y points down, so stop 3 (hue 270) sits straight below the centre,
     * the same mapping onTouchEvent uses. Over it, a radial fade runs from white at the centre to
     * transparent at hueRadius, so saturation grows with distance.
     */
    private Bitmap createHueBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        int[] colors = new int[13];
        float hsvArr[] = {0, 1, 1};

        for (int i = 0; i < 13; i++) {
            hsvArr[0] = ((i * 30) + 180) % 360;
            colors[i] = Color.HSVToColor(hsvArr);
        }

        // The closing stop must equal the first so the sweep meets itself without a seam.
        colors[12] = colors[0];

        // Create the sweep gradient
        SweepGradient shader1 = new SweepGradient(width / 2, height / 2, colors, null);

        // Radial gradient for white center
        RadialGradient shader2 = new RadialGradient(width / 2, height / 2, hueRadius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);

        // We need to stack the above effect on white color
        ComposeShader shader = new ComposeShader(shader1, shader2, PorterDuff.Mode.SRC_OVER);

        // Set the shader to the paint
        bitmapPaint.setShader(shader);

        // Draw the above gradient on the bitmap canvas with width, height same as bitmap and radius
        Canvas bitmapCanvas = new Canvas(bitmap);
        // The bitmap's sides are 2 * hueRadius, so the circle touches all four edges.
        bitmapCanvas.drawCircle(width / 2, height / 2, hueRadius, bitmapPaint);
        return bitmap;
    }

    /**
     * The apex sits on outerRadius at the value angle, and the base lies pointerSize further out.
     * Value 0 points up, 0.5 right and 1 down. The triangle is filled with the current colour,
     * then outlined in black along the same path.
     */
    private void drawPointerTriangle(Canvas canvas) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        float value = hsv[2];

        // Map the value (0..1) to an angle from -PI/2 (top) to PI/2 (bottom)
        double angle = (value - 0.5f) * Math.PI;

        // Half the opening angle of the pointer, in radians
        double angle1 = angle + 0.032724923474893676;
        double angle2 = angle - 0.032724923474893676;

        double x = Math.cos(angle) * outerRadius;
        double y = Math.sin(angle) * outerRadius;
        double x1 = Math.cos(angle1) * (outerRadius + pointerSize);
        double y1 = Math.sin(angle1) * (outerRadius + pointerSize);
        double x2 = Math.cos(angle2) * (outerRadius + pointerSize);
        double y2 = Math.sin(angle2) * (outerRadius + pointerSize);

        wedgePath.reset();

        wedgePath.moveTo((float) x + centerX, (float) y + centerY);

        wedgePath.lineTo((float) x1 + centerX, (float) y1 + centerY);

        wedgePath.lineTo((float) x2 + centerX, (float) y2 + centerY);

        wedgePath.lineTo((float) x + centerX, (float) y + centerY);

        wedgePaint.setColor(Color.HSVToColor(hsv));

        wedgePaint.setStyle(Paint.Style.FILL);

        canvas.drawPath(wedgePath, wedgePaint);

        // The paint is reused for the outline. The fill style and colour are set again before the
        // next fill, so the fill-then-stroke order must stay.
        wedgePaint.setStyle(Paint.Style.STROKE);

        wedgePaint.setStrokeJoin(Paint.Join.ROUND);

        wedgePaint.setColor(Color.BLACK);

        canvas.drawPath(wedgePath, wedgePaint);
    }

    // Paint elements once
    private void initPaints() {
        // Creates every paint, path and rect that sizing and drawing use, so it must run in the
        // constructor before onSizeChanged or onDraw.
        handleStrokePaint = new Paint();
        handleStrokePaint.setStyle(Paint.Style.STROKE);
        handleStrokePaint.setStrokeWidth(2.0F);
        // Half-transparent black outline for the hue and saturation handle.
        handleStrokePaint.setARGB(128, 0, 0, 0);
        lineStrokePaint = new Paint();
        lineStrokePaint.setStyle(Paint.Style.STROKE);
        lineStrokePaint.setStrokeWidth(2.0F);
        wedgePaint = new Paint();

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setDither(true);
        valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePath = new Path();
        ringPath = new Path();
        wedgePath = new Path();
        outerRect = new RectF();
        innerRect = new RectF();
        handleRect = new RectF();
    }

    /**
     * Starts as white (hue 0, saturation 0, value 1) until setColor is called.
     */
    public ColorPickerView(Context context) {
        super(context);
        this.markerSizePercent = 2;
        this.ringWidthPercent = 5;
        this.innerMarginPercent = 10;
        this.pointerSizePercent = 4;
        this.hsv = new float[]{0.0F, 0.0F, 1.0F};
        this.initPaints();
    }

    public final int getColor() {
        return Color.HSVToColor(hsv);
    }

    /**
     * Draws the wheel bitmap first, then the left ring in the chosen colour and the right value
     * ring. The handle, value line and pointer go on top. It relies on the bitmap, paths and
     * rotation matrix from onSizeChanged.
     */
    @Override
    @SuppressLint({"DrawAllocation"})
    protected void onDraw(Canvas canvas) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;

        canvas.drawBitmap(this.wheelBitmap, centerX - hueRadius, centerY - hueRadius, null);

        valuePaint.setColor(Color.HSVToColor(hsv));

        canvas.drawPath(valuePath, valuePaint);

        // The middle stop of the ring is the chosen hue and saturation at full value.
        float[] hue_hsv = new float[]{0.0F, 0.0F, 1.0F};
        hue_hsv[0] = hsv[0];
        hue_hsv[1] = hsv[1];
        // The stops black, the hue and white are spread evenly round the full circle.
        final int[] ringColors = new int[]{Color.BLACK, Color.HSVToColor(hue_hsv), Color.WHITE};

        // The paint for the ring
        SweepGradient shader1 = new SweepGradient(centerX, centerY, ringColors, null);
        // Turning the sweep by 270 degrees puts black at the top. The right half ring then fades
        // from black at the top to the full colour at the bottom, which matches value 0 to 1. The
        // white end falls on the left half, which ringPath does not cover.
        shader1.setLocalMatrix(rotationMatrix);

        ringPaint.setShader(shader1);

        canvas.drawPath(ringPath, ringPaint);


        // Reverses the wheel mapping. With saturation 1, hue 180 lands hueRadius to the right of
        // the centre and hue 0 at the left edge. Saturation 0 always lands on the centre.
        double angle = (float) Math.toRadians(hsv[0]);
        int selx = (int) (-Math.cos(angle) * hsv[1] * this.hueRadius) + centerX;

        int sely = (int) (-Math.sin(angle) * hsv[1] * this.hueRadius) + centerY;
        // The square built from this is radius wide and centred by offset, so radius is the
        // handle's diameter. For hueRadius 116 it is 8.7 px.
        float radius = hueRadius * 0.075F;
        float offset = radius / 2;

        float left = (int) (selx - offset);
        float top = (int) (sely - offset);
        handleRect.set(left, top, left + radius, top + radius);

        canvas.drawOval(handleRect, handleStrokePaint);

        // draw the line for the value slider
        float[] lineStrokePaintHsvArray = new float[]{0.0F, 0.0F, 1.0F};
        // Grey with the value inverted, so the line stands out on the ring: value 1 gives black
        // and value 0 gives white.
        lineStrokePaintHsvArray[2] = 1.0F - hsv[2];
        lineStrokePaint.setColor(Color.HSVToColor(lineStrokePaintHsvArray));

        // Same angle as the pointer; the line crosses the ring from innerRadius to outerRadius.
        angle = (hsv[2] - 0.5F) * Math.PI;
        float cosOfAngle = (float) Math.cos(angle);
        float sinOfAngle = (float) Math.sin(angle);

        canvas.drawLine(innerRadius * cosOfAngle + centerX,
                innerRadius * sinOfAngle + centerY,
                outerRadius * cosOfAngle + centerX,
                outerRadius * sinOfAngle + centerY, lineStrokePaint);

        // pointerSize is 4 percent of the width, truncated to whole pixels, so a view under 25 px
        // wide draws no pointer.
        if (this.pointerSize > 0) {
            this.drawPointerTriangle(canvas);
        }
    }

    /**
     * Makes the view square at the smaller offered size, since onSizeChanged scales everything by
     * width alone.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int d = Math.min(width, height);
        setMeasuredDimension(d, d);
    }

    /**
     * Wraps the hsv array under "color" and the parent state under "super" in a Bundle;
     * onRestoreInstanceState unwraps the same keys.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superParcel = super.onSaveInstanceState();
        Bundle bundle = new Bundle();
        bundle.putFloatArray("color", hsv);
        bundle.putParcelable("super", superParcel);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            this.hsv = bundle.getFloatArray("color");
            state = bundle.getParcelable("super");
        }

        super.onRestoreInstanceState(state);
    }

    /**
     * Works out every size from the width. For w = 400: pointerSize 16, markerSize 8, ringWidth 20
     * and innerMargin 40. That gives outerRadius 200 - 8 - 16 = 176, innerRadius 136, hueRadius
     * 116 and a 232 px wheel bitmap.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int centerX = w / 2;
        int centerY = h / 2;

        this.pointerSize = this.pointerSizePercent * w / 100;
        this.markerSize = this.markerSizePercent * w / 100;
        this.ringWidth = this.ringWidthPercent * w / 100;
        this.innerMargin = this.innerMarginPercent * w / 100;

        this.outerRadius = centerX - this.markerSize - this.pointerSize;
        this.innerRadius = this.outerRadius - this.innerMargin;
        this.hueRadius = this.innerRadius - this.ringWidth;

        // Radius for the outer edge of the ring
        outerRect.set(centerX - this.outerRadius, centerY - this.outerRadius, centerX + this.outerRadius, centerY + this.outerRadius);

        // Radius for the inner edge of the ring
        innerRect.set(centerX - this.innerRadius, centerY - this.innerRadius, centerX + this.innerRadius, centerY + this.innerRadius);

        // Bitmap below the ring
        this.wheelBitmap = this.createHueBitmap(this.hueRadius * 2, this.hueRadius * 2);

        // Setting the matrix to rotate
        this.rotationMatrix = new Matrix();
        // Turns the value sweep so that black starts at the top.
        this.rotationMatrix.preRotate(270.0F, centerX, centerY);

        // Left half ring: the outer arc runs counter-clockwise from the top to the bottom, and the
        // inner arc runs back up the left side. Both paths start empty on every size change.
        valuePath.reset();
        valuePath.arcTo(outerRect, 270.0F, -180.0F);

        valuePath.arcTo(innerRect, 90.0F, 180.0F);

        ringPath.reset();
        // Right half ring: the outer arc runs clockwise from top to bottom, and the inner arc runs
        // back up the right side.
        ringPath.arcTo(outerRect, 270.0F, 180.0F);

        ringPath.arcTo(innerRect, 90.0F, -180.0F);
    }

    /**
     * Touches within hueRadius set hue and saturation. Touches on the right half at or beyond
     * innerRadius set value. Touches in the gap or on the left ring are consumed without a change
     * or a redraw.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Down and move update the colour; every other action goes to the superclass.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int selx = (int) event.getX();
                int sely = (int) event.getY();
                int x = selx - this.getWidth() / 2;
                int y = sely - this.getHeight() / 2;
                double distance = Math.sqrt(x * x + y * y);
                if (distance <= this.hueRadius) {
                    // atan2 gives -180..180 degrees with y pointing down, and adding 180 makes it
                    // 0..360. A touch 50 px below the centre gives 90 + 180 = 270, and with
                    // hueRadius 116 the saturation is 50 / 116, about 0.43.
                    this.hsv[0] = (float) (Math.toDegrees(Math.atan2(y, x)) + 180.0F);
                    this.hsv[1] = Math.max(0.0F, Math.min(1.0F, (float) (distance / this.hueRadius)));
                } else if (selx >= this.getWidth() / 2 && distance >= this.innerRadius) {
                    // With x >= 0, atan2 lies in -PI/2..PI/2, so the top maps to 0, the right to
                    // 0.5 and the bottom to 1. There is no outer limit, so touches past the ring
                    // also set value.
                    this.hsv[2] = (float) Math.max(0.0, Math.min(1.0, Math.atan2(y, x) / Math.PI + 0.5F));
                } else {
                    return true;
                }

                this.invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Overwrites hue, saturation and value in place and drops alpha. It does not call invalidate,
     * so this call does not redraw the view.
     */
    public final void setColor(int color) {
        Color.colorToHSV(color, this.hsv);
    }
}
