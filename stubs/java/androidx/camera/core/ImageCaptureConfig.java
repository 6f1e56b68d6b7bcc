// Stand-in for CameraX's ImageCaptureConfig (androidx.camera.core, old alpha API).
package androidx.camera.core;

import android.util.Size;

public final class ImageCaptureConfig {
    /**
     * Always returns valueIfMissing, since the builder here keeps no settings.
     */
    public Size getTargetResolution(Size valueIfMissing) {
        return valueIfMissing;
    }

    public static final class Builder {
        public Builder setCaptureMode(ImageCapture.CaptureMode mode) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setFlashMode(FlashMode flashMode) {
            return this;
        }

        public ImageCaptureConfig build() {
            return new ImageCaptureConfig();
        }
    }
}
