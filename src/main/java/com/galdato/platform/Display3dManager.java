package com.galdato.platform;

/**
 * 3D output control. Format codes are -1 for 2D, 0 for auto, 2 side-by-side and 3 top-and-bottom.
 * No code 1 is defined.
 */
public interface Display3dManager {
    /** value of -1 for no-3d */
    public static final int FORMAT_2D                  = -1;
    /** value of  0 for 3d auto playback */
    public static final int FORMAT_3D_AUTO             =  0;
    /** value of  2 for 3d sidebyside format */
    public static final int FORMAT_3D_SIDE_BY_SIDE     =  2;
    /** value of  3 for 3d topandbottom format */
    public static final int FORMAT_3D_TOP_AND_BOTTOM   =  3;
    
    boolean tvSupports3d();

    int getFormat3d();
    boolean setFormat3d(int value, int hdmiMode3dValue);

    boolean getVideoPlaneParity();
    boolean setVideoPlaneParity(boolean parity);
}
