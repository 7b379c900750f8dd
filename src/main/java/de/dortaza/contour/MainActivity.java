package de.dortaza.contour;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import de.dortaza.contour.liveactivity.ContourLiveActivityPlugin;

public class MainActivity extends BridgeActivity {

    // The web client loads the bundled app shell at this virtual origin.
    private static final String HOME = "https://localhost/index.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ContourLiveActivityPlugin.class);
        // Saved state is dropped, so a recreated activity always starts fresh.
        super.onCreate(null);

        // Let the app shell's <a download> links hand the file to the system:
        // Android WebViews don't implement downloads and silently ignore them.
        // Handing off via ACTION_VIEW lets the user open/save/share it with
        // any app.
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) {
            webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                try {
                    // If no app handles the URL, the exception is swallowed and nothing happens.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                }
            });
        }

        // System back: hosted pages return to the app shell, other pages
        // rewind the WebView history; on the home page the activity handles
        // back itself, so Android closes the app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Bridge bridge = getBridge();
                WebView wv = bridge != null ? bridge.getWebView() : null;
                String url = wv != null ? wv.getUrl() : null;
                boolean onHome = url == null
                    || url.startsWith(HOME)
                    || url.equals(HOME.substring(0, HOME.length() - "index.html".length()))
                    || url.matches("^https://app\\.(first-host\\.example|second-host\\.example)/?(\\?.*)?$");

                // A tour or the Companion opened from the in-app shell loads
                // the hosted URL inside the same WebView; one back press must
                // exit that host page too, not just step inside its SPA
                // history.
                boolean onHostedPage = url != null
                    && (url.contains("/contour/tour-") || url.contains("/companion"));

                if (wv != null && onHostedPage) {
                    // Return to the in-app shell.
                    wv.loadUrl(HOME);
                } else if (wv != null && !onHome) {
                    if (wv.canGoBack()) {
                        wv.goBack();
                    } else {
                        wv.loadUrl(HOME); // host URL opened first in the WebView
                    }
                } else {
                    // Disabling this callback first lets the dispatcher skip it and fall through
                    // to the default back handling, which closes the app; while enabled, the
                    // nested call would re-enter this callback.
                    // Enabled again afterwards: the app may only go to the background.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }
}
