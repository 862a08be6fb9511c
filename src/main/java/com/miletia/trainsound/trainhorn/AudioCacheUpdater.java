package com.miletia.trainsound.trainhorn;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (API contract only): to be replaced by the real implementation.
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
