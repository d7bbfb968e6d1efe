/*
 * Handles any broadcast, without checking its action, by passing the application context to
 * LichQuet.lenLich(false), then to LichQuet.henNgay with 60_000.
 */
package vn.io.thaytramtinhoc.khotuluu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        LichQuet.lenLich(app, false);
        LichQuet.henNgay(app, 60_000);
    }
}
