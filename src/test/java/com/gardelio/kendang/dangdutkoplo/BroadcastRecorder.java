package com.gardelio.kendang.dangdutkoplo;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: records, in order, the local broadcasts of the given actions in the DEFAULT category
 * (as the app's services send them) until it is unregistered.
 */
class BroadcastRecorder extends BroadcastReceiver {
    final List<Intent> intents = new ArrayList<>();
    private final Context context;

    /** Registers for prefix + each name. */
    BroadcastRecorder(Context context, String prefix, String... names) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /** Idles the main looper until a broadcast is recorded (5 s at most) and takes out the first one. */
    Intent next(String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (intents.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no " + what, intents.isEmpty());
        return intents.remove(0);
    }
}
