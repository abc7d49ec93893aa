/*
 * Bridges the web app in the WebView to native Android features through one Capacitor plugin.
 * load() configures the WebView once, assembles the app-mode script from assets and hands it to
 * AppWebViewClient, and routes downloads either back to the page or out to another app. The plugin
 * methods are independent calls from JavaScript: theme, update check, clipboard, saving and
 * sharing files, studio media downloads, PDF rendering through ReportPdf, and a package catalog
 * with layered fallbacks. Speech recognition shares the recognizer field and the speechSession
 * counter across speechStart, its permission callback, stop, cancel, the dialog and
 * handleOnDestroy, all of which change them on the main thread. The catalog cache fields are
 * shared by background threads and are only written after a successful live fetch.
 */
package shop.podpiski.irakusa;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** ShellPlugin — плагин `IrakusaShell`: нативный мост приложения.
 *  Режим приложения в WebView, тема, проверка обновлений, сохранение и отправка
 *  файлов, скачивание медиа студии, PDF, каталог пакетов и распознавание речи.
 */
@CapacitorPlugin(
        name = "IrakusaShell",
        // Доступ к микрофону запрашивается только из speechStart.
        permissions = {
                @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})
        }
)
public class ShellPlugin extends Plugin {

    private static final String TAG = "IrakusaShell";

    /** Идентификатор пакета IRAKUSA LONGTOKEN в каталоге. */
    private static final String LONGTOKEN_ID = "products-187";

    // Together with LONGTOKEN_ID, this is one of the only two service ids that trimCatalog keeps
    // from the remote catalog.
    private static final String PREMIUM_ID = "products-190";

    // Fetched by getCatalog through httpGet with an 8000 ms budget; a redirect answer counts as a
    // failure because httpGet does not follow redirects.
    private static final String CATALOG_URL =
            "https://store.example/api/pay/catalog";

    // 10 minutes, i.e. 600000 ms; a catalog fetched live less than this long ago is served from
    // memory with no network request.
    private static final long CATALOG_TTL_MS = 10 * 60 * 1000;

    /** Кэш каталога в памяти процесса. */
    private volatile String catalogCache;
    // Time of the last successful live fetch, paired with catalogCache; both are volatile because
    // getCatalog reads and writes them from fresh background threads.
    private volatile long catalogAt;

    /** Распознаватель Google, которому отдаётся предпочтение (см. pickRecognizer()). */
    private static final ComponentName GOOGLE_RECOGNIZER = new ComponentName(
            "com.google.android.googlequicksearchbox",
            "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");

    // The only live SpeechRecognizer; it is created in startRecognizer and cleared by
    // destroyRecognizer, and the code that touches it is posted to the main thread.
    private SpeechRecognizer recognizer;
    // Session counter: each new session takes the next number, and cancel, the dialog and plugin
    // destruction also bump it, so callbacks and delayed destroys belonging to an older session
    // see a mismatch and do nothing.
    private int speechSession;

    // Runs when the plugin loads: WebView settings first, then the client with the app-mode
    // script, then the download listener.
    @Override
    public void load() {
        WebView wv = this.bridge.getWebView();
        Context ctx = getContext();

        WebSettings s = wv.getSettings();
        // The suffix lets pages and servers recognise the app; httpGet sends the same
        // IrakusaApp/<version> token as its own User-Agent.
        s.setUserAgentString(s.getUserAgentString() + " IrakusaApp/" + BuildConfig.VERSION_NAME);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setSupportMultipleWindows(false);
        // An https page may not load any http subresource.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // file:// оболочке не нужен: вложения приходят как blob:/data:.
        s.setAllowFileAccess(false);
        s.setGeolocationEnabled(false);
        wv.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // Тёмный фон под WebView.
        wv.setBackgroundColor(0xFF04110B);

        // Скрипт режима приложения вставляется в начало документа, если WebView это
        // поддерживает; иначе AppWebViewClient внедряет его сам.
        String modeJs = buildAppModeScript(ctx);
        // docStart tells AppWebViewClient whether the script is already injected at document start
        // or whether it must inject it itself on each page.
        boolean docStart = WebViewFeature.isFeatureSupported(
                WebViewFeature.DOCUMENT_START_SCRIPT);
        if (docStart) {
            try {
                // The document-start script runs only for the origins listed by
                // AppWebViewClient.modeOrigins(); if registration throws, docStart falls back to
                // false so the client's own injection takes over.
                WebViewCompat.addDocumentStartJavaScript(wv, modeJs,
                        new HashSet<>(Arrays.asList(AppWebViewClient.modeOrigins())));
            } catch (Exception e) {
                Logger.error(TAG, "addDocumentStartJavaScript failed", e);
                docStart = false;
            }
        }
        AppWebViewClient client = new AppWebViewClient(this.bridge, modeJs, docStart);
        this.bridge.setWebViewClient(client);

        // blob: и data: сохраняет скрипт страницы, остальное открывается снаружи.
        wv.setDownloadListener((url, ua, cd, mime, len) -> {
            // Download URLs that are blob: or data: can only be read inside the page, so they go
            // back to the page's save hook instead of to another app.
            if (url == null) return;
            // JSONObject.quote turns the URL and name into safe JS string literals, and the &&
            // guard skips the call when the page has not defined window.__irakusaSave; a data: URL
            // gets an empty name, leaving the naming to the page script.
            if (url.startsWith("blob:") || url.startsWith("data:")) {
                String name = url.startsWith("blob:")
                        ? URLUtil.guessFileName(url, cd, mime) : "";
                wv.evaluateJavascript("window.__irakusaSave&&window.__irakusaSave("
                        + JSONObject.quote(url) + "," + JSONObject.quote(name) + ")", null);
                return;
            }
            // Every other scheme, such as https, is handed to an external app through
            // AppWebViewClient.openExternal.
            AppWebViewClient.openExternal(ctx, Uri.parse(url));
        });
    }

    /** Скрипт режима приложения: app-mode.js и все mod-*.js из app-mode/ по алфавиту.
     *  `\n;` перед каждым модулем не даёт соседним скриптам склеиться в один вызов. */
    private static String buildAppModeScript(Context ctx) {
        // readAsset returns an empty string on failure, so a missing CSS or base script gives an
        // empty value rather than an exception.
        String css = readAsset(ctx, "app-mode/app-mode.css");
        StringBuilder js = new StringBuilder(readAsset(ctx, "app-mode/app-mode.js"));
        String[] files;
        // If listing the folder fails, the script consists of the base app-mode.js alone.
        try { files = ctx.getAssets().list("app-mode"); } catch (Exception e) {
            Logger.error(TAG, "app-mode", e); files = null; }
        if (files != null) {
            // Sorting fixes the load order, so mod-a.js always runs before mod-b.js regardless of
            // how the asset list is ordered.
            Arrays.sort(files);
            for (String f : files) {
                if (f.startsWith("mod-") && f.endsWith(".js"))
                    js.append("\n;").append(readAsset(ctx, "app-mode/" + f));
            }
        }
        // The globals are prepended after the modules are appended, so the gateway origin and the
        // CSS string exist before any module code runs.
        js.insert(0, "window.__irakusaGatewayOrigin="
                + JSONObject.quote(GatewayConnection.origin()) + ";\n"
                + "window.__IRAKUSA_CSS=" + JSONObject.quote(css) + ";\n");
        return js.toString();
    }

    @PluginMethod
    public void setTheme(PluginCall call) {
        // A missing dark flag means dark (the default is true), and Boolean.TRUE.equals turns a
        // null into false.
        boolean dark = Boolean.TRUE.equals(call.getBoolean("dark", true));
        // applyTheme touches the activity, so it runs on the UI thread; the call resolves even
        // when the activity is not a GatewayActivity.
        getActivity().runOnUiThread(() -> {
            if (getActivity() instanceof GatewayActivity) {
                ((GatewayActivity) getActivity()).applyTheme(dark);
            }
            call.resolve();
        });
    }

    /** Сверяет установленную версию с /assets/app/latest.json гейтвея. */
    @PluginMethod
    public void checkUpdate(PluginCall call) {
        // The network request runs on its own thread; a network error, a non-200 answer or a
        // manifest that fails validation all end in the same rejection.
        new Thread(() -> {
            try {
                String json = httpGet(GatewayConnection.origin() + "/assets/app/latest.json",
                        8000);
                call.resolve(readAndroidUpdate(json, BuildConfig.VERSION_NAME));
            } catch (Exception e) {
                call.reject("Не удалось проверить обновления");
            }
        }).start();
    }

    /** Без раздела `android` — статус unlisted; некорректная версия или URL APK
     *  вызывают исключение. */
    static JSObject readAndroidUpdate(String json, String installed) throws JSONException {
        // The result always carries installed plus a status of unlisted, available or current;
        // version and url are added only for available.
        JSONObject manifest = new JSONObject(json);
        JSObject out = new JSObject().put("installed", installed);
        if (!manifest.has("android")) return out.put("status", "unlisted");
        JSONObject android = manifest.getJSONObject("android");
        String version = android.getString("version");
        // The version must be three dot-separated groups of 1 to 5 digits: 1.7.0 passes, while 1.7
        // or 1.7.0-beta throws.
        if (!version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}"))
            throw new JSONException("Invalid Android version");
        String url = android.getString("url");
        // An absolute URL on the gateway origin is reduced to its path, e.g. origin +
        // /assets/app/x.apk becomes /assets/app/x.apk; a URL on any other host does not start with
        // / and fails the next check.
        if (url.startsWith(GatewayConnection.origin() + "/"))
            url = url.substring(GatewayConnection.origin().length());
        // Only a single .apk file name directly under /assets/app/ is accepted, and it is
        // re-prefixed with the gateway origin when returned, so an offered download URL always
        // points to the gateway.
        if (!url.matches("/assets/app/[A-Za-z0-9][A-Za-z0-9._-]*\\.apk"))
            throw new JSONException("Invalid Android APK URL");

        String[] remote = version.split("\\.");
        String[] local = installed.split("\\.");
        // Both arrays have exactly three parts: the regex above forces that on the remote version,
        // and installed is the app's version, 1.6.3. The first differing part decides. Against
        // 1.6.3, remote 1.7.0 is available, 1.6.3 is current, and 1.5.9 hits the break and is
        // current. At most five digits per part keeps parseInt within int range.
        for (int i = 0; i < remote.length; ++i) {
            int comparison = Integer.compare(Integer.parseInt(remote[i]), Integer.parseInt(local[i]));
            if (comparison > 0) {
                return out.put("status", "available").put("version", version)
                        .put("url", GatewayConnection.origin() + url);
            }
            if (comparison < 0) break;
        }
        // Reached when every part is equal or the loop stops at an older remote part.
        return out.put("status", "current");
    }

    @PluginMethod
    public void copyText(PluginCall call) {
        String text = call.getString("text");
        // An empty string counts as missing, and the call is rejected before any work goes to the
        // UI thread.
        if (text == null || text.isEmpty()) {
            call.reject("Нет текста для копирования");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                // The clipboard is accessed on the UI thread; a null service or a RuntimeException
                // from setPrimaryClip each get their own rejection message.
                ClipboardManager clipboard = getContext().getSystemService(ClipboardManager.class);
                if (clipboard == null) { call.reject("Буфер обмена недоступен"); return; }
                clipboard.setPrimaryClip(ClipData.newPlainText("IRAKUSA", text));
                call.resolve();
            } catch (RuntimeException e) { call.reject("Не удалось скопировать текст"); }
        });
    }

    /** Сохранение файла в «Загрузки» через MediaStore (Android 10+). */
    @PluginMethod
    public void saveFile(PluginCall call) {
        // MediaStore.Downloads and RELATIVE_PATH need API 29, so older devices get unavailable
        // instead of a failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.unavailable("Загрузки доступны с Android 10");
            return;
        }
        // decode rejects the call itself when the data is missing, too large or not base64, so
        // returning here is enough.
        byte[] bytes = decode(call);
        if (bytes == null) return;
        String name = safeName(call.getString("name"));
        String mime = safeMime(call.getString("mime"));
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues meta = new ContentValues();
        meta.put(MediaStore.Downloads.DISPLAY_NAME, name);
        meta.put(MediaStore.Downloads.MIME_TYPE, mime);
        meta.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        // IS_PENDING 1 keeps the new entry hidden from other apps while bytes are written; the
        // update to 0 below publishes it.
        meta.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri uri = null;
        try {
            // The insert can return null, which is rejected directly; from here on any exception
            // reaches the catch, which removes the half-made entry.
            uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, meta);
            if (uri == null) { call.reject("Не удалось создать файл"); return; }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) throw new IllegalStateException("нет потока записи");
                out.write(bytes);
            }
            ContentValues publish = new ContentValues();
            publish.put(MediaStore.Downloads.IS_PENDING, 0);
            // An update that changes no row counts as a failure, so the file is deleted rather
            // than left pending.
            if (resolver.update(uri, publish, null, null) == 0)
                throw new IllegalStateException("файл не опубликован в Загрузках");
            // Итоговое имя могло измениться; ошибка его чтения не отменяет сохранение.
            try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Downloads.DISPLAY_NAME},
                    null, null, null)) {
                // The display name MediaStore actually stored is returned to JS, because it may
                // differ from the requested one.
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            } catch (RuntimeException ignored) {
                Logger.warn(TAG, "Не удалось прочитать имя сохранённого файла");
            }
            JSObject res = new JSObject();
            res.put("name", name);
            // This content URI is the form that openSavedFile later accepts.
            res.put("uri", uri.toString());
            call.resolve(res);
        } catch (Exception e) {
            // Cleanup errors are swallowed so that the rejection below still reaches JS.
            if (uri != null) { try { resolver.delete(uri, null, null); }
                catch (Exception ignored) {} }
            Logger.error(TAG, "saveFile", e);
            call.reject("Не удалось сохранить файл");
        }
    }

    /** Открывает сохранённый этим приложением файл из MediaStore Downloads. */
    @PluginMethod
    public void openSavedFile(PluginCall call) {
        String raw = call.getString("uri", "");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || !raw.matches("content://media/(external|external_primary)/downloads/[0-9]+")) {
            call.reject("Файл недоступен");
            return;
        }
        Uri uri = Uri.parse(raw);
        Context context = getContext();
        ContentResolver resolver = context.getContentResolver();
        // The entry is opened only if its OWNER_PACKAGE_NAME equals this app's package, so this
        // method only opens files this app created.
        try (Cursor cursor = resolver.query(uri,
                new String[]{MediaStore.Downloads.OWNER_PACKAGE_NAME}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()
                    || !context.getPackageName().equals(cursor.getString(0))) {
                call.reject("Файл недоступен");
                return;
            }
            // The MIME type comes from the resolver, and the read grant lets the chosen viewer
            // read the content URI.
            Intent open = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, resolver.getType(uri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // With no app able to view the type, startActivity throws a RuntimeException, which
            // becomes the rejection below.
            getActivity().startActivity(open);
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("Не удалось открыть файл");
        }
    }

    /** Скачивает аудио или видео студии по https через DownloadManager. */
    @PluginMethod
    public void downloadStudioMedia(PluginCall call) {
        // The empty defaults give a Uri with no scheme, which the check below rejects.
        String rawUrl = call.getString("url", "");
        String type = call.getString("type", "");
        Uri uri = Uri.parse(rawUrl);
        boolean audio = "audio".equals(type);
        if (!("video".equals(type) || audio) || !"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null || uri.getUserInfo() != null) {
            call.reject("Ссылка на файл недоступна");
            return;
        }
        // WebView.getUrl must be read on the UI thread; the download starts only while the current
        // page is a studio page according to AppWebViewClient.isStudioUri.
        getActivity().runOnUiThread(() -> {
            String current = bridge.getWebView().getUrl();
            if (current == null || !AppWebViewClient.isStudioUri(Uri.parse(current))) {
                call.reject("Откройте студию, чтобы скачать работу");
                return;
            }
            try {
                // Before Android 10 the link opens in an external app, and external: true tells JS
                // that nothing was queued here.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    AppWebViewClient.openExternal(getContext(), uri);
                    call.resolve(new JSObject().put("external", true));
                    return;
                }
                DownloadManager manager = getContext().getSystemService(DownloadManager.class);
                if (manager == null) {
                    call.reject("Загрузки недоступны");
                    return;
                }
                String base = safeName(call.getString("name", "IRAKUSA"));
                String ext = audio ? ".mp3" : ".mp4";
                // The millisecond suffix keeps names unique on disk, e.g. track-<millis>.mp3,
                // while the notification title stays track.mp3.
                String fileName = base + "-" + System.currentTimeMillis() + ext;
                DownloadManager.Request request = new DownloadManager.Request(uri)
                        .setTitle(base + ext)
                        .setMimeType(audio ? "audio/mpeg" : "video/mp4")
                        .setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(
                                Environment.DIRECTORY_DOWNLOADS, fileName);
                // The call resolves once the request is queued, not when the download finishes;
                // the returned download id is not used.
                manager.enqueue(request);
                call.resolve();
            } catch (RuntimeException e) {
                call.reject("Не удалось начать скачивание");
            }
        });
    }

    /** «Поделиться»: файл пишется в cacheDir/share, прежние файлы там удаляются. */
    @PluginMethod
    public void shareFile(PluginCall call) {
        // Input checks match saveFile: decode rejects on its own, and the name and MIME are passed
        // through safeName and safeMime.
        byte[] bytes = decode(call);
        if (bytes == null) return;
        String name = safeName(call.getString("name"));
        String mime = safeMime(call.getString("mime"));
        try {
            Context ctx = getContext();
            File dir = new File(ctx.getCacheDir(), "share");
            // Files from earlier shares are deleted first, so the share folder holds only the
            // latest file; the folder is created if it does not exist.
            clearDir(dir);
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("нет папки");
            // safeName has replaced / and \ with _, so the file is always created directly inside
            // the share folder.
            File file = new File(dir, name);
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
            Uri uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mime);
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // The clip data and the read flag on both the send intent and the chooser let the
            // chosen target read the FileProvider URI.
            send.setClipData(ClipData.newRawUri(name, uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "Сохранить или отправить");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            Logger.error(TAG, "shareFile", e);
            call.reject("Не удалось открыть «Поделиться»");
        }
    }

    /* ===== Речь: своя сессия SpeechRecognizer для кнопки микрофона ===== */

    /** Возвращает распознаватель Google, если он установлен, иначе null (системный
     *  по умолчанию). foundOut[0] — есть ли вообще служба распознавания. */
    private ComponentName pickRecognizer(boolean[] foundOut) {
        // Lists every installed recognition service; if the query throws, an empty list is used
        // and only the system availability check can report a service.
        List<ResolveInfo> found;
        try {
            found = getContext().getPackageManager().queryIntentServices(
                    new Intent(RecognitionService.SERVICE_INTERFACE), 0);
        } catch (Exception e) {
            found = new ArrayList<>();
        }
        // A service is reported as available if the query found any or if SpeechRecognizer says
        // recognition is available.
        foundOut[0] = !found.isEmpty() || SpeechRecognizer.isRecognitionAvailable(getContext());
        for (ResolveInfo info : found) {
            if (info.serviceInfo == null) continue;
            // Only an exact package and class match with GOOGLE_RECOGNIZER counts; otherwise null
            // makes startRecognizer use the system default.
            if (GOOGLE_RECOGNIZER.getPackageName().equals(info.serviceInfo.packageName)
                    && GOOGLE_RECOGNIZER.getClassName().equals(info.serviceInfo.name))
                return GOOGLE_RECOGNIZER;
        }
        return null;
    }

    /** Язык задаётся явно через LANGUAGE и LANGUAGE_PREFERENCE. */
    private static Intent speechIntent(String lang) {
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
        // Up to three hypotheses are requested, but both firstResult and speechDialogResult use
        // only the first.
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        return i;
    }

    private static String speechLang(PluginCall call) {
        // Accepts a 2–3 letter language with optional 2–8 character subtags: en-US and zh-Hant-TW
        // pass, while english or ru_RU fall back to ru-RU.
        String lang = call.getString("lang", "ru-RU");
        return lang != null && lang.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})*")
                ? lang : "ru-RU";
    }

    // Emits one speech event to JS; text is omitted when null, code when 0, and every event
    // carries the session number so JS can drop events from older sessions.
    private void speechEvent(int session, String kind, String text, int code, String service) {
        JSObject ev = new JSObject();
        ev.put("session", session);
        ev.put("type", kind);
        if (text != null) ev.put("text", text);
        if (code != 0) ev.put("code", code);
        // Кто реально слушает, — видно диагностике JS-стороны.
        ev.put("service", service);
        notifyListeners("speech", ev);
    }

    // The field is cleared before cancel and destroy, so a second call finds null and returns;
    // errors from either step are ignored.
    private void destroyRecognizer() {
        SpeechRecognizer r = recognizer;
        recognizer = null;
        if (r == null) return;
        try { r.cancel(); } catch (Exception ignored) {}
        try { r.destroy(); } catch (Exception ignored) {}
    }

    // Always returns a non-null string: an empty one when the bundle, the list or its first entry
    // is missing.
    private static String firstResult(Bundle b) {
        if (b == null) return "";
        ArrayList<String> list = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (list == null || list.isEmpty() || list.get(0) == null) return "";
        return list.get(0);
    }

    /** Старт сессии. startListening() нужен главный поток, а permission-ответ
     *  приходит через другой колбэк — поэтому разрешение и запуск разнесены. */
    @PluginMethod
    public void speechStart(PluginCall call) {
        // Without microphone access, Capacitor keeps the call and invokes speechPermission once
        // the user answers.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "speechPermission");
            return;
        }
        getActivity().runOnUiThread(() -> startRecognizer(call));
    }

    @PermissionCallback
    private void speechPermission(PluginCall call) {
        // The permission state is read again, because the user may have denied the request.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            getActivity().runOnUiThread(() -> startRecognizer(call));
        } else {
            call.reject("Нет доступа к микрофону", "DENIED");
        }
    }

    private void startRecognizer(PluginCall call) {
        // Any previous recognizer is torn down before the counter moves, so only one recognizer
        // exists at a time.
        destroyRecognizer();
        // This listener's callbacks compare against the new number, and any later bump makes them
        // stale.
        final int session = ++speechSession;
        boolean[] available = new boolean[1];
        // The array acts as an out parameter: pickRecognizer returns the preferred component and
        // also reports whether any recognition service exists.
        ComponentName target = pickRecognizer(available);
        if (!available[0]) {
            call.reject("Нет службы распознавания речи", "UNAVAILABLE");
            return;
        }
        // Names the service for diagnostics: the preferred package, else the package from system
        // settings, else a placeholder.
        String service = target != null
                ? target.getPackageName() : defaultRecognizerName();
        try {
            Context ctx = getContext();
            // An explicit component is passed only when the preferred service was found; otherwise
            // the system default recognizer is bound.
            recognizer = target != null
                    ? SpeechRecognizer.createSpeechRecognizer(ctx, target)
                    : SpeechRecognizer.createSpeechRecognizer(ctx);
            recognizer.setRecognitionListener(new RecognitionListener() {
                // Set once a final result or an error has been delivered; after that every
                // callback of this listener is ignored.
                private boolean done;

                // A callback is dropped after this listener has finished or once a newer session,
                // a cancel or destruction has moved the counter.
                private boolean stale() { return done || session != speechSession; }

                private void finish() {
                    done = true;
                    // После error/results SpeechRecognizer остаётся привязанным к
                    // сервису — destroy возвращается через очередь главного потока,
                    // следующая кнопка микрофона получает свежую привязку. Сверка по
                    // номеру сессии: устаревший отложенный destroy не прибьёт уже
                    // запущенную новую сессию.
                    bridge.getWebView().post(() -> {
                        if (session == speechSession) destroyRecognizer();
                    });
                }

                @Override public void onReadyForSpeech(Bundle params) {
                    if (!stale()) speechEvent(session, "ready", null, 0, service);
                }
                @Override public void onBeginningOfSpeech() {
                    if (!stale()) speechEvent(session, "speechstart", null, 0, service);
                }
                // Volume levels and raw audio buffers are not forwarded to JS.
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {
                    if (!stale()) speechEvent(session, "speechend", null, 0, service);
                }
                // The error event carries the recognizer's error code, and finish() then schedules
                // teardown.
                @Override public void onError(int error) {
                    if (stale()) return;
                    speechEvent(session, "error", null, error, service);
                    finish();
                }
                @Override public void onResults(Bundle results) {
                    if (stale()) return;
                    // The final text may be empty when the recognizer returned no hypothesis; the
                    // event is still sent so JS can close the session.
                    speechEvent(session, "final", firstResult(results), 0, service);
                    finish();
                }
                @Override public void onPartialResults(Bundle partial) {
                    if (stale()) return;
                    String hypothesis = firstResult(partial);
                    // Empty partial hypotheses are not sent, so JS gets partial events only when
                    // there is text.
                    if (!hypothesis.isEmpty())
                        speechEvent(session, "partial", hypothesis, 0, service);
                }
                @Override public void onEvent(int eventType, Bundle params) {}
            });
            Intent intent = speechIntent(speechLang(call));
            // Partial results are requested only for this live session, not for the system dialog.
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.getPackageName());
            recognizer.startListening(intent);
            // The call resolves as soon as listening starts; the recognized text arrives later as
            // speech events tagged with the same session number.
            JSObject res = new JSObject();
            res.put("session", session);
            res.put("service", service);
            call.resolve(res);
        } catch (Exception e) {
            // A recognizer that was half created is destroyed, and the rejection names the
            // exception class and the service for diagnostics.
            Logger.error(TAG, "speechStart", e);
            destroyRecognizer();
            call.reject("Распознаватель не запустился ("
                    + e.getClass().getSimpleName() + ", служба " + service + ")",
                    "FAILED");
        }
    }

    /** Пакет системного распознавателя по умолчанию — для диагностики. */
    private String defaultRecognizerName() {
        try {
            // The setting holds a flattened component, package/class; a malformed value unflattens
            // to null and falls through to the placeholder.
            String preferred = Settings.Secure.getString(getContext().getContentResolver(),
                    "voice_recognition_service");
            ComponentName component = preferred == null ? null
                    : ComponentName.unflattenFromString(preferred);
            if (component != null) return component.getPackageName();
        } catch (Exception ignored) {}
        return "по умолчанию";
    }

    /** stopListening, а не cancel: сервис сам финализирует захват, итог приходит через onResults. */
    @PluginMethod
    public void speechStop(PluginCall call) {
        // stopListening runs on the main thread; the call resolves even when no recognizer exists
        // or stopping throws.
        getActivity().runOnUiThread(() -> {
            try { if (recognizer != null) recognizer.stopListening(); }
            catch (Exception ignored) {}
            call.resolve();
        });
    }

    @PluginMethod
    public void speechCancel(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // The counter is bumped before destroying, so a delayed destroy or a late callback
            // from the cancelled session is ignored.
            speechSession++;
            destroyRecognizer();
            call.resolve();
        });
    }

    /** Системный диалог распознавания речи; результат приходит в speechDialogResult. */
    @PluginMethod
    public void speechDialog(PluginCall call) {
        // The dialog uses the same language check and intent as the live session, without the
        // partial-results extra.
        String lang = speechLang(call);
        Intent intent = speechIntent(lang);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Говорите");
        getActivity().runOnUiThread(() -> {
            // Параллельно с диалогом живая сессия не нужна.
            speechSession++;
            destroyRecognizer();
            try {
                // Capacitor keeps the call and delivers the dialog's outcome to
                // speechDialogResult; if no activity can handle the intent, the call is rejected
                // as unavailable.
                startActivityForResult(call, intent, "speechDialogResult");
            } catch (Exception e) {
                call.reject("Нет окна распознавания речи", "UNAVAILABLE");
            }
        });
    }

    @ActivityCallback
    private void speechDialogResult(PluginCall call, ActivityResult result) {
        // Nothing is done when no saved call is attached to the result.
        if (call == null) return;
        Intent data = result.getData();
        String text = "";
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            ArrayList<String> list =
                    data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (list != null && !list.isEmpty() && list.get(0) != null) text = list.get(0);
        }
        JSObject res = new JSObject();
        res.put("text", text);
        // Any result code other than RESULT_OK counts as cancelled, and the text is then empty.
        res.put("cancelled", result.getResultCode() != Activity.RESULT_OK);
        call.resolve(res);
    }

    @Override
    protected void handleOnDestroy() {
        // Bumping the counter first makes any callback still queued for the old recognizer stale
        // before the recognizer is destroyed.
        speechSession++;
        destroyRecognizer();
        super.handleOnDestroy();
    }

    /** PDF обычного отчёта, собранный на Android из typed blocks. */
    @PluginMethod
    public void makePdf(PluginCall call) {
        JSONArray blocks = call.getArray("blocks");
        String name = safeName(call.getString("name", "IRAKUSA"));
        // Between 1 and 20000 blocks are accepted; an empty or larger array is rejected before
        // rendering.
        if (blocks == null || blocks.length() == 0 || blocks.length() > 20000) {
            call.reject("PDF: нет содержимого или документ слишком велик");
            return;
        }
        try {
            byte[] body = ReportPdf.render(name, blocks);
            JSObject res = new JSObject();
            // NO_WRAP gives one base64 line without line breaks for JS to decode.
            res.put("data", Base64.encodeToString(body, Base64.NO_WRAP));
            call.resolve(res);
        } catch (Exception e) {
            Logger.error(TAG, "makePdf", e);
            call.reject("Не удалось создать PDF");
        }
    }

    /** PDF презентации из structured slides. */
    @PluginMethod
    public void makeSlidesPdf(PluginCall call) {
        JSONArray slides = call.getArray("slides");
        // Between 1 and 100 slides are accepted; unlike makePdf, no name is passed to the
        // renderer.
        if (slides == null || slides.length() == 0 || slides.length() > 100) {
            call.reject("Нет слайдов или их слишком много");
            return;
        }
        try {
            JSObject res = new JSObject();
            res.put("data", Base64.encodeToString(ReportPdf.renderSlides(slides), Base64.NO_WRAP));
            call.resolve(res);
        } catch (Exception e) {
            Logger.error(TAG, "makeSlidesPdf", e);
            call.reject("Не удалось создать PDF со слайдами");
        }
    }

    /** Каталог пакетов: кэш в памяти, затем сеть, затем сохранённая копия в
     *  SharedPreferences, затем каталог из ассетов APK. */
    @PluginMethod
    public void getCatalog(PluginCall call) {
        new Thread(() -> {
            String source;
            String json;
            // The volatile field is read once, so the age check and the use see the same value.
            String cached = catalogCache;
            // With a fetch at time T, a request at T+9 min is served from memory, while one at
            // T+11 min goes to the network.
            if (cached != null && System.currentTimeMillis() - catalogAt <= CATALOG_TTL_MS) {
                json = cached;
                source = "cache";
            } else {
                // Preferences are opened only on a cache miss, both to store a fresh copy and to
                // read the saved one.
                SharedPreferences prefs =
                        getContext().getSharedPreferences("irakusa", Context.MODE_PRIVATE);
                try {
                    // The response is trimmed before it is cached or saved, so memory, preferences
                    // and JS all get the same shape; if trimming throws, the fetch counts as
                    // failed.
                    json = trimCatalog(httpGet(CATALOG_URL, 8000));
                    catalogCache = json;
                    catalogAt = System.currentTimeMillis();
                    prefs.edit().putString("irakusaCatalog", json).apply();
                    source = "live";
                } catch (Exception e) {
                    Logger.warn(TAG, "каталог: " + e);
                    // The saved copy is served however old it is, with source saved.
                    json = prefs.getString("irakusaCatalog", null);
                    if (json != null) {
                        source = "saved";
                    } else {
                        // The bundled asset is the last fallback; if it cannot be read, readAsset
                        // returns an empty string and parsing below rejects the call.
                        json = readAsset(getContext(), "app-mode/catalog.json");
                        source = "bundled";
                    }
                }
            }
            try {
                // The chosen JSON becomes the response object, with source telling JS which level
                // supplied it.
                JSObject res = new JSObject(json);
                res.put("source", source);
                call.resolve(res);
            } catch (Exception e) {
                call.reject("Каталог недоступен");
            }
        }).start();
    }

    /** Оставляет из каталога только пакеты PREMIUM и LONGTOKEN с нужными полями. */
    static String trimCatalog(String rawJson) throws JSONException {
        // Rebuilds the catalog from the services array alone; a missing services array throws,
        // which getCatalog treats as a failed fetch.
        JSONObject root = new JSONObject(rawJson);
        JSONArray services = root.getJSONArray("services");
        JSONArray keptServices = new JSONArray();
        for (int j = 0; j < services.length(); ++j) {
            JSONObject service = services.getJSONObject(j);
            String id = service.optString("id");
            // Services with any other id are dropped entirely.
            if (!LONGTOKEN_ID.equals(id) && !PREMIUM_ID.equals(id)) continue;
            JSONArray keptItems = new JSONArray();
            JSONArray regions = service.optJSONArray("regions");
            // Items from all regions are merged into one items list per service, and the region
            // grouping is not kept.
            for (int i = 0; regions != null && i < regions.length(); ++i) {
                JSONArray items = regions.getJSONObject(i).optJSONArray("items");
                for (int t = 0; items != null && t < items.length(); ++t) {
                    JSONObject item = items.getJSONObject(t);
                    JSONObject it = new JSONObject();
                    // Only five fields are copied, with defaults when missing: id 0, empty name
                    // and full_name, price 0, checkout false.
                    it.put("id", item.optLong("id"));
                    it.put("name", item.optString("name"));
                    it.put("full_name", item.optString("full_name"));
                    it.put("price", item.optDouble("price", 0));
                    it.put("checkout", item.optBoolean("checkout", false));
                    keptItems.put(it);
                }
            }
            JSONObject sv = new JSONObject();
            sv.put("id", id);
            sv.put("name", service.optString("name"));
            sv.put("items", keptItems);
            keptServices.put(sv);
        }
        // A catalog without either kept service is treated as invalid, so the caller falls back to
        // a saved or bundled copy.
        if (keptServices.length() == 0) throw new JSONException("в каталоге нет пакетов IRAKUSA");
        JSONObject out = new JSONObject();
        out.put("services", keptServices);
        // updated_at is copied as is, or as an empty string when absent.
        out.put("updated_at", root.optString("updated_at"));
        return out.toString();
    }

    // Performs one GET that succeeds only on HTTP 200 and returns the body decoded as UTF-8.
    private static String httpGet(String url, int timeoutMs) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The budget is split evenly: 8000 ms gives 4000 ms to connect and 4000 ms to read.
            con.setConnectTimeout(timeoutMs / 2);
            con.setReadTimeout(timeoutMs / 2);
            // A 3xx answer is not followed, so it fails the 200 check below with an IOException.
            con.setInstanceFollowRedirects(false);
            con.setUseCaches(false);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Cache-Control", "no-cache");
            con.setRequestProperty("User-Agent", "IrakusaApp/" + BuildConfig.VERSION_NAME + " (Android)");
            // Any status other than 200, including 204 or 304, throws, with the code in the
            // message.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + con.getResponseCode());
            try (InputStream in = con.getInputStream();
                 ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[16384];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                    // 4 << 20 is 4194304 bytes (4 MiB); a body larger than that aborts the read.
                    if (buf.size() > (4 << 20)) throw new IOException("слишком большой ответ");
                }
                // Bytes are decoded as UTF-8 whatever charset the server declares.
                return buf.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // The connection is released on success and on every exception.
            con.disconnect();
        }
    }

    private static byte[] decode(PluginCall call) {
        String data = call.getString("data");
        if (data == null || data.isEmpty()) {
            call.reject("Пустой файл");
            return null;
        }
        // Оценка размера после base64-декодирования.
        if ((data.length() / 4) * 3 > MAX_FILE_BYTES) {
            call.reject("Файл слишком большой");
            return null;
        }
        try {
            // DEFAULT decoding tolerates line breaks; malformed input throws
            // IllegalArgumentException, which becomes the corrupted-file rejection.
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("Файл повреждён");
            return null;
        }
    }

    /* ===== Ассеты и утилиты ===== */

    private static String readAsset(Context ctx, String path) {
        // Reads a whole asset into memory as UTF-8 text.
        try (InputStream in = ctx.getAssets().open(path);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            Logger.error(TAG, "Не прочитан " + path, e);
            // Any failure, including a missing asset, yields an empty string after logging, so
            // callers get a string rather than an exception.
            return "";
        }
    }

    // 64 * 1024 * 1024 = 67108864 bytes; decode uses it as the limit for the estimated decoded
    // size.
    private static final int MAX_FILE_BYTES = 64 * 1024 * 1024;

    /** Заменяет недопустимые в имени файла символы, убирает ведущие точки и
     *  ограничивает длину 100 символами с сохранением расширения. */
    static String safeName(String raw) {
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe and
        // control characters become _, then outer spaces are trimmed.
        String s = raw == null ? "" :
                raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (s.startsWith(".")) s = s.substring(1);
        // A name left empty, such as one made only of dots, becomes irakusa-file.
        if (s.isEmpty()) s = "irakusa-file";
        // A name over 100 characters keeps its extension when that is at most 10 characters
        // including the dot: a 150-character name ending in .pdf becomes its first 96 characters
        // plus .pdf.
        if (s.length() > 100) {
            int dot = s.lastIndexOf('.');
            String ext = dot > 0 && s.length() - dot <= 10 ? s.substring(dot) : "";
            s = s.substring(0, 100 - ext.length()) + ext;
        }
        return s;
    }

    /** Некорректный MIME заменяется на application/octet-stream. */
    private static String safeMime(String raw) {
        // Allows only type/subtype made of word characters, dot, plus and hyphen: image/svg+xml
        // passes, while text/plain; charset=utf-8 becomes application/octet-stream.
        return raw != null && raw.matches("[\\w.+-]+/[\\w.+-]+")
                ? raw : "application/octet-stream";
    }

    // Deletes the plain files directly in dir, leaving subfolders; a missing folder gives a null
    // listing and nothing happens, and failed deletions are not reported.
    static void clearDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) if (f.isFile()) f.delete();
    }
}
