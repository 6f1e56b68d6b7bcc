// Stand-in for CameraX's AspectRatio (androidx.camera.core, old alpha API).
package androidx.camera.core;

/**
 * Only 16:9 here; CameraX also has RATIO_4_3.
 */
public enum AspectRatio { RATIO_16_9 }
