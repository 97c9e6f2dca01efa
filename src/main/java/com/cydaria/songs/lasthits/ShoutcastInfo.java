package com.cydaria.songs.lasthits;

/** What a Shoutcast server's statistics page (7.html) tells about its stream. */
public class ShoutcastInfo {
    /** The one "no info" instance; callers compare with it by identity. */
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

    /**
     * Parses a 7.html body, "&lt;html&gt;&lt;body&gt;CURRENTLISTENERS,STATUS,PEAKLISTENERS,
     * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;". The title may hold
     * commas. Null when the body is not such a page.
     */
    static ShoutcastInfo parse(String html) {
        int start = html.indexOf("<body>");
        int end = html.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = html.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.streamTitle = fields[6].trim();
        return info;
    }
}
