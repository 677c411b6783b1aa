/*
 * Checks that the module passes headset plugs, call-state changes and the pause broadcast on to
 * the page, and that each stops once the page is torn down. Each test opens a page through
 * PageTest and drives Android through Robolectric: broadcasts, the shadow TelephonyManager and the
 * shadow Application's list of started services. It reads what reached the page with takeEvents.
 * Because takeEvents also empties the log, a takeEvents call made before an action throws away
 * older events, so only that action's events are counted afterwards.
 */
package com.evdevo.elfspeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.evdevo.elfspeak.service.NotificationForegroundMonitorService;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

public class ListenersTest extends PageTest {

    /**
     * Clears the headset log, then sends a plug (state 1) and an unplug (state 0). It runs the
     * queued main-looper work and returns only the events those two broadcasts caused, oldest
     * first.
     */
    private List<JSONObject> plugAndUnplug() {
        takeEvents("headsetListener");
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Robolectric delivers these broadcasts on the main looper, so without this idle the list
        // read next would still be empty.
        idle(0);
        return takeEvents("headsetListener");
    }

    @Test
    public void aWiredHeadsetPluggedAndUnpluggedTellsThePage() {
        init(null);
        List<JSONObject> events = plugAndUnplug();
        assertEquals(2, events.size());
        assertEquals(1, events.get(0).getIntValue("state"));
        assertEquals(0, events.get(1).getIntValue("state"));
        // With no options, the event has no action field; the second init below passes action_name
        // true, and then the intent's action is included.
        assertNull(events.get(0).getString("action"));
        speaker.destorySpeaker();
        init(new JSONObject().fluentPut("action_name", true));
        assertEquals(Intent.ACTION_HEADSET_PLUG, plugAndUnplug().get(0).getString("action"));
    }

    @Test
    public void callStatesReachThePageUntilTheListenerIsStopped() {
        init(null);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE));
        takeEvents("telephoneListener");
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // CALL_STATE_RINGING is 1, so the page gets the platform's state number unchanged; OFFHOOK
        // below arrives as 2.
        assertEquals(1, takeEvents("telephoneListener").get(0).getIntValue("state"));
        speaker.distoryTelePhoneListener();
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(takeEvents("telephoneListener").isEmpty());
        // The listener is started twice on purpose; the size check below still expects one event
        // per change, so a double registration would fail it.
        speaker.initTelePhoneListener();
        speaker.initTelePhoneListener();
        // Drops anything the restarts fired, so only the OFFHOOK change is counted.
        takeEvents("telephoneListener");
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        List<JSONObject> events = takeEvents("telephoneListener");
        assertEquals(1, events.size());
        assertEquals(2, events.get(0).getIntValue("state"));
        // destorySpeaker must also end call-state events, as the empty list after the next change
        // shows.
        speaker.destorySpeaker();
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(takeEvents("telephoneListener").isEmpty());
    }

    @Test
    public void thePauseBroadcastStartsTheForegroundServiceOnceUntilThePageIsDestroyed() {
        init(null);
        // Two inits, yet the pause broadcast below must start the service only once.
        init(null);
        Application application = RuntimeEnvironment.getApplication();
        activity.sendBroadcast(new Intent("android.intent.action.PAUSE"));
        idle(0);
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(NotificationForegroundMonitorService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.hasExtra("notifyTitle"));
        // A second started service here would mean the two inits left two receivers behind.
        assertNull(shadowOf(application).getNextStartedService());
        // After onActivityDestroy, the same broadcast must start nothing.
        speaker.onActivityDestroy();
        activity.sendBroadcast(new Intent("android.intent.action.PAUSE"));
        idle(0);
        assertNull(shadowOf(application).getNextStartedService());
    }
}
