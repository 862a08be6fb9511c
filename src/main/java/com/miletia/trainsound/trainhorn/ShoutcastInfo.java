package com.miletia.trainsound.trainhorn;

// SKELETON (API contract only): to be replaced by the real implementation.
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static ShoutcastInfo empty() { return EMPTY; }

    String getNowPlaying() { return ""; }
}
