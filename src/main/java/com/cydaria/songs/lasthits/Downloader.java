package com.cydaria.songs.lasthits;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/** PLACEHOLDER (issue "Download cache"). */
public final class Downloader {
    public interface ProgressListener {
        int getProgressStep();
        boolean onProgress(long downloadedBytes);
        void setTotalBytes(long totalBytes);
    }

    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        throw new IOException("not written yet");
    }
}
