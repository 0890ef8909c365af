// Stand-in for the Android Image Cropper library's CropImageView (com.theartofdev.edmodo:android-image-cropper),
// which Maven Central does not serve. It shows the picture from a Uri upright and crops a centred square
// (when a fixed aspect ratio is on) or the whole picture; only what PictureCropDialog uses is here.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;
import java.io.InputStream;

public class CropImageView extends ImageView {

    /**
     * Only RECTANGLE exists here; the library's CropShape also has OVAL.
     */
    public enum CropShape { RECTANGLE }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** The cropped picture; it is already upright, so its rotation is always 0. */
    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) { this.bitmap = bitmap; }

        public Bitmap getBitmap() { return bitmap; }

        public int getRotation() { return 0; }
    }

    private static final int MAX_SIDE = 2048;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint shadePaint = new Paint();
    private Bitmap bitmap;
    private boolean fixedAspectRatio;
    private CropShape cropShape = CropShape.RECTANGLE;
    private OnCropImageCompleteListener listener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        shadePaint.setColor(0x99000000);
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        invalidate();
    }

    public CropShape getCropShape() { return cropShape; }

    public void setCropShape(CropShape cropShape) { this.cropShape = cropShape; }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) { this.listener = listener; }

    /** Decodes the picture off the main thread and shows it once it is ready. */
    public void setImageUriAsync(final Uri uri) {
        new Thread(() -> {
            final Bitmap decoded = decode(uri);
            mainHandler.post(() -> {
                bitmap = decoded;
                setImageBitmap(decoded);
            });
        }).start();
    }

    /** Crops off the main thread; the listener gets the result, or null when no picture is shown. */
    public void getCroppedImageAsync() {
        final Bitmap source = bitmap;
        new Thread(() -> {
            final CropResult result = source == null ? null : new CropResult(crop(source));
            mainHandler.post(() -> {
                if (listener != null) listener.onCropImageComplete(this, result);
            });
        }).start();
    }

    /**
     * Unlike the library, where the user drags and resizes the crop window, here the window is
     * always the centred square or the whole picture, and a fixed aspect ratio always means 1:1.
     */
    private Rect cropRect(Bitmap source) {
        int w = source.getWidth(), h = source.getHeight();
        if (!fixedAspectRatio) return new Rect(0, 0, w, h);
        int side = Math.min(w, h);
        int left = (w - side) / 2, top = (h - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    private Bitmap crop(Bitmap source) {
        Rect r = cropRect(source);
        return Bitmap.createBitmap(source, r.left, r.top, r.width(), r.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        // Shade what falls outside the crop window.
        RectF shown = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF window = new RectF(cropRect(bitmap));
        getImageMatrix().mapRect(shown);
        getImageMatrix().mapRect(window);
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(shown.left, shown.top, shown.right, window.top, shadePaint);
        canvas.drawRect(shown.left, window.bottom, shown.right, shown.bottom, shadePaint);
        canvas.drawRect(shown.left, window.top, window.left, window.bottom, shadePaint);
        canvas.drawRect(window.right, window.top, shown.right, window.bottom, shadePaint);
        canvas.restore();
    }

    /** The clockwise turn the picture's EXIF orientation asks for; 0 when it has none. */
    private int orientationDegrees(Uri uri) {
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) sample *= 2;
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap decoded;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in, null, options);
            }
            if (decoded == null) return null;
            int degrees = orientationDegrees(uri);
            if (degrees == 0) return decoded;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        } catch (Exception e) {
            return null;
        }
    }
}
