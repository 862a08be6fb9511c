/*
 * Callback through which tags are delivered; TrackInfoTagsListener is the implementation shown
 * here.
 */
package com.miletia.trainsound.trainhorn;

interface TrackTagsListener {
    /**
     * Receives the track's tags, or null when it has none.
     */
    void onTrackTags(TrackTags tags);
}
