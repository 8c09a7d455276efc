/*
 * At plugin start, keeps the app from acting on touches while overlay windows cover it: API 31 and
 * later hide non-system overlays, while older versions make the WebView drop obscured touches.
 */
package com.sylevex.tapjackingprotection;

import android.os.Build;
import android.view.Window;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class TapjackingProtectionPlugin extends CordovaPlugin {
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    Window window = cordova.getActivity().getWindow();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      window.setHideOverlayWindows(true);
    } else {
      webView.getView().setFilterTouchesWhenObscured(true);
    }
    super.initialize(cordova, webView);
  }
}
