package com.cydaria.songs.lasthits;

import android.os.Environment;

/** Whether the cache may fetch or remove files: its directory needs writable external storage. */
final class NetworkPolicy {
    private NetworkPolicy() {
    }

    static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
