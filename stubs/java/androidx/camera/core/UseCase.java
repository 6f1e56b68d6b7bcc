// Stand-in for CameraX's UseCase (androidx.camera.core, old alpha API).
package androidx.camera.core;

public abstract class UseCase {
}
