/*
 * Robolectric tests that start MainActivity with its Capacitor bridge and check how its WebView
 * handles back and download links. visit() records a page in the shadow WebView's history and
 * loads it, and back() presses back and reads the URL left in the WebView. Each test follows a
 * path of pages and asserts where back lands and whether the activity finishes.
 */
package de.dortaza.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Back from a page on another host lands here, with the index path that the bare start URL
     * lacks.
     */
    private static final String HOME = "https://localhost/index.html";

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // setup() runs the activity through create, start and resume, so the bridge and its
        // WebView exist, and every test gets a fresh activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    private void visit(String url) {
        // Pushes a history entry so the page counts as visited for back navigation, while the
        // tests that call loadUrl directly load a page without one.
        shadowOf(webView).pushEntryToHistory(url);
        webView.loadUrl(url);
    }

    private String back() {
        // Going through the dispatcher runs whatever back handling MainActivity registers, just as
        // a device back press would.
        activity.getOnBackPressedDispatcher().onBackPressed();
        return webView.getUrl();
    }

    @Test
    public void startsTheBridgeOnTheAppShell() {
        assertEquals("https://localhost", webView.getUrl());
    }

    @Test
    public void backLeavesHostedPagesForTheShell() {
        visit("https://localhost/settings");
        // After settings and then a page on another host, back skips the settings entry and goes
        // to HOME.
        visit("https://app.first-host.example/contour/tour-1");
        assertEquals(HOME, back());
        visit("https://app.second-host.example/companion");
        assertEquals(HOME, back());
        // Back loaded the shell instead of closing the app.
        assertFalse(activity.isFinishing());

        // Back on the shell closes the app.
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backRewindsOtherPagesOrLoadsTheShell() {
        visit("https://localhost/settings");
        visit("https://localhost/settings/units");
        // A page on localhost rewinds one history entry, from units to settings.
        assertEquals("https://localhost/settings", back());

        // This page on another host has no history entry, and back still goes to HOME.
        webView.loadUrl("https://app.first-host.example/contour/day");
        assertEquals(HOME, back());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOnTheHostedHomeClosesTheApp() {
        // The host root, even with a query, counts as the hosted home, so back closes the app.
        webView.loadUrl("https://app.first-host.example/?day=3");
        back();
        assertTrue(activity.isFinishing());

        // Back stays with the pages after the user returns to the app.
        visit("https://app.first-host.example/contour/tour-1");
        // The same activity object keeps handling back after it was marked as finishing.
        assertEquals(HOME, back());
    }

    @Test
    public void downloadLinksOpenInAnotherApp() {
        String url = "https://localhost/export/day.gpx";
        // Calls the download listener that the activity set on the WebView, with a GPX MIME type
        // and a length of 10.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "application/gpx+xml", 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());

        // With no app for the link, nothing happens.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "application/gpx+xml", 10);
        assertFalse(activity.isFinishing());
    }
}
