package com.jalrarel.media;

import static com.jalrarel.media.Harness.page;
import static com.jalrarel.media.Harness.request;
import static com.jalrarel.media.Harness.waitFor;
import static com.jalrarel.media.Harness.web;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 7 to 12 on a TV: the pointer, the hand-off of .m3u8 streams and PlayerActivity with the remote. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.RecordingWebView.class)
public class TvTest {
  private static final Map<String, String> HEADERS =
      Map.of("Referer", "https://www.fasel-hd.co/ep/2", "Origin", "https://www.fasel-hd.co", "Accept", "*/*");

  private static ActivityController<MainActivity> tv() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  private static WebResourceResponse get(Activity a, String url) {
    return page(a).getWebViewClient().shouldInterceptRequest(web(a), request(url, false, "GET", HEADERS));
  }

  /** The page asks for a stream; the page's __mtkCur answers; the intent that MainActivity starts. */
  private static Intent handOff(Activity a, String url, String cur) {
    assertEquals(204, get(a, url).getStatusCode());
    page(a).answer("__mtkCur", JSONObject.quote(cur));
    return shadowOf(a).getNextStartedActivityForResult().intent;
  }

  /** A VOD playlist of 10 s ADTS segments, served with its segment. */
  static String stream(Harness.Server server, int segments) {
    StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n");
    for (int i = 0; i < segments; i++) m3u8.append("#EXTINF:10.0,\nseg.aac\n");
    m3u8.append("#EXT-X-ENDLIST\n");
    ByteArrayOutputStream aac = new ByteArrayOutputStream();
    for (int f = 0; f < 20; f++) {
      int len = 7 + 64;  // ADTS header (AAC LC, 44.1 kHz, stereo) and a frame of silence
      aac.write(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | (len >> 11)), (byte) (len >> 3),
          (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC}, 0, 7);
      aac.write(new byte[64], 0, 64);
    }
    server.answer("/hls/seg.aac", 200, aac.toByteArray());
    server.answer("/hls/index.m3u8", 200, m3u8.toString().getBytes(UTF_8));
    return "http://127.0.0.1:" + server.port() + "/hls/index.m3u8";
  }

  static Player player(Activity a) {
    ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    return ((PlayerView) root.getChildAt(0)).getPlayer();
  }

  private static void key(Activity a, int code) {
    a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
    a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
  }

  private static void idle(Duration d) {
    shadowOf(Looper.getMainLooper()).idleFor(d);
  }

  /** PlayerActivity started with the intent MainActivity built, once its stream is ready. */
  private static ActivityController<PlayerActivity> play(Intent i) throws InterruptedException {
    ActivityController<PlayerActivity> p = Robolectric.buildActivity(PlayerActivity.class, i).setup();
    waitFor(() -> player(p.get()).getPlaybackState() == Player.STATE_READY, Duration.ofMillis(100));
    return p;
  }

  private static View child(Activity a, int i) {
    return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
  }

  @Test public void pointerShowsOnAChallengeMovesTapsAndToggles() {
    View phonesCursor = child(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
    assertNull(phonesCursor);

    ActivityController<MainActivity> c = tv();
    View cursor = child(c.get(), 1);
    List<Integer> touches = new ArrayList<>();
    web(c.get()).setOnTouchListener((v, e) -> touches.add(e.getAction()));
    idle(Duration.ofSeconds(2));
    assertEquals(View.GONE, cursor.getVisibility());
    page(c.get()).answer("_cf_chl_opt", "true");
    assertEquals(View.VISIBLE, cursor.getVisibility());

    float x = cursor.getTranslationX(), y = cursor.getTranslationY();
    key(c.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
    key(c.get(), KeyEvent.KEYCODE_DPAD_DOWN);
    assertTrue(cursor.getTranslationX() > x && cursor.getTranslationY() > y);
    key(c.get(), KeyEvent.KEYCODE_DPAD_CENTER);
    idle(Duration.ofMillis(100));
    assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches);

    key(c.get(), KeyEvent.KEYCODE_MENU);
    assertEquals(View.GONE, cursor.getVisibility());
    key(c.get(), KeyEvent.KEYCODE_MENU);
    assertEquals(View.VISIBLE, cursor.getVisibility());
  }

  @Test public void streamsGoToThePlayerAndItsResultBackToThePage() {
    Activity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNull(get(phone, "https://cdn.example/hls/index.m3u8"));

    ActivityController<MainActivity> c = tv();
    CookieManager.getInstance().setCookie("https://cdn.example/hls/", "cf_clearance=tok");
    Intent i = handOff(c.get(), "https://cdn.example/hls/index.m3u8", "{\"k\":\"/ep/2\",\"p\":40,\"u\":\"الحلقة 3\"}");
    assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
    assertEquals("https://cdn.example/hls/index.m3u8", i.getStringExtra("url"));
    assertEquals(Map.of("Referer", HEADERS.get("Referer"), "Origin", HEADERS.get("Origin"), "Cookie", "cf_clearance=tok"),
        i.getSerializableExtra("hdr"));
    assertEquals("/ep/2", i.getStringExtra("key"));
    assertEquals(40, i.getLongExtra("start", 0));
    assertEquals("الحلقة 3", i.getStringExtra("next"));
    assertEquals(web(c.get()).getSettings().getUserAgentString(), i.getStringExtra("ua"));
    assertTrue(page(c.get()).getLastEvaluatedJavascript().contains("__mtkBack"));

    assertEquals(204, get(c.get(), "https://cdn.example/hls/other.m3u8").getStatusCode());
    assertNull(shadowOf(c.get()).getNextStartedActivityForResult());

    shadowOf(c.get()).receiveResult(i, Activity.RESULT_OK,
        new Intent().putExtra("key", "/ep/2").putExtra("pos", 2690L).putExtra("dur", 2700L).putExtra("goNext", true));
    List<String> js = page(c.get()).scripts;
    assertTrue(js.contains("window.__mtkSetPos&&__mtkSetPos(\"\\/ep\\/2\",2690,2700)"));
    assertEquals("window.__mtkNext&&__mtkNext()", js.get(js.size() - 1));
    assertNotNull(handOff(c.get(), "https://cdn.example/hls/index.m3u8", "{\"k\":\"/ep/3\",\"p\":0,\"u\":\"\"}"));
  }

  @Test public void playerPlaysTheHandedOffStreamWithItsHeadersFromTheSavedPosition() throws Exception {
    assertTrue(Robolectric.buildActivity(PlayerActivity.class, new Intent()).setup().get().isFinishing());
    try (Harness.Server server = new Harness.Server()) {
      String url = stream(server, 20);
      CookieManager.getInstance().setCookie(url, "cf_clearance=tok");
      Intent i = handOff(tv().get(), url, "{\"k\":\"/ep/2\",\"p\":40,\"u\":\"\"}");
      Player player = player(play(i).get());
      assertTrue(player.isPlaying());
      assertTrue(player.getCurrentPosition() >= 40_000 && player.getCurrentPosition() < 45_000);
      assertEquals(HEADERS.get("Referer"), server.lastHeaders.getFirst("Referer"));
      assertEquals(HEADERS.get("Origin"), server.lastHeaders.getFirst("Origin"));
      assertEquals("cf_clearance=tok", server.lastHeaders.getFirst("Cookie"));
      assertEquals(i.getStringExtra("ua"), server.lastHeaders.getFirst("User-Agent"));
    }
  }
}
