package de.dortaza.contour.liveactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import de.dortaza.contour.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Calls the plugin as the web layer does, through the bridge's "androidBridge" interface. */
@RunWith(RobolectricTestRunner.class)
public class ContourLiveActivityPluginTest {

    /**
     * Kept so that tests can deliver newIntent and reach the application after launch.
     */
    private ActivityController<MainActivity> controller;

    private Bridge launch(Intent intent) {
        // The intent becomes the activity's launch intent, so a contour link can be present from
        // the start.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get().getBridge();
    }

    private Bridge launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** The last answer the bridge evaluated in the WebView: {callbackId, success, data | error}. */
    private static JSObject answer(Bridge bridge) throws Exception {
        // Runs the main looper so that any evaluation the bridge posted has run before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // Keeps the text between the first '(' and the last ')', so for f({"success":true}) it
        // parses {"success":true}, and parentheses inside the JSON do not cut it short.
        return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private static void post(Bridge bridge, String method, String options) throws Exception {
        // The object the bridge registered under the name "androidBridge" is what receives the web
        // layer's messages.
        MessageHandler web = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // The callbackId reuses the method name, so replies and events can be matched to it, and
        // options is inserted as raw text, so it must be a valid JSON object.
        web.postMessage("{\"callbackId\":\"" + method + "\",\"pluginId\":\"ContourLiveActivity\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        // Plugin methods run on the bridge's task thread: wait until it has run this one.
        CountDownLatch done = new CountDownLatch(1);
        // This task is queued behind the plugin call on the same thread, so the latch opens only
        // after that call has run, and the 10-second limit fails the test instead of hanging it.
        bridge.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static JSObject call(Bridge bridge, String method, String options) throws Exception {
        post(bridge, method, options);
        return answer(bridge);
    }

    private static void listenForActions(Bridge bridge) throws Exception {
        // Nothing is read here, because this listener's events later arrive under the callbackId
        // "addListener".
        post(bridge, "addListener", "{\"eventName\":\"action\"}");
    }

    @Test
    public void isAvailableTellsWhetherNotificationsAreAllowed() throws Exception {
        Bridge bridge = launch();
        // Without a granted POST_NOTIFICATIONS permission, available is true while live and
        // enabled are false.
        JSObject data = call(bridge, "isAvailable", "{}").getJSObject("data");
        assertTrue(data.getBool("available"));
        assertFalse(data.getBool("live"));
        assertFalse(data.getBool("enabled"));

        // Granting the permission on the same running app turns enabled to true.
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(call(bridge, "isAvailable", "{}").getJSObject("data").getBool("enabled"));
    }

    @Test
    public void updateRejectsBelowAndroid16() throws Exception {
        // Under the SDK this test runs on, update answers success false with the error message
        // "legacy".
        JSObject answer = call(launch(), "update", "{\"title\":\"Heute\",\"progress\":0.5}");
        assertFalse(answer.getBool("success"));
        assertEquals("legacy", answer.getJSObject("error").getString("message"));
    }

    @Test
    public void endRemovesTheNotification() throws Exception {
        Bridge bridge = launch();
        NotificationManager nm = (NotificationManager) bridge.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 4711 is posted directly through NotificationManager, so end is
        // checked without calling update.
        nm.notify(4711, new Notification.Builder(bridge.getContext(), "contour_today").build());

        assertTrue(call(bridge, "end", "{}").getBool("success"));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aLaunchFromTheNotificationReachesALaterListener() throws Exception {
        // The host "la" with the path "map" names the action that the listener should later
        // receive.
        Bridge bridge = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("contour://la/map")));
        listenForActions(bridge);
        // The action from the launch intent is held until a listener is added and then delivered
        // to it.
        assertEquals("map", answer(bridge).getJSObject("data").getString("action"));
    }

    @Test
    public void tapsWhileRunningBecomeActionEvents() throws Exception {
        Bridge bridge = launch();
        listenForActions(bridge);

        // A link arriving while the app runs goes through onNewIntent and reaches the listener
        // that is already registered.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("contour://la/locate")));
        JSObject event = answer(bridge);
        assertEquals("addListener", event.getString("callbackId"));
        assertEquals("locate", event.getJSObject("data").getString("action"));

        // Other hosts and actions give no event.
        String last = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("contour://other/map")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("contour://la/share")));
        // Runs any posted evaluation before comparing, so that a stray event would show up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, shadowOf(bridge.getWebView()).getLastEvaluatedJavascript());
    }
}
