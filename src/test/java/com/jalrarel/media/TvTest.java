/*
 * TV-mode tests. tv() turns on the leanback feature before building MainActivity, which then adds
 * a pointer and hands .m3u8 streams to PlayerActivity. On a hand-off, the page's playlist request
 * is answered with 204, and the app asks the page for its current item with a script containing
 * "__mtkCur". The test replies with JSON holding key k, start position p in seconds and next title
 * u, and MainActivity then starts PlayerActivity for a result with the url, headers, cookie and
 * user agent. stream() serves a small real HLS VOD from the local Server, so Media3 really
 * prepares and plays it, and tests poll with waitFor. PlayerActivity's result extras (key, pos,
 * dur, goNext, err) go back into the page as script calls.
 */
package com.jalrarel.media;

import static com.jalrarel.media.Harness.child;
import static com.jalrarel.media.Harness.idle;
import static com.jalrarel.media.Harness.key;
import static com.jalrarel.media.Harness.page;
import static com.jalrarel.media.Harness.waitFor;
import static com.jalrarel.media.Harness.web;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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
  /**
   * Headers as a page request carries them; the hdr assertion shows Referer and Origin are
   * forwarded to the player and Accept is not.
   */
  private static final Map<String, String> HEADERS =
      Map.of("Referer", "https://www.fasel-hd.co/ep/2", "Origin", "https://www.fasel-hd.co", "Accept", "*/*");

  /**
   * The feature must be set before setup because the activity picks its mode when created. The
   * flag stays set in the application for the rest of the test, so phone activities are built
   * before tv() is called.
   */
  private static ActivityController<MainActivity> tv() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  private static WebResourceResponse get(Activity a, String url) {
    return Harness.get(a, url, HEADERS);
  }

  /** The page asks for a stream; the page's __mtkCur answers; the intent that MainActivity starts. */
  private static Intent handOff(Activity a, String url, String cur) {
    // 204 gives the WebView an empty answer while the app takes the stream for the player.
    assertEquals(204, get(a, url).getStatusCode());
    // JSONObject.quote turns cur into a JSON string literal, the form in which evaluateJavascript
    // reports a string result.
    page(a).answer("__mtkCur", JSONObject.quote(cur));
    // Reading the started activity also removes it from the shadow's queue, so a later read
    // returns null unless another start happened.
    return shadowOf(a).getNextStartedActivityForResult().intent;
  }

  /** A VOD playlist of 10 s ADTS segments, served with its segment. */
  private static String stream(Harness.Server server, int segments) {
    // Stream length is segments times 10 s: 20 segments give 200 s, which nearTheEnd and the dur
    // 200 assertion rely on.
    StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n");
    // Every entry names the same seg.aac, so one served body stands behind all segments.
    for (int i = 0; i < segments; i++) m3u8.append("#EXTINF:10.0,\nseg.aac\n");
    m3u8.append("#EXT-X-ENDLIST\n");
    ByteArrayOutputStream aac = new ByteArrayOutputStream();
    for (int f = 0; f < 20; f++) {
      // The frame length counts header plus payload, 7 + 64 = 71. The shifts below split it across
      // the fourth to sixth header bytes: bits above 11, then bits 3 to 10, then the low 3 bits.
      int len = 7 + 64;  // ADTS header (AAC LC, 44.1 kHz, stereo) and a frame of silence
      aac.write(new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x80 | (len >> 11)), (byte) (len >> 3),
          (byte) (((len & 7) << 5) | 0x1F), (byte) 0xFC}, 0, 7);
      aac.write(new byte[64], 0, 64);
    }
    // The segment is served before the playlist, so the player never finds a playlist whose
    // segment is missing.
    server.answer("/hls/seg.aac", 200, aac.toByteArray());
    server.answer("/hls/index.m3u8", 200, m3u8.toString().getBytes(UTF_8));
    // Plain http on the server's own port, so this url does not go through the https rerouting.
    return "http://127.0.0.1:" + server.port() + "/hls/index.m3u8";
  }

  private static Player player(Activity a) {
    // In these tests PlayerActivity's layout holds the PlayerView at 0, the next-episode card at 1
    // and the skip prompt at 2.
    return ((PlayerView) child(a, 0)).getPlayer();
  }

  /** PlayerActivity started with the intent MainActivity built, once its stream is ready. */
  private static ActivityController<PlayerActivity> play(Intent i) throws InterruptedException {
    ActivityController<PlayerActivity> p = Robolectric.buildActivity(PlayerActivity.class, i).setup();
    // 100 ms looper steps with real sleeps between them let Media3's loader threads fetch the
    // stream and prepare.
    waitFor(() -> player(p.get()).getPlaybackState() == Player.STATE_READY, Duration.ofMillis(100));
    return p;
  }

  @Test public void pointerShowsOnAChallengeMovesTapsAndToggles() {
    // On a phone the layout holds only the WebView, so child 1 is null.
    View phonesCursor = child(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
    assertNull(phonesCursor);

    ActivityController<MainActivity> c = tv();
    View cursor = child(c.get(), 1);
    List<Integer> touches = new ArrayList<>();
    web(c.get()).setOnTouchListener((v, e) -> touches.add(e.getAction()));
    // After two seconds with no challenge reported, the pointer is still hidden.
    idle(Duration.ofSeconds(2));
    assertEquals(View.GONE, cursor.getVisibility());
    // The app checks the page with a script containing "_cf_chl_opt"; replying "true" reports a
    // challenge and shows the pointer.
    page(c.get()).answer("_cf_chl_opt", "true");
    assertEquals(View.VISIBLE, cursor.getVisibility());

    float x = cursor.getTranslationX(), y = cursor.getTranslationY();
    key(c.get(), KeyEvent.KEYCODE_DPAD_RIGHT);
    key(c.get(), KeyEvent.KEYCODE_DPAD_DOWN);
    // Right and down must both increase the pointer's translation.
    assertTrue(cursor.getTranslationX() > x && cursor.getTranslationY() > y);
    // OK produces a tap on the WebView, a down and then an up touch; the up arrives within the 100
    // ms of looper time below.
    key(c.get(), KeyEvent.KEYCODE_DPAD_CENTER);
    idle(Duration.ofMillis(100));
    assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP), touches);

    // Menu turns the pointer off and on whatever the challenge state.
    key(c.get(), KeyEvent.KEYCODE_MENU);
    assertEquals(View.GONE, cursor.getVisibility());
    key(c.get(), KeyEvent.KEYCODE_MENU);
    assertEquals(View.VISIBLE, cursor.getVisibility());

    // Keeps the old WebView's script list; since no more checks are added to it after recreate,
    // the old activity's repeating check has stopped.
    List<String> old = page(c.get()).scripts;  // a script update re-creates the activity
    c.recreate();
    int checks = old.size();
    idle(Duration.ofSeconds(3));
    assertEquals(checks, old.size());
  }

  @Test public void streamsGoToThePlayerAndItsResultBackToThePage() {
    Activity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
    // A phone leaves playlist requests to the WebView.
    assertNull(get(phone, "https://cdn.example/hls/index.m3u8"));

    ActivityController<MainActivity> c = tv();
    // The app reads this cookie from CookieManager at hand-off and sends it as the Cookie header.
    CookieManager.getInstance().setCookie("https://cdn.example/hls/", "cf_clearance=tok");
    Intent i = handOff(c.get(), "https://cdn.example/hls/index.m3u8", "{\"k\":\"/ep/2\",\"p\":40,\"u\":\"الحلقة 3\"}");
    assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
    assertEquals("https://cdn.example/hls/index.m3u8", i.getStringExtra("url"));
    // hdr must be exactly these three headers.
    assertEquals(Map.of("Referer", HEADERS.get("Referer"), "Origin", HEADERS.get("Origin"), "Cookie", "cf_clearance=tok"),
        i.getSerializableExtra("hdr"));
    assertEquals("/ep/2", i.getStringExtra("key"));
    // p of 40 arrives as start 40, in seconds.
    assertEquals(40, i.getLongExtra("start", 0));
    assertEquals("الحلقة 3", i.getStringExtra("next"));
    // The WebView's own user agent goes along, so the stream server sees the same client as the
    // page.
    assertEquals(web(c.get()).getSettings().getUserAgentString(), i.getStringExtra("ua"));
    assertTrue(page(c.get()).getLastEvaluatedJavascript().contains("__mtkBack"));

    // While a hand-off is pending, another playlist still gets 204 but starts no second player.
    assertEquals(204, get(c.get(), "https://cdn.example/hls/other.m3u8").getStatusCode());
    assertNull(shadowOf(c.get()).getNextStartedActivityForResult());

    // The result comes back on the same request intent: pos 2690 of dur 2700, with goNext set.
    shadowOf(c.get()).receiveResult(i, Activity.RESULT_OK,
        new Intent().putExtra("key", "/ep/2").putExtra("pos", 2690L).putExtra("dur", 2700L).putExtra("goNext", true));
    List<String> js = page(c.get()).scripts;
    // The key reaches the page as a JSON string, with "/" escaped by JSONObject.quote, and pos and
    // dur as plain numbers.
    assertTrue(js.contains("window.__mtkSetPos&&__mtkSetPos(\"\\/ep\\/2\",2690,2700)"));
    // The next-episode call is the last script evaluated, after the position has been stored.
    assertEquals("window.__mtkNext&&__mtkNext()", js.get(js.size() - 1));
    // Once the result has come back, a new playlist hands off again.
    assertNotNull(handOff(c.get(), "https://cdn.example/hls/index.m3u8", "{\"k\":\"/ep/3\",\"p\":0,\"u\":\"\"}"));
  }

  @Test public void playerPlaysTheHandedOffStreamWithItsHeadersFromTheSavedPosition() throws Exception {
    // Without a url extra, PlayerActivity finishes at once.
    assertTrue(Robolectric.buildActivity(PlayerActivity.class, new Intent()).setup().get().isFinishing());
    try (Harness.Server server = new Harness.Server()) {
      String url = stream(server, 20);
      CookieManager.getInstance().setCookie(url, "cf_clearance=tok");
      Intent i = handOff(tv().get(), url, "{\"k\":\"/ep/2\",\"p\":40,\"u\":\"\"}");
      Player player = player(play(i).get());
      assertTrue(player.isPlaying());
      // A start of 40 s means 40,000 ms; the upper bound allows up to 5 s of playback while the
      // check runs.
      assertTrue(player.getCurrentPosition() >= 40_000 && player.getCurrentPosition() < 45_000);
      // lastHeaders belongs to the newest request, playlist or segment, so the forwarded headers
      // reach at least that fetch.
      assertEquals(HEADERS.get("Referer"), server.lastHeaders.getFirst("Referer"));
      assertEquals(HEADERS.get("Origin"), server.lastHeaders.getFirst("Origin"));
      assertEquals("cf_clearance=tok", server.lastHeaders.getFirst("Cookie"));
      assertEquals(i.getStringExtra("ua"), server.lastHeaders.getFirst("User-Agent"));
    }
  }

  @Test public void remoteSetsSpeedSeeksPausesAndSleeps() throws Exception {
    try (Harness.Server server = new Harness.Server()) {
      ActivityController<PlayerActivity> p = play(handOff(tv().get(), stream(server, 600), "{\"k\":\"/m/1\",\"p\":0,\"u\":\"\"}"));
      Activity a = p.get();
      Player player = player(a);
      PlayerView view = (PlayerView) child(a, 0);
      // With the controller hidden, the keys act on playback instead of moving focus inside the
      // controller.
      view.hideController();  // the bars have faded
      key(a, KeyEvent.KEYCODE_DPAD_UP);
      // Up raises the speed from 1 to 1.25.
      assertEquals(1.25f, player.getPlaybackParameters().speed, 0);
      long at = player.getCurrentPosition();
      key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
      // Right seeks exactly 10 s forward.
      assertEquals(at + 10_000, player.getCurrentPosition());
      idle(Duration.ofMillis(500));
      // A seek brings the controller up afterwards.
      assertTrue(view.isControllerFullyVisible());
      key(a, KeyEvent.KEYCODE_DPAD_UP);
      // With the controller showing, up goes to the controller, so the speed stays at 1.25.
      assertEquals(1.25f, player.getPlaybackParameters().speed, 0);
      view.hideController();
      at = player.getCurrentPosition();
      key(a, KeyEvent.KEYCODE_DPAD_LEFT);
      assertEquals(at - 10_000, player.getCurrentPosition());
      // Waits for playback to resume after the seek before testing pause.
      waitFor(player::isPlaying, Duration.ofMillis(100));
      view.hideController();
      // OK toggles between play and pause.
      key(a, KeyEvent.KEYCODE_DPAD_CENTER);
      assertFalse(player.getPlayWhenReady());
      view.hideController();
      key(a, KeyEvent.KEYCODE_DPAD_DOWN);
      // With no skip prompt showing, down only brings up the controller.
      idle(Duration.ofMillis(500));
      assertEquals(View.GONE, child(a, 2).getVisibility());
      assertTrue(view.isControllerFullyVisible());
      view.hideController();
      key(a, KeyEvent.KEYCODE_DPAD_CENTER);
      assertTrue(player.getPlayWhenReady());

      view.hideController();
      key(a, KeyEvent.KEYCODE_MENU);
      // Menu then info sets a sleep timer that, per the checks below, fires between 59 and 60
      // minutes of looper time, pausing playback and finishing.
      key(a, KeyEvent.KEYCODE_INFO);
      idle(Duration.ofMinutes(59));
      assertFalse(a.isFinishing());
      idle(Duration.ofMinutes(1));
      assertTrue(a.isFinishing());
      assertFalse(player.getPlayWhenReady());
    }
  }


  /**
   * The non-empty u gives the next-episode card its title.
   */
  private static final String EPISODE = "{\"k\":\"/ep/2\",\"p\":0,\"u\":\"الحلقة 3\"}";

  @Test public void skipPromptShowsForAnEpisodeForTwelveSecondsAndSkips85s() throws Exception {
    try (Harness.Server server = new Harness.Server()) {
      String url = stream(server, 20);
      Activity a = play(handOff(tv().get(), url, EPISODE)).get();
      View skip = child(a, 2);
      // The prompt appears once playback has passed 3000 ms.
      waitFor(() -> skip.getVisibility() == View.VISIBLE, Duration.ofMillis(100));
      assertTrue(player(a).getCurrentPosition() > 3000);
      ((PlayerView) child(a, 0)).hideController();
      long at = player(a).getCurrentPosition();
      // Down while the prompt shows skips 85 s and hides the prompt.
      key(a, KeyEvent.KEYCODE_DPAD_DOWN);
      assertEquals(at + 85_000, player(a).getCurrentPosition());
      assertEquals(View.GONE, skip.getVisibility());

      Activity b = play(handOff(tv().get(), url, EPISODE)).get();
      waitFor(() -> child(b, 2).getVisibility() == View.VISIBLE, Duration.ofMillis(100));
      // More than 12 s of real time and a second of looper time pass before the prompt is checked
      // as hidden; it then stays hidden for another 5 s.
      Thread.sleep(12_100);
      idle(Duration.ofSeconds(1));
      assertEquals(View.GONE, child(b, 2).getVisibility());
      idle(Duration.ofSeconds(5));
      assertEquals(View.GONE, child(b, 2).getVisibility());
    }
  }

  /** Plays an episode from 10 s before its end until the next-episode card shows. */
  private static Activity nearTheEnd(String url) throws InterruptedException {
    Activity a = play(handOff(tv().get(), url, EPISODE)).get();
    // 190 s into a 200 s stream, ten seconds before the end.
    player(a).seekTo(190_000);
    waitFor(() -> child(a, 1).getVisibility() == View.VISIBLE, Duration.ofMillis(100));
    return a;
  }

  @Test public void nextEpisodeCardPlaysNextOnOkBackDismissesItAndTheEndGoesOn() throws Exception {
    try (Harness.Server server = new Harness.Server()) {
      String url = stream(server, 20);
      Activity ok = nearTheEnd(url);
      // The card's text starts with the next title from u.
      assertTrue(((android.widget.TextView) child(ok, 1)).getText().toString().startsWith("الحلقة 3"));
      key(ok, KeyEvent.KEYCODE_DPAD_CENTER);
      assertTrue(ok.isFinishing());
      Intent r = shadowOf(ok).getResultIntent();
      assertTrue(r.getBooleanExtra("goNext", false));
      assertEquals("/ep/2", r.getStringExtra("key"));
      // pos and dur are whole seconds: 190,000 ms gives 190, and the 200 s stream gives 200.
      assertEquals(190, r.getLongExtra("pos", 0));
      assertEquals(200, r.getLongExtra("dur", 0));

      Activity back = nearTheEnd(url);
      // Back dismisses the card without closing the player; playback then runs to the end.
      key(back, KeyEvent.KEYCODE_BACK);
      assertFalse(back.isFinishing());
      waitFor(back::isFinishing, Duration.ofMillis(500));
      // With the card dismissed, reaching the end finishes without goNext.
      assertFalse(shadowOf(back).getResultIntent().getBooleanExtra("goNext", true));

      Activity end = nearTheEnd(url);
      waitFor(end::isFinishing, Duration.ofMillis(500));
      // With the card left alone, the end goes on to the next episode, and pos equals dur.
      assertTrue(shadowOf(end).getResultIntent().getBooleanExtra("goNext", false));
      assertEquals(200, shadowOf(end).getResultIntent().getLongExtra("pos", 0));
    }
  }

  @Test public void thirdPlaybackErrorClosesWithErrAndThePageReplaysTheStream() throws Exception {
    try (Harness.Server server = new Harness.Server()) {
      String url = stream(server, 20);
      // Replaces the playlist with unparseable text after stream(), so every load fails.
      server.answer("/hls/index.m3u8", 200, "not a playlist".getBytes(UTF_8));
      ActivityController<MainActivity> c = tv();
      Intent i = handOff(c.get(), url, EPISODE.replace("\"p\":0", "\"p\":40"));
      Activity a = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
      waitFor(a::isFinishing, Duration.ofMillis(100));
      // Three playlist fetches, meaning the player closes on the third error.
      assertEquals(3, server.hits("/hls/index.m3u8"));
      Intent r = shadowOf(a).getResultIntent();
      assertTrue(r.getBooleanExtra("err", false));
      assertFalse(r.getBooleanExtra("goNext", true));
      // pos keeps the requested start of 40, since playback never began.
      assertEquals(40, r.getLongExtra("pos", 0));

      shadowOf(c.get()).receiveResult(i, Activity.RESULT_OK, r);
      // The page is told to replay the stream, and the same url is then no longer intercepted, so
      // the WebView loads it itself.
      assertTrue(page(c.get()).scripts.contains("window.__mtkReplay&&__mtkReplay()"));
      assertNull(get(c.get(), url));
    }
  }
}
