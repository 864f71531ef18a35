/*
 * A mutable holder for one video's location, format, frame size, frame rate, bitrates, duration
 * and size, with public fields and no checks.
 */
package com.fendefen.videocompress.models;

public class VideoInfo {
    public String extension;
    public String mimeType;
    public String path;
    public String destinationPath;
    public String inputUriString;
    public int width, fps;
    public int height;
    public long audioBitrate;
    public long videoBitrate;
    public long totalBitrate;
    public double duration;
    public long size;
    public String name;
}
