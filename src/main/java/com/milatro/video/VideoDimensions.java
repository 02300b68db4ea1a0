/*
 * Immutable width and height pair, with presets of 1920x1080, 1280x720, 800x480 and 352x288.
 */
package com.milatro.video;

public class VideoDimensions {
    public static final VideoDimensions HD_1080P_VIDEO_DIMENSIONS = new VideoDimensions(1920, 1080);
    public static final VideoDimensions HD_720P_VIDEO_DIMENSIONS = new VideoDimensions(1280, 720);
    public static final VideoDimensions WVGA_VIDEO_DIMENSIONS = new VideoDimensions(800, 480);
    public static final VideoDimensions CIF_VIDEO_DIMENSIONS = new VideoDimensions(352, 288);

    public final int width;
    public final int height;

    /**
     * No checks are made, so zero or negative sizes are stored as given.
     */
    public VideoDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
