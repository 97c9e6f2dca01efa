package com.cydaria.songs.lasthits;

/** PLACEHOLDER (issue "Download cache"). */
public class FileDeleter {
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    public FileDeleter(DeleteCallback callback) { }
    public void execute(String path) { }
}
