package com.cydaria.songs.lasthits;

/** What a track entry is, as the track types array names it ("asset", "remote", "live"). */
public enum TrackType {
    ASSET, REMOTE, LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    static TrackType parse(String type) {
        if ("live".equalsIgnoreCase(type)) {
            return LIVE_STREAM;
        }
        return "remote".equalsIgnoreCase(type) ? REMOTE : ASSET;
    }
}
