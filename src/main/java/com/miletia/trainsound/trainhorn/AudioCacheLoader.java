package com.miletia.trainsound.trainhorn;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (API contract only): to be replaced by the real implementation.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
