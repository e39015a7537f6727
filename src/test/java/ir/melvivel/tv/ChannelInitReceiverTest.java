/*
 * Checks that broadcasting TvContract.ACTION_INITIALIZE_PROGRAMS to this package queues two unique
 * works on the test WorkManager. The first, tikaa_channel, repeats every four hours, and the
 * second, tikaa_channel_now, runs once after 20 seconds; both need a connected network. A second
 * broadcast must keep the periodic work but put a fresh one-time work under its name.
 */
package ir.melvivel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Looper;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelInitReceiverTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Blocks on the future and fails unless the name holds exactly one work, so a repeated
     * broadcast that adds duplicates is caught.
     */
    private WorkInfo only(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get();
        assertEquals(1, infos.size());
        return infos.get(0);
    }

    /**
     * setPackage makes the broadcast explicit so this app's receiver gets it; idling the main
     * looper delivers it before WorkManager is read.
     */
    private void initializePrograms() {
        ctx.sendBroadcast(new Intent(TvContract.ACTION_INITIALIZE_PROGRAMS).setPackage(ctx.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void initializeProgramsQueuesPeriodicAndOneTimeWork() throws Exception {
        // The synchronous test WorkManager must be in place before the broadcast queues any work.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        initializePrograms();
        WorkInfo periodic = only("tikaa_channel");
        WorkInfo now = only("tikaa_channel_now");
        assertEquals(TimeUnit.HOURS.toMillis(4), periodic.getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, periodic.getConstraints().getRequiredNetworkType());
        assertEquals(null, now.getPeriodicityInfo());
        assertEquals(20_000, now.getInitialDelayMillis());
        assertEquals(NetworkType.CONNECTED, now.getConstraints().getRequiredNetworkType());

        // Same id means the periodic work was kept; a different id means the one-time work was
        // replaced.
        initializePrograms();
        assertEquals(periodic.getId(), only("tikaa_channel").getId());
        assertNotEquals(now.getId(), only("tikaa_channel_now").getId());
    }
}
