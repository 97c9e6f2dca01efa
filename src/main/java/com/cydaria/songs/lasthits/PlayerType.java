package com.cydaria.songs.lasthits;

/** How tracks are played: streamed as they load, or from the download cache. */
public enum PlayerType {
    STREAM, CACHE
}
