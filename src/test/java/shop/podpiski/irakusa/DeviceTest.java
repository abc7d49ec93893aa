/*
 * Tests the IrakusaShell plugin's device methods by sending each call through Shell to a
 * GatewayActivity built on the EU origin, then reading the page message that Capacitor would send
 * back. Clipboard, MediaStore downloads, DownloadManager requests, FileProvider sharing, speech
 * recognition and PDF output are each checked through Robolectric shadows, and the failure cases
 * are checked through their error messages. For speech events, the test registers one listener and
 * reads its callback id once per event. Because Shell.answer blanks the last evaluated script
 * after each read, every event has to be a new message.
 */
package shop.podpiski.irakusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import media.MediaStoreStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The plugin's device jobs, called as Capacitor calls them on a GatewayActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * The activity is built on this origin, and the studio test pushes a page under the same
     * origin. Both must match for the download to be allowed.
     */
    private static final String EU = "https://api-eu.service.example";

    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly set-up activity.
     */
    private final GatewayActivity activity;
    private final ContentResolver resolver;

    /**
     * Shell.gateway starts the gateway server before building the activity, so every test starts
     * with the server up.
     */
    public DeviceTest() throws Exception {
        activity = Shell.gateway(EU);
        resolver = activity.getContentResolver();
    }

    /**
     * Sends the call and waits for its answer, returning the parsed {success, data} or {success,
     * error} message.
     */
    private JSONObject call(String method, JSObject options) throws Exception {
        return Shell.call(activity, method, options);
    }

    /**
     * Fails the test if the call succeeded; otherwise returns the error text the plugin rejected
     * with.
     */
    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * NO_WRAP keeps line breaks out of the payload, so the plugin receives one continuous Base64
     * string.
     */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Goes through the activity's resolver, so the same helper reads both the MediaStoreStub row
     * and the FileProvider share URI.
     */
    private String read(Uri uri) throws Exception {
        try (InputStream input = resolver.openInputStream(uri)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void copyTextPutsTheTextOnTheClipboard() throws Exception {
        assertTrue(call("copyText", new JSObject().put("text", "привет")).getBoolean("success"));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("привет", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Empty text is refused with the no-text message instead of putting an empty clip.
        assertEquals("Нет текста для копирования", error(call("copyText", new JSObject().put("text", ""))));
    }

    @Test
    public void saveFileWritesToDownloadsAndOpenSavedFileOpensOnlyOwnItems() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        // The slash in "a/b.txt" becomes an underscore, so the saved name stays a single path
        // segment: "a_b.txt".
        JSONObject saved = call("saveFile", new JSObject().put("data", base64("hello")).put("name", "a/b.txt")
            .put("mime", "text/plain")).getJSONObject("data");
        assertEquals("a_b.txt", saved.getString("name"));
        Uri uri = Uri.parse(saved.getString("uri"));
        // The first row inserted into the stub gets id 1 under external/downloads.
        assertEquals("content://media/external/downloads/1", uri.toString());
        assertEquals("hello", read(uri));

        // For the app's own download, the plugin starts ACTION_VIEW with that URI and the saved
        // MIME type.
        assertTrue(call("openSavedFile", new JSObject().put("uri", uri.toString())).getBoolean("success"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri, open.getData());
        assertEquals("text/plain", open.getType());
        // A URI outside the downloads collection is refused, even though it has the same id.
        assertEquals("Файл недоступен", error(call("openSavedFile", new JSObject().put("uri", "content://media/external/images/1"))));
        // Marks the same row as owned by another package; after this, opening it is refused, so
        // ownership is read from the row itself.
        ContentValues other = new ContentValues();
        other.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, "org.other");
        resolver.update(uri, other, null, null);
        assertEquals("Файл недоступен", error(call("openSavedFile", new JSObject().put("uri", uri.toString()))));

        // Empty data, data that is not valid Base64 and an overlong payload each fail before
        // anything is written.
        assertEquals("Пустой файл", error(call("saveFile", new JSObject().put("data", ""))));
        assertEquals("Файл повреждён", error(call("saveFile", new JSObject().put("data", "QUJD=A"))));
        assertEquals("Файл слишком большой", error(call("saveFile", new JSObject().put("data", "A".repeat(89478488)))));
    }

    @Test
    public void downloadStudioMediaEnqueuesOnlyInTheStudio() throws Exception {
        JSObject song = new JSObject().put("url", "https://cdn.example/w/1").put("type", "audio").put("name", "Song");
        // No studio page is loaded yet, so the request is refused.
        assertEquals("Откройте студию, чтобы скачать работу", error(call("downloadStudioMedia", song)));
        // Makes the origin's /studio the WebView's current URL, which is what the plugin checks.
        shadowOf(activity.getBridge().getWebView()).pushEntryToHistory(EU + "/studio");
        // A plain http link is refused even inside the studio.
        assertEquals("Ссылка на файл недоступна", error(call("downloadStudioMedia",
            new JSObject().put("url", "http://cdn.example/w/1").put("type", "audio"))));
        assertTrue(call("downloadStudioMedia", song).getBoolean("success"));
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(Uri.parse("https://cdn.example/w/1"), shadowOf(request).getUri());
        // The type "audio" sets the MIME type to audio/mpeg and the extension to .mp3, so "Song"
        // becomes the title "Song.mp3".
        assertEquals("audio/mpeg", shadowOf(request).getMimeType());
        assertEquals("Song.mp3", shadowOf(request).getTitle());
        String destination = shadowOf(request).getDestination().getPath();
        // The destination file has a run of digits after the name, as the pattern shows.
        assertTrue(destination, destination.matches(".*/Download/Song-[0-9]+\\.mp3"));
    }

    @Test
    public void shareFileKeepsOnlyTheNewestFileAndSharesItThroughTheFileProvider() throws Exception {
        // The first share's result is not checked; only its file matters, and the next share
        // should remove it.
        call("shareFile", new JSObject().put("data", base64("first")).put("name", "one.txt").put("mime", "text/plain"));
        assertTrue(call("shareFile", new JSObject().put("data", base64("second")).put("name", "two.txt")
            .put("mime", "text/plain")).getBoolean("success"));
        // Only the newest file remains in cache/share.
        assertEquals(List.of("two.txt"), List.of(new File(activity.getCacheDir(), "share").list()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent, which carries the stream URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The URI uses the app's FileProvider authority and the "share" path over cache/share.
        assertEquals("content://shop.podpiski.irakusa.fileprovider/share/two.txt", stream.toString());
        assertEquals("second", read(stream));
    }

    /**
     * Puts one result under RESULTS_RECOGNITION, the key the recognizer's onResults and
     * onPartialResults bundles use.
     */
    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return bundle;
    }

    @Test
    public void speechSessionsForwardTheRecognizersEvents() throws Exception {
        // The speech service is the host's part.
        ComponentName google = new ComponentName("com.google.android.googlequicksearchbox",
            "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");
        // Registers a service that answers the RecognitionService interface, so SpeechRecognizer
        // finds a recognizer to bind.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(google);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(google, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // Granting the microphone up front lets speechStart answer at once, without a permission
        // request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every speech event answers this listener's callback id, so each Shell.answer below reads
        // the next event.
        String events = Shell.send(activity, "addListener", new JSObject().put("eventName", "speech"));

        JSONObject started = call("speechStart", new JSObject().put("lang", "en-US")).getJSONObject("data");
        // Sessions are numbered from 1, and the answer names the recognizer's package.
        assertEquals(1, started.getInt("session"));
        assertEquals(google.getPackageName(), started.getString("service"));
        ShadowSpeechRecognizer first = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The lang option reaches the recognizer as EXTRA_LANGUAGE.
        assertEquals("en-US", first.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The ready, partial and final callbacks each become one event, with the text taken from
        // the results bundle.
        first.triggerOnReadyForSpeech(new Bundle());
        assertEquals("ready", Shell.answer(activity, events).getJSONObject("data").getString("type"));
        first.triggerOnPartialResults(results("при"));
        assertEquals("при", Shell.answer(activity, events).getJSONObject("data").getString("text"));
        first.triggerOnResults(results("привет"));
        JSONObject result = Shell.answer(activity, events).getJSONObject("data");
        assertEquals("final", result.getString("type"));
        assertEquals("привет", result.getString("text"));
        assertEquals(1, result.getInt("session"));

        // A second start without lang gets session 2 and a new recognizer.
        assertEquals(2, call("speechStart", new JSObject()).getJSONObject("data").getInt("session"));
        ShadowSpeechRecognizer second = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // An error from the first, replaced recognizer sends nothing: the last script stays the
        // empty one that Shell.answer left.
        first.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
        // The current session's error is forwarded with its session number and SpeechRecognizer
        // error code.
        second.triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        JSONObject failed = Shell.answer(activity, events).getJSONObject("data");
        assertEquals(2, failed.getInt("session"));
        assertEquals(SpeechRecognizer.ERROR_NETWORK, failed.getInt("code"));

        assertTrue(call("speechStart", new JSObject()).getBoolean("success"));
        assertTrue(call("speechStop", new JSObject()).getBoolean("success"));
        assertTrue(call("speechCancel", new JSObject()).getBoolean("success"));
        // After cancel, the newest recognizer has been destroyed.
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void speechStartWithoutTheMicrophoneIsRejected() throws Exception {
        // Uses send rather than call, because the answer only comes after the permission result
        // below.
        String id = Shell.send(activity, "speechStart", new JSObject());
        // Answers the plugin's own permission request with a denial, using the request code it
        // asked with.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.RECORD_AUDIO},
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Нет доступа к микрофону", error(Shell.answer(activity, id)));
    }

    @Test
    public void speechDialogResolvesWithItsTextOrCancelled() throws Exception {
        // "english!" is not used as given: the dialog falls back to ru-RU.
        String id = Shell.send(activity, "speechDialog", new JSObject().put("lang", "english!"));
        // Runs the main looper so the plugin starts the dialog activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("ru-RU", dialog.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("привет")));
        // An OK result with EXTRA_RESULTS resolves with the first text and cancelled set to false.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, said);
        JSONObject result = Shell.answer(activity, id).getJSONObject("data");
        assertEquals("привет", result.getString("text"));
        assertFalse(result.getBoolean("cancelled"));

        id = Shell.send(activity, "speechDialog", new JSObject());
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled result with no data resolves with cancelled set to true.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(Shell.answer(activity, id).getJSONObject("data").getBoolean("cancelled"));
    }

    /**
     * Decodes the Base64 data as ASCII, so markers such as /MediaBox and /Count can be searched as
     * text.
     */
    private static String pdf(JSONObject answer) throws Exception {
        return new String(Base64.decode(answer.getJSONObject("data").getString("data"), Base64.DEFAULT), StandardCharsets.US_ASCII);
    }

    @Test
    public void makePdfPagesALongReport() throws Exception {
        // One heading block and 120 paragraph blocks give 121 blocks, enough for more than one
        // page.
        JSONArray blocks = new JSONArray().put(new JSONObject().put("t", "h").put("runs",
            new JSONArray().put(new JSONObject().put("text", "Отчёт"))));
        for (int index = 0; index < 120; index++) {
            blocks.put(new JSONObject().put("t", "p").put("runs", new JSONArray().put(new JSONObject().put("text", "Строка отчёта " + index))));
        }
        String document = pdf(call("makePdf", new JSObject().put("name", "report").put("blocks", blocks)));
        assertTrue(document.startsWith("%PDF"));
        // Counts A4 pages (595 by 842) by their MediaBox; the limit of -1 keeps trailing pieces,
        // so pages are pieces minus one.
        int pages = document.split("/MediaBox \\[0 0 595 842\\]", -1).length - 1;
        assertTrue(pages > 1);
        // The page tree's /Count matches the number of MediaBox entries.
        assertTrue(document.contains("/Count " + pages));
        // Through the plugin, an empty block list is an error.
        assertEquals("PDF: нет содержимого или документ слишком велик", error(call("makePdf", new JSObject().put("blocks", new JSONArray()))));
        // With no blocks the report still gets its title page.
        assertTrue(new String(ReportPdf.render("report", new JSONArray()), StandardCharsets.US_ASCII).contains("/Count 1"));
    }

    @Test
    public void makeSlidesPdfGivesOnePagePerSlide() throws Exception {
        JSONArray slide = new JSONArray()
            .put(new JSONObject().put("color", "17513A").put("x", 0).put("y", 0).put("w", 960).put("h", 540))
            .put(new JSONObject().put("color", "FFFFFF").put("x", 40).put("y", 40).put("text", "Итоги").put("size", 32));
        // Two identical slides give three split pieces, so two 960 by 540 pages.
        String document = pdf(call("makeSlidesPdf", new JSObject().put("slides", new JSONArray().put(slide).put(slide))));
        assertEquals(3, document.split("/MediaBox \\[0 0 960 540\\]", -1).length);
        // A text item at y 530 with size 32, on a page 540 high, makes the whole call fail.
        JSONArray outside = new JSONArray().put(new JSONObject().put("color", "FFFFFF").put("x", 40).put("y", 530).put("text", "x").put("size", 32));
        assertEquals("Не удалось создать PDF со слайдами", error(call("makeSlidesPdf", new JSObject().put("slides", new JSONArray().put(outside)))));
    }
}
