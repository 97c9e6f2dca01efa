package com.cydaria.songs.lasthits;

/** PLACEHOLDER (issue "Track context menu"). */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String streamTitle = "";

    public static ShoutcastInfo empty() { return EMPTY; }
    public String getStreamTitle() { return streamTitle; }
}
