/*
 * Launches the app through MainActivity the way a launcher would. It then checks that
 * GatewayActivity received the chosen origin, loaded it in the WebView, and installed
 * AppWebViewClient and the IrakusaShell plugin.
 */
package shop.podpiski.irakusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherHandsTheChosenGatewayToGatewayActivity() throws Exception {
        GatewayActivity activity = Shell.launch();
        // The stand-in's settings list api-eu first, and it is up.
        String chosen = "https://api-eu.service.example";
        assertEquals(chosen, activity.getIntent().getStringExtra(GatewayConnection.ORIGIN_EXTRA));
        WebView webView = activity.getBridge().getWebView();
        // The origin is loaded exactly as chosen, with no path added.
        assertEquals(chosen, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof AppWebViewClient);
        assertNotNull(activity.getBridge().getPlugin("IrakusaShell"));
    }
}
