package com.syvatec.lagusedihbanget;

/**
 * How AudioService plays a track. Its ordinal travels in the PLAYER_TYPE extra (0 = STREAM).
 */
public enum PlayerType {
    STREAM
}
