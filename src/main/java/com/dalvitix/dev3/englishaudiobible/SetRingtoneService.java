package com.dalvitix.dev3.englishaudiobible;

import android.app.IntentService;
import android.content.Intent;

/**
 * Copies a track out to shared storage and sets it as the ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        throw new UnsupportedOperationException("TODO");
    }
}
