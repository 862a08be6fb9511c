/*
 * Holds the numbers and title read from a SHOUTcast status page. parse builds a new instance per
 * page and returns null for a malformed one, while empty() returns one shared instance for the
 * no-info case.
 */
package com.miletia.trainsound.trainhorn;

/**
 * A SHOUTcast server's status, as its 7.html page gives it.
 */
class ShoutcastInfo {
    /**
     * No code in this class writes to it, so through this class its numbers stay 0 and nowPlaying
     * stays empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String nowPlaying = "";

    /**
     * The shared instance that stands for no info; callers compare against it by reference.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getNowPlaying() {
        return nowPlaying;
    }

    /**
     * Reads the status page: once the HTML tags are gone it is one line "current listeners,
     * status (1 online), peak, max, unique listeners, bitrate, song title". The title may hold
     * commas itself and may be empty. Returns null when the line has fewer than seven fields or
     * one of the first six is not a number.
     */
    static ShoutcastInfo parse(String page) {
        // Tags are stripped first, and the limit of 7 leaves the title, commas included, in the
        // last field. For "<body>12,1,40,100,30,128,A, B</body>" the fields become 12, 1, 40, 100,
        // 30, 128 and "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Trimmed, so an empty title gives an empty string, never null.
        info.nowPlaying = fields[6].trim();
        return info;
    }
}
