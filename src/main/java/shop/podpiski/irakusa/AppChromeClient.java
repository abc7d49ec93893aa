/*
 * Routes file inputs from web pages to a system chooser opened through an activity-result
 * launcher. When images are accepted, it also offers a camera capture that writes to a cache file
 * shared through a FileProvider. onShowFileChooser stores the page's callback in pendingCallback
 * and resets the camera fields. onChooserResult later takes that callback, clears it and answers
 * with the picked URIs, the camera URI, or null. Only one request stays open, because a new one
 * answers the previous callback with null. Requests with capture enabled go to the Capacitor base
 * class unchanged.
 */
package shop.podpiski.irakusa;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppChromeClient extends BridgeWebChromeClient {
  private final Bridge bridge;
  private final ActivityResultLauncher<Intent> chooserLauncher;
  /**
   * Callback of the request still waiting for an answer, or null when none is open. Once
   * onShowFileChooser returns true, WebView expects exactly one onReceiveValue call for it.
   */
  private ValueCallback<Uri[]> pendingCallback;
  /**
   * The photo target of the current request; both camera fields stay null when the camera is not
   * offered.
   */
  private Uri cameraUri;
  private File cameraFile;

  public AppChromeClient(Bridge bridge) {
    super(bridge);
    this.bridge = bridge;
    // Registered once here, and every chooser result comes back through onChooserResult.
    this.chooserLauncher =
        bridge.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onChooserResult);
  }

  @Override
  public boolean onShowFileChooser(
      WebView webView,
      ValueCallback<Uri[]> filePathCallback,
      FileChooserParams fileChooserParams) {
    if (fileChooserParams.isCaptureEnabled()) {
      return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    // Answering with null cancels the older request, so WebView is not left waiting on a callback
    // that would be overwritten.
    if (pendingCallback != null) {
      pendingCallback.onReceiveValue(null);
    }
    pendingCallback = filePathCallback;
    // Cleared so a result cannot pick up a photo file from an earlier request.
    cameraFile = null;
    cameraUri = null;

    Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
    picker.addCategory(Intent.CATEGORY_OPENABLE);
    picker.setType("*/*");
    if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
      picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }

    Intent chooser = Intent.createChooser(picker, "Приложить фото или файл");
    // For example, accept types {"image/png"} offer the camera and {"application/pdf"} do not.
    if (acceptsImages(fileChooserParams.getAcceptTypes())) {
      try {
        Context context = bridge.getContext();
        File camera = new File(context.getCacheDir(), "camera");
        // The directory is passed to ShellPlugin.clearDir and then created if it is absent; the
        // camera is offered only if the directory exists afterwards.
        ShellPlugin.clearDir(camera);
        if (camera.exists() || camera.mkdirs()) {
          cameraFile = new File(camera, "photo-" + System.currentTimeMillis() + ".jpg");
          cameraUri =
              FileProvider.getUriForFile(
                  context, context.getPackageName() + ".fileprovider", cameraFile);
          Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
          // Putting the URI in ClipData as well lets the read and write grant flags reach the
          // camera app for the output URI.
          capture.setClipData(ClipData.newRawUri("", cameraUri));
          capture.addFlags(
              Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
          chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {capture});
        }
      } catch (Exception exception) {
        // A camera failure only drops the camera option, and the plain picker still opens.
        Logger.error("FileChooser", "Камера недоступна", exception);
        cameraFile = null;
        cameraUri = null;
      }
    }

    try {
      chooserLauncher.launch(chooser);
    } catch (Exception exception) {
      Logger.error("FileChooser", "Не открылось окно выбора файла", exception);
      // If the launch fails, the callback is answered right away and cleared, so it is never
      // answered a second time.
      pendingCallback = null;
      filePathCallback.onReceiveValue(null);
    }
    return true;
  }

  private static boolean acceptsImages(String[] types) {
    if (types == null || types.length == 0) return true;
    boolean anyImageType = false;
    boolean anyOtherType = false;
    for (String type : types) {
      if (type == null || type.trim().isEmpty()) continue;
      String normalized = type.trim().toLowerCase();
      if (normalized.startsWith("image/")
          || normalized.equals("*/*")
          || normalized.equals(".jpg")
          || normalized.equals(".jpeg")
          || normalized.equals(".png")) {
        anyImageType = true;
      } else {
        anyOtherType = true;
      }
    }
    return anyImageType || !anyOtherType;
  }

  private void onChooserResult(ActivityResult result) {
    // The callback is taken and cleared first, so a late or repeated result cannot answer it
    // twice.
    ValueCallback<Uri[]> callback = pendingCallback;
    pendingCallback = null;
    if (callback == null) return;

    Uri[] uris = null;
    if (result.getResultCode() == Activity.RESULT_OK) {
      List<Uri> selected = new ArrayList<>();
      Intent data = result.getData();
      // Multiple selection arrives as ClipData, and a single pick arrives in getData, which is
      // used only when ClipData gave nothing.
      if (data != null && data.getClipData() != null) {
        ClipData clip = data.getClipData();
        for (int index = 0; index < clip.getItemCount(); index++) {
          Uri uri = clip.getItemAt(index).getUri();
          if (uri != null) selected.add(uri);
        }
      }
      if (selected.isEmpty() && data != null && data.getData() != null) {
        selected.add(data.getData());
      }
      // A camera capture writes to EXTRA_OUTPUT rather than returning data, so the file counts
      // only if it is non-empty; length() is 0 for a missing file.
      if (selected.isEmpty() && cameraFile != null && cameraFile.length() > 0) {
        selected.add(cameraUri);
      }
      if (!selected.isEmpty()) {
        uris = selected.toArray(new Uri[0]);
      }
    }
    // A null answer, from a cancelled chooser or an empty selection, tells WebView that no file
    // was chosen.
    callback.onReceiveValue(uris);
  }
}
