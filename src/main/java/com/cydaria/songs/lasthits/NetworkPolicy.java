package com.cydaria.songs.lasthits;

/** PLACEHOLDER (issue "Download cache"). */
final class NetworkPolicy {
    static boolean canDownload() { return false; }
}
