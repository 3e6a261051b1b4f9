/*
 * Accepts broadcasts and does nothing with them, because onReceive has an empty body.
 */
package com.melvetia.sultan_omani;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    public void onReceive(final Context context, final Intent intent)
    {
    }
}
