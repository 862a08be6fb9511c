package com.miletia.trainsound.trainhorn;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (API contract only): to be replaced by the real implementation.
public class SetRingtoneService extends IntentService {
    static final String AUDIO_ITEM = "com.miletia.trainsound.trainhorn.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.miletia.trainsound.trainhorn.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.miletia.trainsound.trainhorn.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() { super("SetRingtoneService"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
