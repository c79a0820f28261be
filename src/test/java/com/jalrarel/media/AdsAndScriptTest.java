/*
 * Tests that MainActivity's WebViewClient blocks listed ad hosts and their subdomains, and that
 * the site script run at page start is the bundled asset unless a saved copy has a higher version.
 * The hosts list comes from the bundled asset or from a large saved list, and an old saved list is
 * refreshed from the network. Each test builds a new activity and feeds requests through
 * Harness.get as the WebView would. Network traffic to the app's fixed https addresses reaches a
 * local Harness.Server by path, so hit counts on HOSTS and SCRIPT show whether the app downloaded.
 * Lists and checks load in the background, so tests poll with waitFor.
 */
package com.jalrarel.media;

import static com.jalrarel.media.Harness.get;
import static com.jalrarel.media.Harness.page;
import static com.jalrarel.media.Harness.waitFor;
import static com.jalrarel.media.Harness.web;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.Application;
import android.webkit.WebResourceResponse;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Jobs 3 and 5: ad blocking with the bundled or saved hosts list, and the site script with its updates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Harness.RecordingWebView.class)
public class AdsAndScriptTest {
  /**
   * Server path of the hosts-list download; the app's https address is routed here by path alone.
   */
  private static final String HOSTS = "/StevenBlack/hosts/master/hosts";
  /**
   * Server path the app fetches when checking for a newer site script.
   */
  private static final String SCRIPT = "/MTK-MEDIA/mtk-media.user.js";
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Sends url as a sub-frame page GET with no headers. In these tests a non-null response is a
   * block with an empty body, and null lets the load through to the network.
   */
  private static WebResourceResponse load(ActivityController<MainActivity> c, String url) {
    return get(c.get(), url, Collections.emptyMap());
  }

  /**
   * The app's files directory, where it keeps the saved hosts list and script copy; writing here
   * before setup makes the file visible at start.
   */
  private File saved(String name) {
    return new File(app.getFilesDir(), name);
  }

  /**
   * One blocking entry padded with 43-character comment lines until the text passes 100,000
   * characters; a saved list of that size replaces the bundled one in the tests below.
   */
  private static String hostsList(String host) {
    StringBuilder b = new StringBuilder("0.0.0.0 " + host + "\n");
    while (b.length() <= 100_000) b.append("# padding of a large downloaded hosts list\n");
    return b.toString();
  }

  /**
   * The script exactly as shipped in assets; tests compare it character for character with what
   * the page is given.
   */
  private String asset() throws Exception {
    try (InputStream in = app.getAssets().open("mtk-media.user.js")) {
      return new String(in.readAllBytes(), UTF_8);
    }
  }

  /**
   * Fires onPageStarted by hand, then returns the newest evaluated script, which is the one
   * injected at page start.
   */
  private String evaluatedAtPageStart(ActivityController<MainActivity> c) {
    page(c.get()).getWebViewClient().onPageStarted(web(c.get()), "https://www.fasel-hd.co/mobile", null);
    return page(c.get()).getLastEvaluatedJavascript();
  }

  @Test public void bundledListBlocksHostsAndParentsButKeepHostsPass() throws Exception {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    // Before the bundled list has loaded in the background, every request passes and returns null,
    // so this polls until a listed host is blocked.
    waitFor(() -> load(c, "https://zedo.com/ad.js") != null, Duration.ofMillis(10));
    // A subdomain of a listed parent is blocked, so a match on a parent domain covers its
    // subdomains.
    WebResourceResponse blocked = load(c, "https://securepubads.doubleclick.net/tag.js");
    assertEquals(0, blocked.getData().available());
    assertNotNull(load(c, "https://b.scorecardresearch.com/beacon.js"));
    // This host and the site's own page both come back null, so they load normally.
    assertNull(load(c, "https://stats.wp.com/e.js"));
    assertNull(load(c, "https://www.fasel-hd.co/ep/2"));
  }

  @Test public void largeSavedListReplacesTheBundledOneAndStaysWhileFresh() throws Exception {
    try (Harness.Server server = new Harness.Server()) {
      // Written before the activity starts so the start-up load finds it; its modification time of
      // now makes it fresh, so no download should follow.
      Files.write(saved("adhosts.txt").toPath(), hostsList("saved-ad.test").getBytes(UTF_8));
      ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
      waitFor(() -> load(c, "https://cdn.saved-ad.test/x.js") != null, Duration.ofMillis(10));
      // A host from the bundled list now passes, which shows the saved list replaced the bundled
      // one rather than adding to it.
      assertNull(load(c, "https://zedo.com/ad.js"));
      // Gives any background refresh time to reach the server before asserting it never did.
      Thread.sleep(300);
      assertEquals(0, server.hits(HOSTS));
    }
  }

  @Test public void staleSavedListIsRefreshedFromTheHostsUrl() throws Exception {
    String fresh = hostsList("fresh-ad.test");
    try (Harness.Server server = new Harness.Server().answer(HOSTS, 200, fresh.getBytes(UTF_8))) {
      File list = saved("adhosts.txt");
      Files.write(list.toPath(), hostsList("old-ad.test").getBytes(UTF_8));
      // Backdated four days, which the app treats as stale, while a file written just now counts
      // as fresh.
      list.setLastModified(System.currentTimeMillis() - Duration.ofDays(4).toMillis());
      ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
      // Polls until the download has overwritten the saved file with the served content.
      waitFor(() -> fresh.equals(read(list)), Duration.ofMillis(10));
      // The list already loaded from the old file stays in use for this run, so its host is still
      // blocked even though the file now holds the fresh list.
      assertNotNull(load(c, "https://old-ad.test/x.js"));
    }
  }

  /**
   * Returns null when the file is missing or unreadable, so it can be polled inside waitFor
   * without throwing.
   */
  private static String read(File f) {
    try {
      return new String(Files.readAllBytes(f.toPath()), UTF_8);
    } catch (Exception e) {
      return null;
    }
  }

  @Test public void bundledScriptRunsAtPageStartUnlessASavedCopyIsNewer() throws Exception {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    // With no saved copy, exactly the asset is evaluated.
    assertEquals(asset(), evaluatedAtPageStart(c));

    // Swaps the asset's version text for a higher and a lower one; both copies differ from the
    // asset only if it contains "1.0.0".
    String newer = asset().replace("1.0.0", "1.2.0"), older = asset().replace("1.0.0", "0.9.9");
    Files.write(saved("mtk-media.user.js").toPath(), newer.getBytes(UTF_8));
    // A new activity is built for each check because the script is chosen when the activity
    // starts.
    assertEquals(newer, evaluatedAtPageStart(Robolectric.buildActivity(MainActivity.class).setup()));
    Files.write(saved("mtk-media.user.js").toPath(), older.getBytes(UTF_8));
    // An older saved copy is ignored and the asset runs instead.
    assertEquals(asset(), evaluatedAtPageStart(Robolectric.buildActivity(MainActivity.class).setup()));
  }

  @Test public void servedNewerScriptIsSavedAndRecreatesThePage() throws Exception {
    String newer = asset().replace("1.0.0", "9.0.0");
    // The first answer has no version text, and the test expects it never to be saved.
    try (Harness.Server server = new Harness.Server().answer(SCRIPT, 200, "alert(1)".getBytes(UTF_8))) {
      Robolectric.buildActivity(MainActivity.class).setup();
      // Waits for the fetch, then sleeps so that a save, had there been one, would already exist.
      waitFor(() -> server.hits(SCRIPT) > 0, Duration.ofMillis(10));
      Thread.sleep(300);
      assertFalse(saved("mtk-media.user.js").exists());

      // The server now serves a copy with a higher version than the asset.
      server.answer(SCRIPT, 200, newer.getBytes(UTF_8));
      ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
      MainActivity first = c.get();
      // Before recreating, the app evaluates a script containing "#mtk-fs" on the page; this waits
      // for that query.
      waitFor(() -> page(first).scripts.stream().anyMatch(s -> s.contains("#mtk-fs")), Duration.ofMillis(10));
      assertEquals(newer, read(saved("mtk-media.user.js")));
      // Answering "0" lets the recreation proceed, so the controller then holds a new activity.
      page(first).answer("#mtk-fs", "0");
      waitFor(() -> c.get() != first, Duration.ofMillis(10));
      // The recreated activity injects the newer saved copy.
      assertEquals(newer, evaluatedAtPageStart(c));
    }
  }
}
