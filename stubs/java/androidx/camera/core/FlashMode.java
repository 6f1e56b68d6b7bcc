// Stand-in for CameraX's FlashMode (androidx.camera.core, old alpha API).
package androidx.camera.core;

/**
 * Only AUTO here; CameraX also has ON and OFF.
 */
public enum FlashMode { AUTO }
