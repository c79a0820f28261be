/*
 * Phone-mode tests of MainActivity's WebView setup and page policies, each on the activity freshly
 * built in c and reached through the RecordingWebView shadow. On back, the app first asks the page
 * whether it handled back, by evaluating a script containing "__mtkBack". The test replies through
 * answer, and only a "0" reply falls through to WebView history and then to closing the activity.
 * Page dialogs and permission requests are refused, main-frame links off the allowed hosts leave
 * the WebView, and full-screen video covers the page until back.
 */
package com.jalrarel.media;

import static com.jalrarel.media.Harness.key;
import static com.jalrarel.media.Harness.page;
import static com.jalrarel.media.Harness.request;
import static com.jalrarel.media.Harness.web;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 1, 2, 4 and 6 on a phone: the site in its WebView, page policy, link policy, full-screen video. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.RecordingWebView.class)
public class ShellTest {
  /**
   * The start page, loaded when there is no saved state.
   */
  private static final String HOME = "https://www.fasel-hd.co/mobile";
  /**
   * Built anew for each test, because JUnit creates a new instance per test method.
   */
  private final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();

  private void back() {
    key(c.get(), KeyEvent.KEYCODE_BACK);
  }

  @Test public void opensTheSiteRestoresItAndBackGoesScriptHistoryThenCloses() {
    WebView web = web(c.get());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertTrue(web.getSettings().getDomStorageEnabled());
    assertTrue(web.getSettings().getUseWideViewPort());
    assertEquals(HOME, page(c.get()).getLastLoadedUrl());

    // Puts a later page into history, so the state saved across recreate restores that page
    // instead of the start page.
    page(c.get()).pushEntryToHistory("https://www.fasel-hd.co/ep/2");
    c.pause().stop().recreate();
    assertEquals("https://www.fasel-hd.co/ep/2", page(c.get()).getLastLoadedUrl());

    back();
    // "1" means the page's script handled back, so there is no history step and the activity stays
    // open.
    page(c.get()).answer("__mtkBack", "1");
    assertFalse(c.get().isFinishing());
    assertEquals(0, page(c.get()).getGoBackInvocations());
    page(c.get()).setCanGoBack(true);
    back();
    // After "0", with history available, WebView.goBack runs once.
    page(c.get()).answer("__mtkBack", "0");
    assertEquals(1, page(c.get()).getGoBackInvocations());
    page(c.get()).setCanGoBack(false);
    back();
    // After "0", with no history left, the activity finishes.
    page(c.get()).answer("__mtkBack", "0");
    assertTrue(c.get().isFinishing());
  }

  @Test public void dialogsAreCancelledAndPermissionsDenied() {
    WebChromeClient chrome = page(c.get()).getWebChromeClient();
    boolean[] left = {false};
    // Only the unload result has a receiver; getResult() reports whether the dialog was confirmed,
    // so left[0] becomes true when leaving is allowed.
    JsResult alert = new JsResult(null), confirm = new JsResult(null), unload = new JsResult(r -> left[0] = r.getResult());
    JsPromptResult prompt = new JsPromptResult(null);
    // Returning true tells the WebView the client has handled the dialog, so none is shown.
    assertTrue(chrome.onJsAlert(web(c.get()), HOME, "ad", alert));
    assertTrue(chrome.onJsConfirm(web(c.get()), HOME, "leave?", confirm));
    assertTrue(chrome.onJsPrompt(web(c.get()), HOME, "name?", "", prompt));
    assertTrue(chrome.onJsBeforeUnload(web(c.get()), HOME, "leave?", unload));
    for (JsResult r : new JsResult[] {alert, confirm, prompt}) assertTrue(shadowOf(r).wasCancelled());
    // The before-unload dialog is confirmed rather than cancelled, so navigating away goes ahead.
    assertTrue(left[0]);
    // Returning false means no new window is created for the page.
    assertFalse(chrome.onCreateWindow(web(c.get()), false, true, null));

    boolean[] denied = {false};
    // This request records a deny and fails the test if grant is called.
    chrome.onPermissionRequest(new PermissionRequest() {
      @Override public android.net.Uri getOrigin() { return android.net.Uri.parse(HOME); }
      @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
      @Override public void grant(String[] resources) { fail("granted"); }
      @Override public void deny() { denied[0] = true; }
    });
    assertTrue(denied[0]);
  }

  @Test public void onlyTheSiteCloudflareAndScriptHostOpenInTheApp() {
    WebViewClient client = page(c.get()).getWebViewClient();
    WebView web = web(c.get());
    for (String in : new String[] {"https://www.fasel-hd.co/ep/2", "https://challenges.cloudflare.com/turnstile",
        "https://scripts.example/MTK-MEDIA/"}) {
      // False means the WebView loads the main-frame navigation itself.
      assertFalse(in, client.shouldOverrideUrlLoading(web, request(in, true, "GET", Collections.emptyMap())));
    }
    for (String out : new String[] {"https://ads.example.com/win", "intent://scan#Intent;scheme=zxing;end"}) {
      // True means the client takes the navigation away from the WebView; intent: URIs are handled
      // the same way.
      assertTrue(out, client.shouldOverrideUrlLoading(web, request(out, true, "GET", Collections.emptyMap())));
    }
  }

  @Test public void fullScreenVideoCoversThePageAndBackGivesItBack() {
    WebChromeClient chrome = page(c.get()).getWebChromeClient();
    ViewGroup root = (ViewGroup) web(c.get()).getParent();
    View video = new View(c.get());
    boolean[] hidden = {false};
    // The callback records that the app asked the page to leave full screen.
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    // The video is added to the WebView's own parent and the page is only made invisible, not
    // removed, so its state survives.
    assertSame(root, video.getParent());
    assertEquals(View.INVISIBLE, web(c.get()).getVisibility());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, c.get().getRequestedOrientation());

    // Back in full screen closes the video instead of asking the page.
    back();
    assertNull(video.getParent());
    assertEquals(View.VISIBLE, web(c.get()).getVisibility());
    assertTrue(hidden[0]);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, c.get().getRequestedOrientation());
  }
}
