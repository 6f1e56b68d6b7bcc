// Stand-in for CameraX's Preview (androidx.camera.core, old alpha API): no device, so no preview output.
package androidx.camera.core;

import android.graphics.SurfaceTexture;

public class Preview extends UseCase {
    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public interface PreviewOutput {
        SurfaceTexture getSurfaceTexture();
    }

    public Preview(PreviewConfig config) {
    }

    /**
     * Drops the listener, so onUpdated never runs.
     */
    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
    }
}
