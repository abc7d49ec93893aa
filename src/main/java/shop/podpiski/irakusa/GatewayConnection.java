/*
 * Chooses the HTTPS gateway origin that the app's Capacitor web view loads, and builds a matching
 * configuration. discover reads origin lists from remote JSON settings, adds the stored last
 * origin and two built-in origins, probes them in parallel, and stores the winner. configuration
 * turns a chosen origin into a CapConfig and records it in the shared volatile field that origin()
 * reads. Both network phases go through firstAvailable, which favours list order over speed, and
 * every accepted origin must match the TRUSTED pattern. discover blocks on network calls for up to
 * two 2.5-second waits, so it must run off the main thread.
 */
package shop.podpiski.irakusa;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.CapConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GatewayConnection {
    /**
     * MainActivity puts the discovered origin into the launch intent under this key.
     */
    static final String ORIGIN_EXTRA = "gateway-origin";
    static final String DEFAULT_ORIGIN = "https://api-ru.service.example";
    private static final String LEGACY_ORIGIN = "https://api.service.example";
    private static final String LAST_ORIGIN = "last-origin";
    /**
     * All sources are fetched at once, and the first one in this order that yields a non-empty
     * origin list wins.
     */
    private static final String[] SETTINGS = {
        "https://service.example/irakusa-api/connection.json",
        DEFAULT_ORIGIN + "/assets/state/connection.json",
        LEGACY_ORIGIN + "/assets/state/connection.json"
    };
    private static final Pattern TRUSTED = Pattern.compile(
        "https://api(?:-[a-z0-9]+)*\\.service\\.example"
    );
    /**
     * Holds the origin of the last configuration call, starting at DEFAULT_ORIGIN; volatile so a
     * thread other than the writer sees the latest value.
     */
    private static volatile String active = DEFAULT_ORIGIN;

    private GatewayConnection() { }

    static String origin() {
        return active;
    }

    static boolean trusted(String value) {
        return value != null && TRUSTED.matcher(value).matches();
    }

    /**
     * Returns an empty set rather than null when schemaVersion is not exactly 1, when
     * gatewayOrigins is missing or not an array, or when it has more than 4 entries. Non-string or
     * non-matching entries are dropped, duplicates collapse, and order is kept; a body that is not
     * a JSON object throws.
     */
    static LinkedHashSet<String> readOrigins(String body) throws JSONException {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        JSONObject object = new JSONObject(body);
        JSONArray origins = object.optJSONArray("gatewayOrigins");
        if (object.optInt("schemaVersion", -1) != 1
                || origins == null
                || origins.length() > 4
        ) {
            return result;
        }
        for (int index = 0; index < origins.length(); index++) {
            Object item = origins.opt(index);
            if (item instanceof String value && trusted(value)) {
                result.add(value);
            }
        }
        return result;
    }

    static String discover(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
            "gateway-connection",
            Context.MODE_PRIVATE
        );
        String last = preferences.getString(LAST_ORIGIN, DEFAULT_ORIGIN);
        LinkedHashSet<String> origins = configuredOrigins();
        // The stored origin is appended after the remote list, so remote order keeps priority;
        // adding an origin that is already present keeps its earlier position.
        if (trusted(last)) {
            origins.add(last);
        }
        origins.add(DEFAULT_ORIGIN);
        origins.add(LEGACY_ORIGIN);

        // This is the fallback if every probe fails or times out: the stored origin if it is
        // valid, otherwise the default.
        String preferred = trusted(last) ? last : DEFAULT_ORIGIN;
        List<Callable<String>> checks = new ArrayList<>();
        for (String origin : origins) {
            checks.add(() -> responds(origin) ? origin : null);
        }
        String available = firstAvailable(checks);
        if (available != null) {
            preferred = available;
        }
        // With no stored value, last equals DEFAULT_ORIGIN, so a default result writes nothing.
        if (!preferred.equals(last)) {
            preferences.edit().putString(LAST_ORIGIN, preferred).apply();
        }
        return preferred;
    }

    /**
     * Any failure while building the config, such as a missing asset, bad JSON or a cache write
     * error, falls back to the bundled default. active is set to match the config actually
     * returned.
     */
    static CapConfig configuration(Context context, String selected) {
        String value = trusted(selected) ? selected : DEFAULT_ORIGIN;
        try {
            CapConfig result = configFor(context, value);
            active = value;
            return result;
        } catch (Exception ignored) {
            active = DEFAULT_ORIGIN;
            return CapConfig.loadDefault(context);
        }
    }

    private static LinkedHashSet<String> configuredOrigins() {
        List<Callable<LinkedHashSet<String>>> reads = new ArrayList<>();
        for (String item : SETTINGS) {
            reads.add(() -> readSettings(item));
        }
        // This is null when every source fails, returns a non-200 status, times out, or lists no
        // valid origins.
        LinkedHashSet<String> origins = firstAvailable(reads);
        return origins == null ? new LinkedHashSet<>() : origins;
    }

    /**
     * Returns null instead of an empty set so that firstAvailable moves on to the next source;
     * redirects are not followed, so a 3xx response also gives null.
     */
    private static LinkedHashSet<String> readSettings(String source) throws Exception {
        HttpsURLConnection connection = connection(source);
        try {
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream input = connection.getInputStream()) {
                LinkedHashSet<String> origins = readOrigins(readLimited(input));
                return origins.isEmpty() ? null : origins;
            }
        } finally {
            connection.disconnect();
        }
    }

    // Runs all tasks in parallel and returns the first non-null result in list order.
    private static <T> T firstAvailable(List<Callable<T>> checks) {
        // Uses one thread per task so that all of them run at once. checks is never empty here:
        // there are 3 settings sources and at least 2 origins.
        ExecutorService executor = Executors.newFixedThreadPool(checks.size());
        try {
            // invokeAll waits until every task finishes or 2500 ms pass, and cancels the
            // unfinished ones. Scanning in list order lets an earlier success win even if a later
            // task finished first.
            for (Future<T> future : executor.invokeAll(
                checks,
                2500,
                TimeUnit.MILLISECONDS
            )) {
                if (future.isCancelled()) {
                    continue;
                }
                // A task that threw counts as having no result.
                try {
                    T value = future.get();
                    if (value != null) {
                        return value;
                    }
                } catch (ExecutionException ignored) {
                }
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag and gives up with null.
            Thread.currentThread().interrupt();
        } finally {
            // Interrupts tasks that are still running after an early return.
            executor.shutdownNow();
        }
        return null;
    }

    private static boolean responds(String origin) {
        HttpsURLConnection connection = null;
        try {
            connection = connection(origin + "/v1/models");
            int status = connection.getResponseCode();
            // A 401 still shows the endpoint is up, even though it requires auth. Any other
            // status, including an unfollowed redirect, counts as unavailable.
            return status == 401 || status == 200;
        } catch (IOException ignored) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpsURLConnection connection(String source) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(source)
            .openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // These limits apply per request; the overall wait is capped separately by invokeAll.
        connection.setConnectTimeout(1500);
        connection.setReadTimeout(1500);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "IrakusaApp/" + BuildConfig.VERSION_NAME + " (Android)");
        return connection;
    }

    private static CapConfig configFor(
        Context context,
        String origin
    ) throws Exception {
        // The default origin uses the bundled config unchanged.
        if (DEFAULT_ORIGIN.equals(origin)) {
            return CapConfig.loadDefault(context);
        }
        JSONObject root;
        try (InputStream input = context.getAssets().open("capacitor.config.json")) {
            root = new JSONObject(readLimited(input));
        }
        JSONObject server = root.getJSONObject("server");
        // Replaces the server url and sets allowNavigation to the single host, for example
        // "api-ru.service.example".
        server.put("url", origin);
        server.put("allowNavigation", new JSONArray().put(new URL(origin).getHost()));

        File directory = new File(context.getCacheDir(), "gateway-capacitor");
        // An existing directory skips mkdirs, whose false result would otherwise wrongly raise an
        // error.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot write gateway settings");
        }
        File configFile = new File(directory, "capacitor.config.json");
        try (FileOutputStream output = new FileOutputStream(configFile)) {
            output.write(root.toString().getBytes(StandardCharsets.UTF_8));
        }
        return CapConfig.loadFromFile(context, directory.getAbsolutePath());
    }

    // Reads at most 4096 bytes as UTF-8 and fails on anything larger.
    private static String readLimited(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // Because the check runs before each write, four full 1024-byte reads reaching exactly
            // 4096 are accepted, while any fifth read throws.
            if (output.size() + read > 4096) {
                throw new IOException("Gateway settings are too large");
            }
            output.write(buffer, 0, read);
        }
        return output.toString("UTF-8");
    }
}
