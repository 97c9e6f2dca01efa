package com.cydaria.songs.lasthits;

/** PLACEHOLDER (issue "Download cache"). */
final class NetworkState {
    static boolean isAvailable() { return false; }
}
