package com.cydaria.songs.lasthits;

/** PLACEHOLDER (issue "Track context menu"). */
public class StreamInfoTask extends MetadataTask<String> {
    public interface Callback {
        void onShoutcastInfo(ShoutcastInfo info);
        void onStreamResult(String url, int code);
    }

    public StreamInfoTask(Callback callback) { }

    @Override
    protected Void doInBackground(String... urls) { return null; }
}
