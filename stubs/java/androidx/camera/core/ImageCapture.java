// Stand-in for CameraX's ImageCapture (androidx.camera.core, old alpha API): takePicture writes a plain page JPEG.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {
    public enum CaptureMode { MAX_QUALITY }

    public enum ImageCaptureError { FILE_IO_ERROR }

    public interface OnImageSavedListener {
        void onImageSaved(File file);

        void onError(ImageCaptureError useCaseError, String message, Throwable cause);
    }

    public ImageCapture(ImageCaptureConfig config) {
    }

    /**
     * Writes the file on the calling thread before returning, where CameraX captures
     * asynchronously; only the callback goes through the executor.
     */
    public void takePicture(final File file, Executor executor, final OnImageSavedListener listener) {
        Bitmap bitmap = Bitmap.createBitmap(1100, 1425, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.DKGRAY);
        new Canvas(bitmap).drawRect(150, 150, 950, 1275, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (final IOException e) {
            executor.execute(() -> listener.onError(ImageCaptureError.FILE_IO_ERROR, e.toString(), e));
            return;
        }
        executor.execute(() -> listener.onImageSaved(file));
    }
}
