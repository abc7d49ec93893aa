/*
 * Tests what GatewayActivity wires into its WebView: AppWebViewClient's link routing, error pages,
 * page scripts and renderer loss; back handling; the theme; AppChromeClient's file chooser; and
 * the download listener. Each test gets a fresh activity on the EU origin. Navigation is driven by
 * calling the client directly, and outcomes are read from the WebView, activity and application
 * shadows. Links handed off to other apps are read as intents started on the application, and
 * failures to open them are read from the latest toast.
 */
package shop.podpiski.irakusa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.view.View;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs that run in GatewayActivity's WebView, as GatewayActivity joins them. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private static final String EU = "https://api-eu.service.example";

    private final GatewayActivity activity;
    private final WebView webView;
    private final AppWebViewClient client;

    public WebViewTest() throws Exception {
        activity = Shell.gateway(EU);
        webView = activity.getBridge().getWebView();
        // The activity installs AppWebViewClient, so the test can call its callbacks directly.
        client = (AppWebViewClient) shadowOf(webView).getWebViewClient();
    }

    /**
     * Only the URL and whether it is the main frame vary; every request is a GET with a gesture,
     * no redirect and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Returns true when the client takes the navigation over itself, and false when the WebView
     * may load the URL.
     */
    private boolean route(String url) {
        return client.shouldOverrideUrlLoading(webView, request(url, true));
    }

    /**
     * Outside links are started on the application, so they are read from its shadow.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linksStayRouteToTheSelectedGatewayOrOpenOutside() {
        // A browser is the host's part.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        // With activity checking on, starting an intent that nothing handles fails, which leads to
        // the toast case at the end.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // The selected origin and the shop host load in the WebView.
        assertFalse(route(EU + "/chat"));
        assertFalse(route("https://shop.example/item"));
        // Another gateway host is rewritten onto the selected origin, keeping its path and query.
        assertTrue(route("https://api-ru.service.example/studio?x=1"));
        assertEquals(EU + "/studio?x=1", shadowOf(webView).getLastLoadedUrl());

        // Any other https page opens outside as ACTION_VIEW with the BROWSABLE category.
        assertTrue(route("https://example.org/page"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/page", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertTrue(route("intent://example.org/a#Intent;scheme=https;component=com.evil/.Steal;end"));
        Intent link = started();
        assertNull(link.getComponent());
        assertTrue(link.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.org/a", link.getDataString());

        // When the target package is missing, the https fallback URL is opened instead.
        assertTrue(route("intent://scan/#Intent;scheme=zxing;package=com.none;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fapp;end"));
        assertEquals("https://example.org/app", started().getDataString());

        // A javascript: URL is taken over, but nothing is started and no toast is shown.
        assertTrue(route("javascript:alert(1)"));
        assertNull(started());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A fallback with a scheme that no app handles shows the no-app toast instead.
        assertTrue(route("intent://scan/#Intent;scheme=zxing;package=com.none;S.browser_fallback_url=market%3A%2F%2Fx;end"));
        assertNull(started());
        assertEquals("Нет приложения, чтобы открыть ссылку", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorsShowTheErrorPageAndTheNextChatClearsHistory() {
        String errorUrl = activity.getBridge().getErrorUrl();
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), new ByteArrayInputStream(new byte[0]));
        WebResourceResponse badGateway = new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", Map.of(), new ByteArrayInputStream(new byte[0]));
        // A 404 on the page and a 502 on a subresource leave the originally loaded origin in
        // place.
        client.onReceivedHttpError(webView, request(EU + "/chat", true), notFound);
        client.onReceivedHttpError(webView, request(EU + "/app.js", false), badGateway);
        assertEquals(EU, shadowOf(webView).getLastLoadedUrl());
        // A 502 on the main frame loads the bridge's error page.
        client.onReceivedHttpError(webView, request(EU + "/chat", true), badGateway);
        assertEquals("https://localhost/error.html", errorUrl);
        assertEquals(errorUrl, shadowOf(webView).getLastLoadedUrl());
        // The error page itself stays in the WebView.
        assertFalse(route(errorUrl));

        // No document-start scripts under Robolectric: the client injects the app-mode script.
        webView.evaluateJavascript("", null);
        client.onPageFinished(webView, errorUrl);
        client.onPageFinished(webView, "https://example.org/");
        // Neither the error page nor a foreign page gets the script, and history is kept.
        assertEquals("", shadowOf(webView).getLastEvaluatedJavascript());
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
        client.onPageFinished(webView, EU + "/chat");
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // On a chat page of the origin, the script sets the origin and the CSS first, then defines
        // __irakusaSave, and history is cleared.
        assertTrue(script.startsWith("window.__irakusaGatewayOrigin=" + JSONObject.quote(EU) + ";\nwindow.__IRAKUSA_CSS=\"\";\n"));
        assertTrue(script.contains("window.__irakusaSave = function"));
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void aDeadRendererRecreatesTheActivity() {
        // Returning true means the app handles the loss itself; once the looper runs, the activity
        // has been torn down and recreated.
        assertTrue(client.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        }));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isDestroyed());
    }

    /**
     * Adds the given pages to the WebView history, then presses back.
     */
    private void back(String... history) {
        for (String url : history) shadowOf(webView).pushEntryToHistory(url);
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void backOnShopRootAndAccountPages() throws Exception {
        back("https://shop.example/a", "https://shop.example/b");
        // With history behind an ordinary shop page, back goes back once in the WebView.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        back("https://shop.example/a#top");
        assertEquals(EU + "/chat", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).setCanGoBack(false);
        // With no history, the ik_app_back query names the page that back returns to, here
        // /studio.
        back("https://shop.example/c?ik_app_back=studio");
        assertEquals(EU + "/studio", shadowOf(webView).getLastLoadedUrl());
        // The account page returns to /chat without leaving the app; a foreign page with no
        // history sends the task to the background.
        back(EU + "/account");
        assertEquals(EU + "/chat", shadowOf(webView).getLastLoadedUrl());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        back("https://example.org/");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backInChatAndStudioAsksThePageFirst() throws Exception {
        back(EU + "/studio");
        // In the studio, back first asks the page through __irakusaBack.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__irakusaBack"));
        // The page answers "true"; within a second the WebView has loaded the origin root.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(EU, shadowOf(webView).getLastLoadedUrl());
        // A further back press with no new history loads /chat.
        back();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(EU + "/chat", shadowOf(webView).getLastLoadedUrl());

        GatewayActivity chat = Shell.gateway(EU);
        WebView chatView = chat.getBridge().getWebView();
        shadowOf(chatView).pushEntryToHistory(EU + "/chat");
        chat.getOnBackPressedDispatcher().onBackPressed();
        // When the chat page answers "false", the task goes to the background.
        shadowOf(chatView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(chat).isTaskMovedToBack());
    }

    @Test
    public void setThemeSwitchesTheGradientAndBarsAndSurvivesAConfigurationChange() throws Exception {
        Shell.call(activity, "setTheme", new JSObject().put("dark", false));
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // After a light setTheme call, a night configuration change keeps the light gradient and
        // light status bars.
        activity.onConfigurationChanged(night);
        View root = activity.getWindow().getDecorView();
        assertArrayEquals(new int[] {0xfffbfdfa, 0xfffefefe}, ((GradientDrawable) root.getBackground()).getColors());
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), root).isAppearanceLightStatusBars());
        // A dark call switches both the gradient and the bar appearance.
        Shell.call(activity, "setTheme", new JSObject().put("dark", true));
        assertArrayEquals(new int[] {0xff04110b, 0xff010403}, ((GradientDrawable) root.getBackground()).getColors());
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), root).isAppearanceLightNavigationBars());
    }

    /**
     * Chooser options for opening multiple files, with the given accept types.
     */
    private static FileChooserParams accepting(String... types) {
        return new FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserOffersTheCameraForImagesAndAnswersOnce() throws Exception {
        AppChromeClient chrome = (AppChromeClient) shadowOf(webView).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        Uri a = Uri.parse("content://files/a"), b = Uri.parse("content://files/b");

        chrome.onShowFileChooser(webView, callback, accepting("application/pdf"));
        // A PDF-only chooser offers no camera intent.
        assertFalse(shadowOf(activity).getNextStartedActivityForResult().intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
        // Opening a second chooser answers the still-pending first callback with null, so each
        // request is answered once.
        chrome.onShowFileChooser(webView, callback, accepting("image/*"));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // For images, the first extra intent is the camera, writing to a FileProvider URI under
        // "camera".
        assertTrue(camera.getParcelableExtra("output").toString().startsWith("content://shop.podpiski.irakusa.fileprovider/camera/"));
        Intent picked = new Intent();
        // A multi-select result in ClipData comes back with both URIs, in order.
        picked.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(a)));
        picked.getClipData().addItem(new ClipData.Item(b));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {a, b}, answers.get(1));

        chrome.onShowFileChooser(webView, callback, accepting());
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A single pick given as the intent's data comes back as a one-item array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[] {a}, answers.get(2));

        chrome.onShowFileChooser(webView, callback, accepting("image/png"));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra("output");
        // Writes one byte into the camera file that the output URI points to, so the file exists
        // with content when the result arrives.
        try (FileOutputStream out = new FileOutputStream(new File(new File(activity.getCacheDir(), "camera"), photo.getLastPathSegment()))) {
            out.write(1);
        }
        // An OK result with no data answers with the camera photo's URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, answers.get(3));

        chrome.onShowFileChooser(webView, callback, accepting());
        // A cancelled chooser answers null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(4));
    }

    @Test
    public void downloadsOfBlobsGoBackToThePageAndTheRestOpenOutside() {
        // A blob download is handed back to the page's __irakusaSave, with the quoted URL and the
        // filename taken from Content-Disposition.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:" + EU + "/1f2e", "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        assertEquals("window.__irakusaSave&&window.__irakusaSave(" + JSONObject.quote("blob:" + EU + "/1f2e") + ",\"report.pdf\")",
            shadowOf(webView).getLastEvaluatedJavascript());
        // A download of any other URL opens outside as a view intent.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://example.org/file.zip", "UA", null, "application/zip", 10);
        assertEquals("https://example.org/file.zip", started().getDataString());
    }
}
