/*
 * Turns the body of a SHOUTcast 7.html status page into a ShoutcastMetadata: parse takes the text
 * between the body tags, splits it into seven comma-separated fields and fills the public counters
 * and the song title. Any page that does not fit gives null. empty() hands out one shared instance
 * whose counters are all 0 and whose title is "", so its status reads as offline.
 */
package com.dalvitix.dev3.englishaudiobible;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A live stream's status, as its SHOUTcast status page 7.html gives it.
 */
public class ShoutcastMetadata {
    /** The text between the body tags of 7.html. */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The one "no status" value; callers compare with it by reference. */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    /** 0 when the stream is offline. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The value that stands for "no status".
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html page, whose body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE (the song title may hold commas itself); null when it is not
     * such a page.
     */
    public static ShoutcastMetadata parse(String body) {
        // find() searches anywhere in the page, and the greedy DOTALL group runs from the first
        // <body> to the last </body>, across line breaks; body must not be null.
        Matcher matcher = BODY.matcher(body);
        if (!matcher.find()) {
            return null;
        }
        // The limit of 7 leaves every comma after the sixth field in the title:
        // "5,1,9,100,4,128,Psalm 23, read" gives the title "Psalm 23, read", while six or fewer
        // fields give null.
        String[] values = matcher.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        ShoutcastMetadata result = new ShoutcastMetadata();
        try {
            result.currentListeners = Integer.parseInt(values[0].trim());
            // The second field is the status, not the first; the body order differs from the field
            // order.
            result.status = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = values[6].trim();
        return result;
    }

    /**
     * The song now playing; "" when there is none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
