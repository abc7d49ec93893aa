package shop.podpiski.irakusa;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see README): runs the app in Robolectric as a launcher would, with the gateway
 * stand-in up, and prints the app's own log and the URL the WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        GatewayActivity activity = Shell.launch();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("Irakusa")) System.out.println("log " + item.tag + ": " + item.msg);
        }
        System.out.println("WebView loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    }
}
