/*
 * Tests how the app picks and remembers a gateway origin, how it reads the Android update entry
 * and where the package catalog comes from. GatewayConnection.discover and readOrigins run against
 * a running GatewayStub, and GatewayStub.stop shows the fallbacks. Each test that stops the server
 * restarts it in a finally block, because other tests expect it up. Shell.gateway also starts the
 * server, so activities that must see it stopped are built before the stop.
 */
package shop.podpiski.irakusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;

import gateway.GatewayStub;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Discovery, the update check and the package catalog against the gateway and store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    private static final String EU = "https://api-eu.service.example";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences file in which discover keeps the "last-origin" it chose.
     */
    private final SharedPreferences saved = context.getSharedPreferences("gateway-connection", Context.MODE_PRIVATE);

    @Test
    public void discoveryChoosesAnUpOriginFromTheSettingsAndSavesIt() throws Exception {
        // Starting the server again is harmless if it is already up; discover needs a reachable
        // origin from the settings.
        GatewayStub.start();
        assertEquals(EU, GatewayConnection.discover(context));
        assertEquals(EU, saved.getString("last-origin", null));
    }

    @Test
    public void settingsDropUntrustedEntriesAndInvalidLists() throws JSONException {
        // Of the four entries, only EU is kept: another https host, the number 5 and an http
        // origin are all dropped.
        assertEquals(List.of(EU), List.copyOf(GatewayConnection.readOrigins(
            "{\"schemaVersion\":1,\"gatewayOrigins\":[\"https://evil.example\",5,\"" + EU + "\","
                + "\"http://api.service.example\"]}")));
        // Five entries of EU give an empty result, so the whole list is dropped rather than
        // trimmed.
        assertEquals(0, GatewayConnection.readOrigins(
            "{\"schemaVersion\":1,\"gatewayOrigins\":[\"" + EU + "\",\"" + EU + "\",\"" + EU + "\",\"" + EU + "\",\"" + EU + "\"]}").size());
        // A schemaVersion other than 1 gives an empty result.
        assertEquals(0, GatewayConnection.readOrigins("{\"schemaVersion\":2,\"gatewayOrigins\":[\"" + EU + "\"]}").size());
    }

    @Test
    public void withNothingUpTheSavedOriginStaysElseTheDefault() throws Exception {
        GatewayStub.stop();
        try {
            // With nothing reachable, a saved origin that passes the rules is returned as it is.
            saved.edit().putString("last-origin", EU).commit();
            assertEquals(EU, GatewayConnection.discover(context));
            // A saved origin outside the rules gives DEFAULT_ORIGIN instead.
            saved.edit().putString("last-origin", "https://evil.example").commit();
            assertEquals(GatewayConnection.DEFAULT_ORIGIN, GatewayConnection.discover(context));
        } finally {
            GatewayStub.start();
        }
    }

    @Test
    public void checkUpdateReportsTheGatewaysNewerApk() throws Exception {
        // The server lists 1.7.0, and the installed version reads as 1.6.3; the relative APK path
        // comes back joined to the origin.
        JSONObject answer = Shell.call(Shell.gateway(EU), "checkUpdate", new JSObject());
        JSONObject data = answer.getJSONObject("data");
        assertEquals("available", data.getString("status"));
        assertEquals("1.7.0", data.getString("version"));
        assertEquals(EU + "/assets/app/irakusa-1.7.0.apk", data.getString("url"));
        assertEquals("1.6.3", data.getString("installed"));
    }

    @Test
    public void updateManifestRules() throws Exception {
        // Builds the activity on EU first; the URL assertion below expects relative paths joined
        // to EU.
        Shell.gateway(EU);
        assertEquals("current", ShellPlugin.readAndroidUpdate(update("1.6.3", "/assets/app/a.apk"), "1.6.3").getString("status"));
        // The same or an older version reads as "current"; a manifest without an "android" key
        // reads as "unlisted".
        assertEquals("current", ShellPlugin.readAndroidUpdate(update("1.5.9", "/assets/app/a.apk"), "1.6.3").getString("status"));
        assertEquals("unlisted", ShellPlugin.readAndroidUpdate("{}", "1.6.3").getString("status"));
        // Versions compare part by part as numbers: 1.10.0 is newer than 1.6.3, although "1.10"
        // sorts before "1.6" as text.
        assertEquals(EU + "/assets/app/a.apk", ShellPlugin.readAndroidUpdate(update("1.10.0", "/assets/app/a.apk"), "1.6.3").getString("url"));
        // A two-part version, or a URL on another host, throws JSONException instead of returning
        // a status.
        assertThrows(JSONException.class, () -> ShellPlugin.readAndroidUpdate(update("1.7", "/assets/app/a.apk"), "1.6.3"));
        assertThrows(JSONException.class, () -> ShellPlugin.readAndroidUpdate(update("1.7.0", "https://evil.example/assets/app/a.apk"), "1.6.3"));
    }

    /**
     * Builds a manifest holding only the "android" entry.
     */
    private static String update(String version, String url) throws JSONException {
        return new JSONObject().put("android", new JSONObject().put("version", version).put("url", url)).toString();
    }

    @Test
    public void catalogComesLiveThenFromMemoryThenSavedThenBundled() throws Exception {
        GatewayActivity activity = Shell.gateway(EU);
        JSONObject live = Shell.call(activity, "getCatalog", new JSObject()).getJSONObject("data");
        assertEquals("live", live.getString("source"));
        JSONArray services = live.getJSONArray("services");
        assertEquals(2, services.length());
        // The live list keeps the server's order, and the first service has no "note" field.
        assertEquals("products-190", services.getJSONObject(0).getString("id"));
        assertEquals(2, services.getJSONObject(0).getJSONArray("items").length());
        assertFalse(services.getJSONObject(0).has("note"));
        assertEquals("products-187", services.getJSONObject(1).getString("id"));
        // A second call on the same activity answers from memory.
        assertEquals("cache", Shell.call(activity, "getCatalog", new JSObject()).getJSONObject("data").getString("source"));
        // These activities are built while the server is up, because Shell.gateway would start it
        // again.
        GatewayActivity second = Shell.gateway(EU);
        GatewayActivity third = Shell.gateway(EU);
        GatewayStub.stop();
        try {
            JSONObject saved = Shell.call(second, "getCatalog", new JSObject()).getJSONObject("data");
            assertEquals("saved", saved.getString("source"));
            // With the server down, a new activity reads the list saved from the live answer,
            // unchanged.
            assertEquals(services.toString(), saved.getJSONArray("services").toString());
            // Clearing the "irakusa" preferences removes the saved copy, so the next activity
            // falls back to the list packaged with the app.
            context.getSharedPreferences("irakusa", Context.MODE_PRIVATE).edit().clear().commit();
            JSONObject bundled = Shell.call(third, "getCatalog", new JSObject()).getJSONObject("data");
            assertEquals("bundled", bundled.getString("source"));
            assertEquals(0, bundled.getJSONArray("services").getJSONObject(1).getJSONArray("items").length());
        } finally {
            GatewayStub.start();
        }
    }
}
