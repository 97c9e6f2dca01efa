package com.cydaria.songs.lasthits;

import android.os.AsyncTask;

/** PLACEHOLDER (issue "Track context menu"). */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {
}
