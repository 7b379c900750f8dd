// Stand-in for the device's system WebView provider, which Robolectric lacks: an installed WebView
// package, and a ServiceWorkerController. Robolectric's WebView loads no page, so no service worker
// asks the client that Capacitor's bridge sets.
// robolectric.properties names both shadows, so every Robolectric run has them.
package de.dortaza.contour;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class SystemWebView extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // Fixed package details, not the installed provider that the platform would report.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "137.0.0.0";
        return info;
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Returns null here, unlike the platform controller, which returns a settings
                // object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return CONTROLLER;
        }
    }
}
