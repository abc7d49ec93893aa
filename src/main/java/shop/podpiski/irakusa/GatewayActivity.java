/*
 * Capacitor activity that chooses its gateway configuration before the bridge starts. It then
 * installs AppChromeClient, edge-to-edge system bars and a custom back handler. Window insets
 * become padding on the decor view and are consumed, so the page does not also apply them.
 * darkTheme remembers the last theme so it can be reapplied after configuration changes and
 * delayed passes. The back handler relies on AppWebViewClient's URL checks: shop and other inside
 * pages step back or return to chat or studio; chat and studio first ask the page's __irakusaBack
 * hook; everything else moves the task to the background.
 */
package shop.podpiski.irakusa;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class GatewayActivity extends BridgeActivity {
  private static final int[] DARK = {0xff04110b, 0xff010403};
  private static final int[] LIGHT = {0xfffbfdfa, 0xfffefefe};

  private View root;
  private boolean darkTheme = true;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // config and plugin registration must come before super.onCreate, which builds the bridge from
    // them.
    config =
        GatewayConnection.configuration(
            getApplicationContext(), getIntent().getStringExtra(GatewayConnection.ORIGIN_EXTRA));
    Log.i("IrakusaGateway", "Selected gateway: " + GatewayConnection.origin());
    registerPlugin(ShellPlugin.class);
    super.onCreate(savedInstanceState);

    // Without a bridge or WebView, the chrome client, bars and back handler are not set up.
    if (bridge == null || bridge.getWebView() == null) return;
    WebView webView = bridge.getWebView();
    webView.setWebChromeClient(new AppChromeClient(bridge));
    setupSystemBars(webView);
    setupBackButton(webView);
  }

  private void setupSystemBars(WebView webView) {
    Window window = getWindow();
    // Content draws under the bars; the insets listener below adds matching padding.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    window.setStatusBarColor(Color.TRANSPARENT);
    window.setNavigationBarColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attrs = window.getAttributes();
      attrs.layoutInDisplayCutoutMode =
          WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(attrs);
    }
    root = window.getDecorView();
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      Insets bars = insets.getInsets(
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
      boolean keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
      // For example, with bars.bottom 48 and a visible keyboard of 800, the bottom padding is 800;
      // with the keyboard hidden, it is 48.
      view.setPadding(bars.left, bars.top, bars.right, keyboardVisible ? Math.max(bars.bottom, keyboard.bottom) : bars.bottom);

      // System bars, cutout and IME insets are zeroed and IME is marked hidden for child views, so
      // the WebView does not pad or resize a second time.
      return new WindowInsetsCompat.Builder(insets)
          .setInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout(), Insets.NONE)
          .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
          .setVisible(WindowInsetsCompat.Type.ime(), false)
          .build();
    });
    // Dark is applied at once, then reapplied after the first layout and after 1500 ms with
    // whatever darkTheme holds by then, so a value set in between wins.
    applyTheme(true);
    root.post(() -> applyTheme(darkTheme));
    root.postDelayed(() -> applyTheme(darkTheme), 1500);
    ViewCompat.requestApplyInsets(root);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    applyTheme(darkTheme);
  }

  public void applyTheme(boolean dark) {
    // Stored even while root is null, so setupSystemBars' delayed passes use the latest value.
    darkTheme = dark;
    if (root == null) return;
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, dark ? DARK : LIGHT));
    Window window = getWindow();
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
    controller.setAppearanceLightStatusBars(!dark);
    controller.setAppearanceLightNavigationBars(!dark);
    // Light navigation bar icons need API 26, so below that a translucent dark bar is used in the
    // light theme.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      window.setNavigationBarColor(dark ? Color.TRANSPARENT : 0x66000000);
    }
  }

  private static String noHash(String url) {
    int index = url.indexOf('#');
    return index < 0 ? url : url.substring(0, index);
  }

  private void setupBackButton(WebView webView) {
    getOnBackPressedDispatcher()
        .addCallback(
            this,
            new OnBackPressedCallback(true) {
              @Override
              public void handleOnBackPressed() {
                String current = webView.getUrl();
                boolean studio = AppWebViewClient.isStudioUrl(current);
                // Covers inside pages other than chat and studio, such as the shop, the gateway
                // root and the account page; the non-shop ones go straight to shopReturnUrl, which
                // returns chat.
                if (!studio && current != null && !AppWebViewClient.isAppUrl(current) && AppWebViewClient.isInsideUrl(current)) {
                  if (AppWebViewClient.isShopUrl(current) && webView.canGoBack()) {
                    WebBackForwardList history = webView.copyBackForwardList();
                    WebHistoryItem previous = history.getItemAtIndex(history.getCurrentIndex() - 1);
                    String previousUrl = previous == null ? null : previous.getUrl();
                    // Steps back only to a different shop page. An entry that differs from the
                    // current URL only by fragment is skipped, and the handler leaves for the
                    // return URL instead.
                    if (AppWebViewClient.isShopUrl(previousUrl)
                        && !noHash(previousUrl).equals(noHash(current))) {
                      webView.goBack();
                      return;
                    }
                  }
                  webView.loadUrl(AppWebViewClient.shopReturnUrl(current));
                  return;
                }
                if (studio || (current != null && AppWebViewClient.isAppUrl(current))) {
                  // Whichever comes first, the timeout or the page's answer, decides.
                  boolean[] handled = {false};
                  // If the page has not answered within 1000 ms, studio goes to chat and chat
                  // moves the task to the background.
                  webView.postDelayed(
                      () -> {
                        if (handled[0]) return;
                        handled[0] = true;
                        if (studio) webView.loadUrl(AppWebViewClient.chatUrl());
                        else moveTaskToBack(true);
                      },
                      1000);
                  webView.evaluateJavascript(
                      "(function(){try{return !!(window.__irakusaBack&&window.__irakusaBack())}catch(e){return false}})()",
                      result -> {
                        if (handled[0]) return;
                        handled[0] = true;
                        // evaluateJavascript returns JSON, so "true" means the page's hook handled
                        // back itself.
                        if ("true".equals(result)) return;
                        if (studio) webView.loadUrl(AppWebViewClient.chatUrl());
                        else if (webView.canGoBack()) webView.goBack();
                        else moveTaskToBack(true);
                      });
                  return;
                }
                // A null URL or any other page sends the task to the background instead of
                // finishing the activity.
                moveTaskToBack(true);
              }
            });
  }
}
