package com.cydaria.songs.lasthits;

import android.content.res.AssetFileDescriptor;

/** PLACEHOLDER (issue "Track context menu"). */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(UrlMetadataCallback callback) { }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) { return null; }
}
