/*
 * A plain mutable holder whose fields start as "", so an unset tag reads as empty rather than
 * null.
 */
package com.garleno.skssf;

/**
 * The tags of an audio file: its title, artist, album and year ("" where the file has none).
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
