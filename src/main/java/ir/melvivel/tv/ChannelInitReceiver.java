/*
 * Hands any received broadcast to ChannelWorker.schedule, which queues the channel refresh work
 * only on API 26 and later.
 */
package ir.melvivel.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** ثبت اولیه کانال موزیک + زمان‌بند بروزرسانی. */
public class ChannelInitReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        ChannelWorker.schedule(context);
    }
}
