package com.cydaria.songs.lasthits;

/** PLACEHOLDER (issue "Track context menu"). */
public class UrlMetadataTask extends MetadataTask<String> {
    public UrlMetadataTask(UrlMetadataCallback callback) { }

    @Override
    protected Void doInBackground(String... urls) { return null; }
}
