/*
 * Robolectric tests that InvokeYDLogManager.init passes the app's manifest ids to the SDK classes,
 * and that sendYDLog delivers an event through SsjjFNLogManager.httpHandler on a separate looper
 * thread. SsjjFNLogManager.delivered records each event with the thread that ran it, and the
 * assertions read that record.
 */
package com.lanvelor.fnsdk.tool.crashcatch2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.lanvelor.fnsdk.core.SsjjFNLogManager;
import com.lanvelor.fnsdk.core.log2.ChannelEnv;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InvokeYDLogManagerTest {

    private Application app;

    @Before
    public void initWithMetaData() {
        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.lanvelor.fnsdk.FNGID", "11");
        metaData.putString("com.lanvelor.fnsdk.FNPID", "22");
        metaData.putString("com.lanvelor.fnsdk.PLAT_CHANNEL", "33");
        metaData.putInt("fn_oversea_id", 1);
        // Meta-data goes into Robolectric's package record before init, because init reads it
        // through the PackageManager.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        InvokeYDLogManager.getInstance().init(app);
    }

    @Test
    public void initStartsTheSdkWithTheAppsIdsAndOverseaId() {
        // These values reach the SDK classes only through init's reflective calls.
        assertSame(app, SsjjFNLogManager.getInstance().context);
        assertEquals("11", ChannelEnv.fngid);
        assertEquals("22", ChannelEnv.fnpid);
        assertEquals("33", ChannelEnv.fnchannel);
        assertEquals(1, InvokeYDLogManager.overseaId);
    }

    @Test
    public void sendYDLogDeliversTheEventOnItsOwnLooperThreadThenRestoresTheMainHandlerAndEndsTheThread() throws InterruptedException {
        SsjjFNLogManager.delivered.clear();
        // The size is checked without waiting, so sendYDLog must return only after the event is
        // delivered.
        FNUploadManager.sendYDLog("tag", "label", "info");

        assertEquals(1, SsjjFNLogManager.delivered.size());
        SsjjFNLogManager.Delivery delivery = SsjjFNLogManager.delivered.get(0);
        assertEquals("tag", delivery.event);
        // SsjjFNParams keeps insertion order, so this string fixes the order event, eventname,
        // eventvalue.
        assertEquals("{event=tag, eventname=label, eventvalue=info}", delivery.params.toString());
        assertNotSame(Thread.currentThread(), delivery.thread);
        // Once sendYDLog returns, the static httpHandler must run on the main looper again.
        assertSame(Looper.getMainLooper(), SsjjFNLogManager.httpHandler.getLooper());

        // Runs the paused main looper 1.5 s ahead so any delayed task that ends the event thread
        // runs; join then waits up to 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        delivery.thread.join(5000);
        assertFalse(delivery.thread.isAlive());
    }
}
