/*
 * Restricts barcode decoding to a rectangle drawn over the camera preview, which the user can move
 * or resize by touch. The screen rectangle is turned into a percentage window of the preview image
 * and passed to the decoder on start, on setWindow and after valid touch edits. onDraw shades
 * everything outside the rectangle, draws its corner marks, aimer and hint text, and creates a
 * centred default rectangle if none was set. On a decode in WINDOWING mode, result bounds are
 * shifted from window-relative to full-image coordinates before listeners are told.
 */
package com.honeywell.plugins.decode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;

import com.honeywell.barcode.BarcodeBounds;
import com.honeywell.barcode.HSMDecodeResult;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.barcode.WindowMode;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.DecodeBasePlugin;
import com.honeywell.plugins.PluginResultListener;
import com.honeywell.plugins.SwiftPluginHelper;

/**
 * Decode plugin that restricts barcode decoding to a user-adjustable window
 */
public class WindowingPlugin extends DecodeBasePlugin {
    /**
     * Current view size, refreshed by adjustGUIScalars; used as the screen size for coordinate
     * conversion and as the clamp limit when dragging the window.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private Paint paintBlack, paintText, paintFrame, paintAlpha;
    /**
     * Window in view coordinates; null until setWindow or the first onDraw, and onDecode and
     * SetDecodeWindow skip their work while it is null.
     */
    private Rect rect;
    /**
     * The four shade rectangles around the window, allocated once and reset on every draw.
     */
    private Rect top;
    private Rect bottom;
    private Rect left;
    private Rect right;
    private int aimerSize;
    private HSMDecoder decoder;
    private Context appContext;
    /**
     * Only stored here; the decoder receives it in onStart.
     */
    private WindowMode mode = WindowMode.CENTERING;
    /**
     * When false, onTouchEvent returns false and leaves the window unchanged.
     */
    private Boolean touchResizingEnabled = true;

    public WindowingPlugin(Context context) {
        super(context);

        appContext = context;

        paintBlack = new Paint();
        paintBlack.setStyle(Paint.Style.STROKE);
        paintBlack.setColor(Color.BLACK);
        paintBlack.setStrokeWidth(5);
        paintBlack.setMaskFilter(new BlurMaskFilter(7, BlurMaskFilter.Blur.SOLID));

        Typeface font = Typeface.create("Arial", Typeface.NORMAL);

        paintText = new Paint();
        paintText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintText.setColor(Color.argb(255, 238, 49, 36));
        paintText.setStrokeWidth(3);
        paintText.setTextSize(30);
        paintText.setTypeface(font);

        paintFrame = new Paint();
        paintFrame.setStyle(Paint.Style.FILL_AND_STROKE);
        paintFrame.setColor(Color.argb(255, 238, 49, 36));
        paintFrame.setStrokeWidth(3);
        paintFrame.setTextSize(30);
        paintFrame.setTypeface(font);

        // A new Paint starts opaque black, so alpha 100 gives a translucent dark shade outside the
        // window.
        paintAlpha = new Paint();
        paintAlpha.setAlpha(100);

        top = new Rect();
        bottom = new Rect();
        left = new Rect();
        right = new Rect();

        setText("Place barcode at least partially within box");

        // Single decoder handle used for the window mode, the window, the camera preview size and
        // the last image.
        decoder = HSMDecoder.getInstance(this.appContext);
    }

    @Override
    public void setAccentColor(int color) {
        super.setAccentColor(color);
        paintFrame.setColor(color);
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        paintText.setColor(color);
    }

    /***
     * Sets the window mode.
     */
    public void setWindowMode(WindowMode mode) {
        // Does not touch the decoder, so a change made while running applies from the next
        // onStart.
        this.mode = mode;
    }

    /***
     * Returns the current window mode
     */
    public WindowMode getWindowMode() {
        return mode;
    }

    /***
     * Sets the rectangle for the barcode window
     */
    public void setWindow(Rect window) {
        // Stores the caller's Rect itself. Later touch edits mutate that same object, and
        // getWindowRect returns it live.
        rect = window;
        SetDecodeWindow();
    }

    /***
     * Returns the current barcode window rectangle (View's own hidden getWindow() takes that name)
     */
    public Rect getWindowRect() {
        return rect;
    }

    /***
     * Allow touch resizing of the window
     */
    public void enableTouchResizing(Boolean enable) {
        touchResizingEnabled = enable;
    }

    /***
     * Returns whether touch resizing of the window is enabled
     */
    public Boolean isTouchResizingEnabled() {
        return touchResizingEnabled;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Mode is set before the window so the window is pushed under the current mode.
        decoder.setWindowMode(mode);
        SetDecodeWindow();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Turns windowing off in the decoder so the restriction does not outlive this plugin.
        decoder.setWindowMode(WindowMode.OFF);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onDecode(HSMDecodeResult[] results) {
        try {
            super.onDecode(results);

            // With no window yet, nothing beeps and listeners are not notified.
            if (rect != null) {
                beepIfSoundEnabled();

                if (mode == WindowMode.WINDOWING) {
                    int rotation = SwiftPluginHelper.getScreenRotation(appContext);
                    // Preview size and rotation must match those used in SetDecodeWindow so the
                    // offset below lands on the same window origin.
                    Camera.Size size = decoder.getCamera().getParameters().getPreviewSize();

                    Bitmap bmp = decoder.getLastImage();
                    Log.d("DEVTRACE", "LastImage: " + bmp.getWidth() + "x" + bmp.getHeight());

                    for (HSMDecodeResult result : results) {
                        BarcodeBounds orig = result.getBarcodeBounds();

                        Log.d("DEVTRACE", "Orig Bounds: TL:" + orig.getTopLeft().x + "x" + orig.getTopLeft().y +
                                " TR:" + orig.getTopRight().x + "x" + orig.getTopRight().y +
                                " BR:" + orig.getBottomRight().x + "x" + orig.getBottomRight().y +
                                " BL:" + orig.getBottomLeft().x + "x" + orig.getBottomLeft().y);

                        Point convTL = SwiftPluginHelper.convertScreenToImage(new Point(rect.left, rect.top), viewWidth, viewHeight, size.width, size.height, rotation);
                        Point convTR = SwiftPluginHelper.convertScreenToImage(new Point(rect.right, rect.top), viewWidth, viewHeight, size.width, size.height, rotation);
                        Point convBR = SwiftPluginHelper.convertScreenToImage(new Point(rect.right, rect.bottom), viewWidth, viewHeight, size.width, size.height, rotation);
                        Point convBL = SwiftPluginHelper.convertScreenToImage(new Point(rect.left, rect.bottom), viewWidth, viewHeight, size.width, size.height, rotation);

                        // Bounds are relative to the window; shift them into full image coordinates
                        int offsetX = Math.min(convTL.x, Math.min(convTR.x, Math.min(convBR.x, convBL.x)));
                        int offsetY = Math.min(convTL.y, Math.min(convTR.y, Math.min(convBR.y, convBL.y)));

                        // Example: window corners converting to x 120..360 and y 80..240 give
                        // offset (120, 80), so a window-relative corner (10, 5) becomes (130, 85).
                        int[] nTL = {offsetX + orig.getTopLeft().x, offsetY + orig.getTopLeft().y};
                        int[] nTR = {offsetX + orig.getTopRight().x, offsetY + orig.getTopRight().y};
                        int[] nBR = {offsetX + orig.getBottomRight().x, offsetY + orig.getBottomRight().y};
                        int[] nBL = {offsetX + orig.getBottomLeft().x, offsetY + orig.getBottomLeft().y};
                        int[] bounds = {nTL[0], nTL[1], nTR[0], nTR[1], nBR[0], nBR[1], nBL[0], nBL[1]};

                        // The new bounds carry the size of the last image, not the preview size.
                        BarcodeBounds newBounds = new BarcodeBounds(bounds, bmp.getWidth(), bmp.getHeight());
                        Log.d("DEVTRACE", "Orig Bounds: TL:" + newBounds.getTopLeft().x + "x" + newBounds.getTopLeft().y +
                                " TR:" + newBounds.getTopRight().x + "x" + newBounds.getTopRight().y +
                                " BR:" + newBounds.getBottomRight().x + "x" + newBounds.getBottomRight().y +
                                " BL:" + newBounds.getBottomLeft().x + "x" + newBounds.getBottomLeft().y);

                        result.setBarcodeBounds(newBounds);
                    }
                }

                // Runs for both modes; only WINDOWING rewrites the bounds first.
                NotifyListeners(results);
            }
        } catch (Exception e) {
            // Any exception, including a failed listener cast in NotifyListeners, is logged here
            // and the remaining listeners are not called.
            HSMLog.e(e);
        }
    }

    @Override
    protected void onDecodeFailed() {
        super.onDecodeFailed();
    }

    @Override
    protected void onImage(byte[] data, int width, int height) {
        super.onImage(data, width, height);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Keeps viewWidth and viewHeight in step with layout before any touch or conversion uses
        // them.
        adjustGUIScalars(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Recomputed every frame, so sizes follow the current view even without a size change
        // callback.
        adjustGUIScalars(getWidth(), getHeight());

        // Default window covers the middle half of each axis: a 1000x2000 view gives left 250,
        // right 750, top 500, bottom 1500.
        if (rect == null) {
            int windowWidth = getWidth() / 4;
            int windowHeight = getHeight() / 4;
            rect = new Rect();
            rect.left = windowWidth;
            rect.right = getWidth() - rect.left;
            rect.top = windowHeight;
            rect.bottom = getHeight() - rect.top;

            SetDecodeWindow();
        }

        // The shade strips tile the view around the window: top and bottom span full width, left
        // and right only the window's height.
        top.set(0, 0, getWidth(), rect.top);
        bottom.set(0, rect.bottom, getWidth(), getHeight());
        left.set(0, rect.top, rect.left, rect.bottom);
        right.set(rect.right, rect.top, getWidth(), rect.bottom);

        canvas.drawRect(top, paintAlpha);
        canvas.drawRect(bottom, paintAlpha);
        canvas.drawRect(left, paintAlpha);
        canvas.drawRect(right, paintAlpha);
        canvas.drawRect(rect, paintBlack);
        // Corner marks are 100 px long but never longer than the window's width or height, so
        // marks from opposite corners do not cross.
        int width = 100;
        if (width > rect.right - rect.left) {
            width = rect.right - rect.left;
        }
        if (width > rect.bottom - rect.top) {
            width = rect.bottom - rect.top;
        }

        canvas.drawLine(rect.left, rect.top, rect.left + width, rect.top, paintFrame);
        canvas.drawLine(rect.left, rect.top, rect.left, rect.top + width, paintFrame);

        canvas.drawLine(rect.right, rect.top, rect.right - width, rect.top, paintFrame);
        canvas.drawLine(rect.right, rect.top, rect.right, rect.top + width, paintFrame);

        canvas.drawLine(rect.left, rect.bottom, rect.left + width, rect.bottom, paintFrame);
        canvas.drawLine(rect.left, rect.bottom, rect.left, rect.bottom - width, paintFrame);

        canvas.drawLine(rect.right, rect.bottom, rect.right - width, rect.bottom, paintFrame);
        canvas.drawLine(rect.right, rect.bottom, rect.right, rect.bottom - width, paintFrame);

        // Integer division happens before the conversion to float, so an odd width drops the half
        // pixel.
        float centerX = rect.width() / 2 + rect.left;
        float centerY = rect.height() / 2 + rect.top;

        if (enableAimer) {
            SwiftPluginHelper.drawAimer(canvas, (int) centerX, (int) centerY, aimerSize);
        }

        // Text baseline sits one text size below the window's bottom edge, centred on the window.
        int textWidth = (int) paintText.measureText(overlayText);
        canvas.drawText(overlayText, centerX - (textWidth / 2), rect.bottom + paintText.getTextSize(), paintText);

        // Requests another draw straight away, so the overlay redraws continuously while shown.
        invalidate();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // The result of super.onTouchEvent is ignored; three or more pointers change nothing but
        // still return true.
        if (!touchResizingEnabled) {
            return false;
        } else if (event.getPointerCount() == 2) {
            float touch1X = event.getX(0);
            float touch1Y = event.getY(0);
            float touch2Y = event.getY(1);
            float touch2X = event.getX(1);

            // With two fingers the window becomes their bounding box, whichever finger is where.
            rect.bottom = (int) Math.max(touch1Y, touch2Y);
            rect.top = (int) Math.min(touch1Y, touch2Y);
            rect.right = (int) Math.max(touch1X, touch2X);
            rect.left = (int) Math.min(touch1X, touch2X);

            // The decoder only gets a window with positive width and height; rect keeps the touch
            // values either way.
            if (rect.bottom > rect.top && rect.right > rect.left) {
                SetDecodeWindow();
            }
        } else if (event.getPointerCount() == 1) {
            double m, s1, s2, s3, s4;
            float x = event.getX(0);
            float y = event.getY(0);

            // Touch closest to the center moves the window, closest to a corner drags that corner
            m = Math.sqrt(Math.abs(rect.centerX() - x) + Math.abs(rect.centerY() - y));
            // Each score is the square root of the summed x and y offsets; the root keeps the
            // order, so the comparison is the same as comparing those sums.
            s1 = Math.sqrt(Math.abs(rect.left - x) + Math.abs(rect.top - y));
            s2 = Math.sqrt(Math.abs(rect.right - x) + Math.abs(rect.top - y));
            s3 = Math.sqrt(Math.abs(rect.right - x) + Math.abs(rect.bottom - y));
            s4 = Math.sqrt(Math.abs(rect.left - x) + Math.abs(rect.bottom - y));

            // The centre is tested first, so a tie between centre and a corner moves the window
            // rather than dragging the corner.
            if (isMin(m, s1, s2, s3, s4)) {
                int deltaX = (int) (x - rect.centerX());
                int deltaY = (int) (y - rect.centerY());
                // Each edge is clamped on its own to 0..viewWidth or 0..viewHeight, so the window
                // shrinks at a border: view width 1000, window 200..800, touch at x 900 gives
                // deltaX 400, left 600 and right 1200 clamped to 1000.
                rect.left = (rect.left + deltaX) > viewWidth ? viewWidth : Math.max(0, rect.left + deltaX);
                rect.right = (rect.right + deltaX) > viewWidth ? viewWidth : Math.max(0, rect.right + deltaX);
                rect.top = (rect.top + deltaY) > viewHeight ? viewHeight : Math.max(0, rect.top + deltaY);
                rect.bottom = (rect.bottom + deltaY) > viewHeight ? viewHeight : Math.max(0, rect.bottom + deltaY);
            } else if (isMin(s1, m, s2, s3, s4)) {
                // Corner drags place that corner at the touch point with no clamping and no
                // ordering check.
                rect.top = (int) y;
                rect.left = (int) x;
            } else if (isMin(s2, m, s1, s3, s4)) {
                rect.top = (int) y;
                rect.right = (int) x;
            } else if (isMin(s3, m, s1, s2, s4)) {
                rect.bottom = (int) y;
                rect.right = (int) x;
            } else if (isMin(s4, m, s1, s2, s3)) {
                rect.bottom = (int) y;
                rect.left = (int) x;
            }

            // Same guard as the two-finger case: a corner dragged past its opposite edge leaves
            // the decoder window as it was.
            if (rect.bottom > rect.top && rect.right > rect.left) {
                SetDecodeWindow();
            }
        }
        return true;
    }

    /**
     * True when v is no larger than any sample, so equal values count as minimum for more than one
     * caller.
     */
    private boolean isMin(double v, double sample1, double sample2, double sample3, double sample4) {
        double min = Math.min(v, Math.min(sample1, Math.min(sample2, Math.min(sample3, sample4))));
        return v == min;
    }

    private void adjustGUIScalars(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        // Integer division: a 1080x1920 view gives aimer size 98 and text size 36.
        aimerSize = Math.min(height, width) / 11;
        paintText.setTextSize(Math.min(height, width) / 30);
    }

    private void NotifyListeners(HSMDecodeResult[] results) {
        // The plugin is finished before listeners run, so they see it already finished.
        finish();
        // Each listener is cast to DecodeResultListener; a listener of another type throws
        // ClassCastException, which onDecode catches.
        for (PluginResultListener listener : getResultListeners())
            ((DecodeResultListener) listener).onHSMDecodeResult(results);
    }

    /**
     * Maps the four screen corners through convertScreenToImage with the current view size,
     * preview size and screen rotation, takes their bounding box, and sends it to the decoder as
     * percentages of the preview size.
     */
    private void SetDecodeWindow() {
        if (decoder != null && rect != null) {

            int rotation = SwiftPluginHelper.getScreenRotation(appContext);
            Camera.Size size = decoder.getCamera().getParameters().getPreviewSize();

            Point screenTL = new Point(rect.left, rect.top);
            Point screenTR = new Point(rect.right, rect.top);
            Point screenBR = new Point(rect.right, rect.bottom);
            Point screenBL = new Point(rect.left, rect.bottom);

            Point camTL = SwiftPluginHelper.convertScreenToImage(screenTL, viewWidth, viewHeight, size.width, size.height, rotation);
            Point camTR = SwiftPluginHelper.convertScreenToImage(screenTR, viewWidth, viewHeight, size.width, size.height, rotation);
            Point camBR = SwiftPluginHelper.convertScreenToImage(screenBR, viewWidth, viewHeight, size.width, size.height, rotation);
            Point camBL = SwiftPluginHelper.convertScreenToImage(screenBL, viewWidth, viewHeight, size.width, size.height, rotation);

            // Bounding box of all four converted corners, since after conversion the screen's
            // top-left need not be the image's top-left.
            int minX = Math.min(camTL.x, Math.min(camTR.x, Math.min(camBR.x, camBL.x)));
            int maxX = Math.max(camTL.x, Math.max(camTR.x, Math.max(camBR.x, camBL.x)));
            int minY = Math.min(camTL.y, Math.min(camTR.y, Math.min(camBR.y, camBL.y)));
            int maxY = Math.max(camTL.y, Math.max(camTR.y, Math.max(camBR.y, camBL.y)));

            // Decoder window is given in percent of the preview image
            int startX = (int) (((float) minX / (float) size.width) * 100.0f);
            int endX = (int) (((float) maxX / (float) size.width) * 100.0f);
            int startY = (int) (((float) minY / (float) size.height) * 100.0f);
            int endY = (int) (((float) maxY / (float) size.height) * 100.0f);

            // Percentages are truncated: on a 1280x720 preview, x 320..960 gives 25..75; a window
            // that collapses to zero width or height after truncation is not sent.
            if (endX > startX && endY > startY) {
                decoder.setWindow(startX, endX, startY, endY);
            }
        }
    }
}
