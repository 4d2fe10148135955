package com.galdato.platform;

/**
 * GenericPlatform returns null for this manager, so check before use.
 */
public interface Osd3dManager {

    /**
     * Sets new 3D osd depth
     * @param depth - 3d osd depth
     * @return true on success
     */
    boolean setOsd3dDepth(int depth);

    /**
     * Get current 3D osd depth
     * @return depth value in percent
     */
    int getOsd3dDepth();
}
