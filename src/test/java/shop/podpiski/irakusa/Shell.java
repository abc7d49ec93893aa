package shop.podpiski.irakusa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;


import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import gateway.GatewayStub;

import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Runs the app as the start does, and calls IrakusaShell methods the way Capacitor does. */
final class Shell {
    private static int calls;

    private Shell() { }

    /** MainActivity from the launcher's intent, then the GatewayActivity it starts. */
    static GatewayActivity launch() throws Exception {
        GatewayStub.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(main).getNextStartedActivity();
            if (next != null) return gateway(next);
        }
        throw new AssertionError("MainActivity started nothing");
    }

    static GatewayActivity gateway(String origin) throws Exception {
        GatewayStub.start();
        Context context = RuntimeEnvironment.getApplication();
        return gateway(new Intent(context, GatewayActivity.class).putExtra(GatewayConnection.ORIGIN_EXTRA, origin));
    }

    private static GatewayActivity gateway(Intent intent) {
        // Each test has new app folders, while FileProvider keeps the folders it saw for the process.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A device has a WebView package, and Capacitor reads its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(GatewayActivity.class, intent).setup().get();
    }

    /** Hands a PluginCall to IrakusaShell's handle and returns what Capacitor sends the page. */
    static JSONObject call(GatewayActivity activity, String method, JSObject options) throws Exception {
        return answer(activity, send(activity, method, options));
    }

    /** Hands a PluginCall to IrakusaShell's handle and returns its callback id. */
    static String send(GatewayActivity activity, String method, JSObject options) throws Exception {
        Bridge bridge = activity.getBridge();
        String id = "call-" + ++calls;
        bridge.getPlugin("IrakusaShell").invoke(method,
            new PluginCall(ReflectionHelpers.getField(bridge, "msgHandler"), "IrakusaShell", id, method, options));
        return id;
    }

    /** The next message to the page for that callback: {success, data} or {success, error}. */
    static JSONObject answer(GatewayActivity activity, String id) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            String prefix = "window.Capacitor.fromNative(";
            if (script != null && script.startsWith(prefix) && script.contains("\"callbackId\":\"" + id + "\"")) {
                // Read once: a later answer to the same callback must be a new message.
                webView.evaluateJavascript("", null);
                return new JSONObject(script.substring(prefix.length(), script.length() - 1));
            }
        }
        throw new AssertionError("no answer to " + id);
    }
}
