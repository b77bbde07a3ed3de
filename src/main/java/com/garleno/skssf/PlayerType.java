/*
 * A single-constant enum naming the playback mode; STREAM is its only value.
 */
package com.garleno.skssf;

/**
 * How the app plays its audio: STREAM plays it as it arrives.
 */
public enum PlayerType {
    STREAM
}
