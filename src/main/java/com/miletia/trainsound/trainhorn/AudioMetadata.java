/*
 * Holds the result a metadata task hands to its listener: a file's artist, album and year tags, or
 * through getShoutcastInfo the status of a stream.
 */
package com.miletia.trainsound.trainhorn;

/**
 * What a metadata task found: a file's tags (null when absent) or a stream's status.
 */
class AudioMetadata {
    final String artist;
    final String album;
    final String year;
    private final ShoutcastInfo shoutcastInfo;

    AudioMetadata(String artist, String album, String year, ShoutcastInfo shoutcastInfo) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.shoutcastInfo = shoutcastInfo;
    }

    /**
     * The stream's status, or {@link ShoutcastInfo#empty()} for a file.
     */
    ShoutcastInfo getShoutcastInfo() {
        return shoutcastInfo;
    }
}
