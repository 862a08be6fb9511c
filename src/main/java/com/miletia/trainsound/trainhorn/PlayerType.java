package com.miletia.trainsound.trainhorn;

/**
 * How remote tracks are played: streamed, or downloaded into the cache first.
 */
enum PlayerType { STREAM, DOWNLOAD }
