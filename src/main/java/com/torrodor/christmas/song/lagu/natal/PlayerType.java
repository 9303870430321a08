package com.torrodor.christmas.song.lagu.natal;

/**
 * How tracks are played: STREAM plays each from its source as it goes.
 */
public enum PlayerType {
    STREAM
}
