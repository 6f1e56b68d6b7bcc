// Stand-in for CameraX (androidx.camera.core, old alpha API): binding is a no-op.
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

public final class CameraX {
    /**
     * Only BACK here; CameraX also has FRONT.
     */
    public enum LensFacing { BACK }

    public static void unbindAll() {
    }

    public static void bindToLifecycle(LifecycleOwner owner, UseCase... useCases) {
    }
}
