// Small stand-in for com.theartofdev.edmodo:android-image-cropper (CropImageView); holds only the
// members the app calls.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a photo with its rotation and flips, framing the largest centred area of the set aspect
 * ratio; saving writes that area, scaled to the requested size, to a file.
 */
public class CropImageView extends ImageView {

    /** Longest side of the bitmap kept for display. */
    private static final int DISPLAY_MAX = 2048;

    /**
     * Only SAMPLING exists here, and saveCroppedImageAsync ignores the option: output is always
     * drawn at exactly reqWidth x reqHeight. In the library, SAMPLING only downsamples by powers
     * of two toward the requested size.
     */
    public enum RequestSizeOptions { SAMPLING }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** What a save gives its listener: whether the file was written. */
    public static class CropResult {
        private final Exception error;

        CropResult(Exception error) {
            this.error = error;
        }

        public boolean isSuccessful() {
            return error == null;
        }
    }

    private int aspectX = 1;
    private int aspectY = 1;
    private Uri source;
    private Bitmap original;
    /** Rotation and flips, applied in that order of calls, to the photo. */
    private final Matrix transform = new Matrix();
    private OnCropImageCompleteListener listener;
    private final Paint shade = new Paint();
    private final Paint frame = new Paint();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        shade.setColor(0x88000000);
        frame.setColor(Color.WHITE);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        // Non-positive values are silently ignored in this stub; the library throws
        // IllegalArgumentException for them.
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            aspectX = aspectRatioX;
            aspectY = aspectRatioY;
            invalidate();
        }
    }

    /** Shows the photo of a file:// URI (decoded at display size). */
    public void setImageUriAsync(Uri uri) {
        source = uri;
        transform.reset();
        // Decoding runs here on the calling thread, despite the method name; the library loads the
        // image on a background task.
        original = decode(uri.getPath(), DISPLAY_MAX, DISPLAY_MAX);
        refresh();
    }

    public void rotateImage(int degrees) {
        transform.postRotate(degrees);
        refresh();
    }

    public void flipImageHorizontally() {
        transform.postScale(-1, 1);
        refresh();
    }

    public void flipImageVertically() {
        transform.postScale(1, -1);
        refresh();
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * On a background thread: crops the transformed photo to the aspect ratio, scales it to
     * reqWidth x reqHeight, writes it to the file of outUri, then reports on the main thread.
     */
    public void saveCroppedImageAsync(final Uri outUri, final Bitmap.CompressFormat format,
                                      final int quality, final int reqWidth, final int reqHeight,
                                      RequestSizeOptions options) {
        final Uri src = source;
        final Matrix turn = new Matrix(transform);
        final float aspect = aspectX / (float) aspectY;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    crop(src, turn, aspect, outUri.getPath(), format, quality, reqWidth, reqHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                    error = e;
                }
                final CropResult result = new CropResult(error);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCropImageComplete(CropImageView.this, result);
                        }
                    }
                });
            }
        }, "crop-save").start();
    }

    private static void crop(Uri src, Matrix turn, float aspect, String outPath,
                             Bitmap.CompressFormat format, int quality, int reqWidth, int reqHeight)
            throws Exception {
        if (src == null) {
            throw new IllegalStateException("no image set");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        read(src.getPath(), bounds);
        // Crop size at full resolution, to choose a sampling that still covers the request.
        RectF full = turned(turn, bounds.outWidth, bounds.outHeight);
        float[] cropFull = centredCrop(full.width(), full.height(), aspect);
        int sample = 1;
        while (reqWidth > 0 && reqHeight > 0 && sample < 64
                && cropFull[2] / (sample * 2) >= reqWidth && cropFull[3] / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap photo = read(src.getPath(), opts);
        if (photo == null) {
            throw new IllegalArgumentException("cannot decode " + src);
        }
        RectF r = turned(turn, photo.getWidth(), photo.getHeight());
        float[] c = centredCrop(r.width(), r.height(), aspect);
        int outW = reqWidth > 0 ? reqWidth : Math.max(1, Math.round(c[2]));
        int outH = reqHeight > 0 ? reqHeight : Math.max(1, Math.round(c[3]));
        Matrix m = new Matrix(turn);
        m.postTranslate(-r.left - c[0], -r.top - c[1]);
        m.postScale(outW / c[2], outH / c[3]);
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(photo, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        photo.recycle();
        OutputStream os = new FileOutputStream(outPath);
        try {
            if (!out.compress(format, quality, os)) {
                throw new IllegalStateException("cannot write " + outPath);
            }
        } finally {
            os.close();
            out.recycle();
        }
    }

    /** Bounds of a w x h image after the transform. */
    private static RectF turned(Matrix turn, int w, int h) {
        RectF r = new RectF(0, 0, w, h);
        turn.mapRect(r);
        return r;
    }

    /** {left, top, width, height} of the largest centred area of the aspect in w x h. */
    private static float[] centredCrop(float w, float h, float aspect) {
        float cw = w;
        float ch = w / aspect;
        if (ch > h) {
            ch = h;
            cw = h * aspect;
        }
        return new float[] {(w - cw) / 2, (h - ch) / 2, cw, ch};
    }

    /** Decodes a file through a stream; null when it cannot be read. */
    private static Bitmap read(String path, BitmapFactory.Options opts) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            return BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static Bitmap decode(String path, int maxW, int maxH) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        read(path, opts);
        int sample = 1;
        while (opts.outWidth / (sample * 2) >= maxW || opts.outHeight / (sample * 2) >= maxH) {
            sample *= 2;
        }
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        return read(path, opts);
    }

    private void refresh() {
        if (original == null) {
            setImageDrawable(null);
            return;
        }
        setImageBitmap(Bitmap.createBitmap(original, 0, 0, original.getWidth(),
                original.getHeight(), transform, true));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF img = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageMatrix().mapRect(img);
        img.offset(getPaddingLeft(), getPaddingTop());
        // The crop area is always the largest centred region of the ratio and cannot be moved or
        // resized by touch, unlike the library's adjustable crop window.
        float[] c = centredCrop(img.width(), img.height(), aspectX / (float) aspectY);
        RectF crop = new RectF(img.left + c[0], img.top + c[1],
                img.left + c[0] + c[2], img.top + c[1] + c[3]);
        canvas.drawRect(img.left, img.top, img.right, crop.top, shade);
        canvas.drawRect(img.left, crop.bottom, img.right, img.bottom, shade);
        canvas.drawRect(img.left, crop.top, crop.left, crop.bottom, shade);
        canvas.drawRect(crop.right, crop.top, img.right, crop.bottom, shade);
        canvas.drawRect(crop, frame);
    }
}
