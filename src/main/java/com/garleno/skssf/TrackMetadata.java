/*
 * Holds one SHOUTcast v1 status reading and builds it from a comma-separated line. parse splits
 * the line into at most seven fields, reads six integers and keeps the rest as the stream title.
 * It returns null for a line that is short or not numeric. Parsed readings are always new objects,
 * so the shared EMPTY instance never equals one of them by reference.
 */
package com.garleno.skssf;

/**
 * What a station's status page tells about its stream: the stream title, whether it is online,
 * its listeners and its bitrate.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 1 when the station is online, 0 when it is not. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private String streamTitle = "";

    /** The shared instance standing for "no metadata"; callers compare it by reference. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads a SHOUTcast v1 status line, "current,status,peak,max,unique,bitrate,song title" (the
     * title may hold commas). Returns null when the line is not one.
     */
    public static TrackMetadata parse(String line) {
        if (line == null) {
            return null;
        }
        // The limit of 7 keeps every comma after the sixth inside the title, e.g.
        // "3,1,9,50,7,128,A, B" gives the title "A, B".
        String[] parts = line.trim().split(",", 7);
        if (parts.length < 6) {
            return null;
        }
        TrackMetadata md = new TrackMetadata();
        try {
            md.currentListeners = Integer.parseInt(parts[0].trim());
            md.status = Integer.parseInt(parts[1].trim());
            md.peakListeners = Integer.parseInt(parts[2].trim());
            md.maxListeners = Integer.parseInt(parts[3].trim());
            md.uniqueListeners = Integer.parseInt(parts[4].trim());
            md.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            // Any unreadable number discards the half-filled object, so no partial reading
            // escapes.
            return null;
        }
        // Six fields with no title still parse, and the title stays empty.
        md.streamTitle = (parts.length > 6) ? parts[6].trim() : "";
        return md;
    }
}
