/*
 * Classifies URLs and decides which main-frame navigations stay in the WebView; GatewayActivity
 * also calls the static helpers. A URI is "inside" if it is the studio, the chat path, the shop
 * host, or the gateway root or account page. An inside gateway link on a host other than
 * GatewayConnection.origin() is reloaded on that origin's host. All other pages, except the error
 * page, go to openExternal. onPageFinished uses errorShown and leftChat so that reaching chat
 * after an error or after other inside pages clears the back history. Main-frame 5xx responses
 * load the bridge error URL.
 */
package shop.podpiski.irakusa;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URISyntaxException;

public class AppWebViewClient extends BridgeWebViewClient {
  static final String SHOP_HOST = "shop.example";
  private static final String APP_PATH = "/chat";

  private final Bridge bridge;
  private final String appModeScript;
  private final boolean injectedAtDocumentStart;
  private boolean errorShown;

  /**
   * Set when an inside page other than chat finishes loading, and reset on the next chat load.
   */
  private boolean leftChat;

  static String chatUrl() {
    return GatewayConnection.origin() + APP_PATH;
  }

  static String studioUrl() {
    return GatewayConnection.origin() + "/studio";
  }

  static String[] modeOrigins() {
    return new String[] {GatewayConnection.origin(), "https://" + SHOP_HOST, "https://www." + SHOP_HOST};
  }

  private static boolean isGatewayUri(Uri uri) {
    return isHttps(uri)
        && uri.getUserInfo() == null
        && GatewayConnection.trusted("https://" + uri.getHost());
  }

  public AppWebViewClient(Bridge bridge, String appModeScript, boolean injectedAtDocumentStart) {
    super(bridge);
    this.bridge = bridge;
    this.appModeScript = appModeScript;
    this.injectedAtDocumentStart = injectedAtDocumentStart;
  }

  private static boolean isHttps(Uri uri) {
    if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
      return false;
    }
    int port = uri.getPort();
    return port == -1 || port == 443;
  }

  static boolean isAppUri(Uri uri) {
    if (!isGatewayUri(uri)) return false;
    String path = uri.getPath();
    // "/chat" and "/chat/x" match, but "/chatroom" does not.
    return path != null && (path.equals(APP_PATH) || path.startsWith(APP_PATH + "/"));
  }

  static boolean isAppUrl(String url) {
    try {
      return url != null && isAppUri(Uri.parse(url));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Shop hosts pass without the gateway trust check and with any path; the host is lowercased
   * before comparing.
   */
  static boolean isShopUri(Uri uri) {
    if (!isHttps(uri)) return false;
    String host = uri.getHost().toLowerCase();
    return host.equals(SHOP_HOST) || host.equals("www." + SHOP_HOST);
  }

  static boolean isStudioUri(Uri uri) {
    // Only the exact paths "/studio" and "/studio/" match, so "/studio/x" does not.
    return isGatewayUri(uri)
        && ("/studio".equals(uri.getPath()) || "/studio/".equals(uri.getPath()));
  }

  static boolean isStudioUrl(String url) {
    return url != null && isStudioUri(Uri.parse(url));
  }

  static String shopReturnUrl(String shopUrl) {
    if (isShopUrl(shopUrl)
        && "studio".equals(Uri.parse(shopUrl).getQueryParameter("ik_app_back"))) {
      return studioUrl();
    }
    return chatUrl();
  }
  static boolean isInsideUri(Uri uri) {
    if (isStudioUri(uri)) return true;
    if (isAppUri(uri) || isShopUri(uri)) return true;
    if (!isGatewayUri(uri)) return false;
    String path = uri.getPath();
    // Any other gateway path, such as "/settings", counts as outside and opens externally.
    return path == null || path.isEmpty() || path.equals("/") || path.equals("/account") || path.equals("/account/");
  }

  static boolean isInsideUrl(String url) {
    try {
      return url != null && isInsideUri(Uri.parse(url));
    } catch (Exception ignored) {
      return false;
    }
  }

  static boolean isShopUrl(String url) {
    try {
      return url != null && isShopUri(Uri.parse(url));
    } catch (Exception ignored) {
      return false;
    }
  }
  private boolean isErrorUrl(String url) {
    String errorUrl = bridge.getErrorUrl();
    // Prefix match, so the error URL with an added query or fragment still counts.
    return errorUrl != null && url != null && url.startsWith(errorUrl);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
    Uri uri = request.getUrl();
    // Navigations in subframes are never intercepted.
    if (!request.isForMainFrame()) return false;

    if (isGatewayUri(uri) && isInsideUri(uri)) {
      String current = "https://" + uri.getHost();
      if (!GatewayConnection.origin().equals(current)) {
        String selectedHost = Uri.parse(GatewayConnection.origin()).getHost();
        webView.loadUrl(uri.buildUpon().encodedAuthority(selectedHost).build().toString());
        return true;
      }
      return false;
    }

    // Error-page loads stay in the WebView. Everything else is handed outside, and returning true
    // stops WebView from loading it.
    if (isInsideUri(uri) || isErrorUrl(uri.toString())) return false;

    openExternal(webView.getContext(), uri);
    return true;
  }

  static void openExternal(Context context, Uri uri) {
    // These schemes, and a missing scheme, are ignored and nothing opens.
    switch (uri.getScheme() == null ? "" : uri.getScheme().toLowerCase()) {
      case "javascript", "data", "about", "file", "content", "blob", "chrome", "android-app", "" -> {
        return;
      }
      default -> {
      }
    }

    try {
      if ("intent".equals(uri.getScheme() == null ? null : uri.getScheme().toLowerCase())) {
        // Component, selector and flags from the link are cleared and BROWSABLE is added, so the
        // system resolves the target only among activities that accept browsable intents.
        Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(0);
        if (intent.getAction() == null) {
          intent.setAction(Intent.ACTION_VIEW);
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
          String fallback = intent.getStringExtra("browser_fallback_url");
          Uri fallbackUri = fallback == null ? null : Uri.parse(fallback);
          // A fallback is used only if it is http or https; otherwise the exception is rethrown
          // and caught below, which shows the toast.
          if (fallbackUri == null
              || (!"https".equalsIgnoreCase(fallbackUri.getScheme())
                  && !"http".equalsIgnoreCase(fallbackUri.getScheme()))) {
            throw exception;
          }
          // The recursive call takes the plain ACTION_VIEW path, because the fallback is not an
          // intent: URI.
          openExternal(context, fallbackUri);
        }
        return;
      }

      Intent view = new Intent(Intent.ACTION_VIEW, uri);
      view.addCategory(Intent.CATEGORY_BROWSABLE);
      view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(view);
    } catch (ActivityNotFoundException | SecurityException | URISyntaxException exception) {
      Toast.makeText(context, "Нет приложения, чтобы открыть ссылку", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onReceivedHttpError(
      WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
    // Only main-frame responses with status 500 or higher switch to the error page; a 404 is left
    // to the page.
    if (!request.isForMainFrame() || errorResponse == null || errorResponse.getStatusCode() < 500) {
      return;
    }
    String errorUrl = bridge.getErrorUrl();
    if (errorUrl != null) webView.loadUrl(errorUrl);
  }

  @Override
  public void onPageFinished(WebView webView, String url) {
    super.onPageFinished(webView, url);

    if (isErrorUrl(url)) {
      // Marks the error page so the next chat load clears history, and skips script injection.
      errorShown = true;
      return;
    }
    if (isInsideUrl(url) && !injectedAtDocumentStart) {
      webView.evaluateJavascript(appModeScript, null);
    }
    if (isAppUrl(url)) {
      // For example, going chat → shop → chat sets leftChat on the shop page, and the second chat
      // load clears history so back does not return to the shop.
      if (errorShown || leftChat) {
        errorShown = false;
        leftChat = false;
        webView.clearHistory();
      }
    } else if (isInsideUrl(url)) {
      leftChat = true;
    }
  }

  @Override
  public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
    // Returning true tells WebView the crash was handled, so the app process is not killed; the
    // activity is recreated when the base class does not handle it.
    if (!super.onRenderProcessGone(webView, detail)) {
      bridge.getActivity().recreate();
    }
    return true;
  }
}
