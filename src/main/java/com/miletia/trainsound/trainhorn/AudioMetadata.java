package com.miletia.trainsound.trainhorn;

// SKELETON (API contract only): to be replaced by the real implementation.
class AudioMetadata {
    ShoutcastInfo getShoutcastInfo() { return ShoutcastInfo.empty(); }
}
