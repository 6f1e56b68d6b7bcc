// Stand-in for CameraX's PreviewConfig (androidx.camera.core, old alpha API).
package androidx.camera.core;

public final class PreviewConfig {
    public static final class Builder {
        /**
         * Setters ignore their values, unlike CameraX.
         */
        public Builder setTargetAspectRatio(AspectRatio ratio) {
            return this;
        }

        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig();
        }
    }
}
