/*
 * Tests Updater's start-up version check and what it does with the result. At start, MainActivity
 * fetches version.json from the local server: versionCode 2 brings up a dialog, while 1 shows
 * nothing. The dialog's positive button downloads the url into a PackageInstaller session, and
 * installer status intents carrying Updater.ACTION come back to MainActivity through onNewIntent.
 * RecordingSession copies the bytes written into the session into a static buffer, so the download
 * can be compared with what was served. Server answers are set before the activity starts because
 * the check runs once, in the background, at start.
 */
package com.jalrarel.media;

import static com.jalrarel.media.Harness.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageInstaller;

/** Job 13: the version check at start, the APK download into the package installer, its status intents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdaterTest.RecordingSession.class)
public class UpdaterTest {
  /**
   * Path the version check fetches, reached through the https rerouting.
   */
  private static final String VERSION = "/MTK-MEDIA/mobile/version.json";

  /** Robolectric's installer session, keeping what is written to it. */
  @Implements(PackageInstaller.Session.class)
  public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
    /**
     * Static and shared across all sessions and tests, so a test resets it before its download.
     */
    static final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Implementation @Override protected OutputStream openWrite(String name, long offset, long length) throws IOException {
      return new FilterOutputStream(super.openWrite(name, offset, length)) {
        // Array writes go to the buffer and are not passed to the wrapped session stream.
        @Override public void write(byte[] b, int off, int len) { written.write(b, off, len); }
      };
    }
  }

  private static Harness.Server serve(Harness.Server server, int versionCode, int apkStatus, byte[] apk) {
    // versionName and notes feed the dialog's title and message; the apk url is plain http on the
    // same server.
    String json = "{\"versionCode\":" + versionCode + ",\"versionName\":\"1.1\",\"notes\":\"أسرع\","
        + "\"url\":\"http://127.0.0.1:" + server.port() + "/app.apk\"}";
    return server.answer(VERSION, 200, json.getBytes(UTF_8)).answer("/app.apk", apkStatus, apk);
  }

  private static AlertDialog dialogAfterStart() throws InterruptedException {
    // Clears the latest dialog, so the poll below waits for one raised by this start.
    ShadowAlertDialog.reset();
    Robolectric.buildActivity(MainActivity.class).setup();
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, Duration.ofMillis(10));
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test public void higherVersionCodeAsksAndInstallsTheDownloadedApk() throws Exception {
    byte[] apk = new byte[300_000];
    // A fixed seed makes the 300,000-byte payload the same on every run.
    new Random(7).nextBytes(apk);
    try (Harness.Server server = serve(new Harness.Server(), 2, 200, apk)) {
      AlertDialog ask = dialogAfterStart();
      // The title is an Arabic prefix followed by versionName, and the message is the notes.
      assertEquals("تحديث متوفر 1.1", shadowOf(ask).getTitle());
      assertEquals("أسرع", shadowOf(ask).getMessage());
      RecordingSession.written.reset();
      ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Runs pending main-looper work so the progress dialog is showing before it is read.
      Harness.idle(Duration.ZERO);
      AlertDialog progress = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      // The progress dialog closes when the download ends.
      waitFor(() -> !progress.isShowing(), Duration.ofMillis(10));
      assertArrayEquals(apk, RecordingSession.written.toByteArray());

      PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
      int id = installer.getAllSessions().get(0).getSessionId();
      // Marking the committed session as succeeded fires its status PendingIntent, which starts
      // MainActivity with Updater.ACTION.
      shadowOf(installer).setSessionSucceeds(id);  // the installer answers through the committed session
      Intent status = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      assertEquals(Updater.ACTION, status.getAction());
      assertEquals(MainActivity.class.getName(), status.getComponent().getClassName());
    }
  }

  @Test public void sameVersionCodeShowsNothing() throws Exception {
    try (Harness.Server server = serve(new Harness.Server(), 1, 200, new byte[0])) {
      ShadowAlertDialog.reset();
      Robolectric.buildActivity(MainActivity.class).setup();
      // No dialog could appear before the check has reached the server.
      waitFor(() -> server.hits(VERSION) > 0, Duration.ofMillis(10));
      // A real-time wait and a looper run let the response be handled, so a dialog, had one been
      // due, would exist by now.
      Thread.sleep(300);
      Harness.idle(Duration.ZERO);
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
  }

  @Test public void failedDownloadExplainsAndALaterCheckAsksAgain() throws Exception {
    try (Harness.Server server = serve(new Harness.Server(), 2, 500, new byte[0])) {
      // A 500 on the apk makes the download fail.
      dialogAfterStart().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("فشل التحديث"),
          Duration.ofMillis(10));
      // A new start checks again and asks again, so a failed download does not stop later prompts.
      assertTrue(dialogAfterStart().isShowing());
    }
  }

  @Test public void installerStatusComesBackToTheRunningActivity() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // STATUS_PENDING_USER_ACTION carries the system's confirm intent in EXTRA_INTENT, and the
    // activity starts it.
    c.newIntent(new Intent(Updater.ACTION).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(c.get()).getNextStartedActivity().getAction());

    ShadowAlertDialog.reset();
    // Success shows nothing and starts nothing; an intent with any other action is ignored even
    // when it carries a failure status.
    c.newIntent(new Intent(Updater.ACTION).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    c.newIntent(new Intent("other").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertNull(shadowOf(c.get()).getNextStartedActivity());
    // A failure status with Updater.ACTION shows a dialog explaining that the update was not
    // installed.
    c.newIntent(new Intent(Updater.ACTION).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("ما انثبّت التحديث"));
  }
}
