/*
 * A plain mutable holder with no checks; TrackInfoTagsListener copies its fields as they are.
 */
package com.miletia.trainsound.trainhorn;

/**
 * The tags read from a track.
 */
final class TrackTags {
    String artist;
    String album;
    String year;
}
