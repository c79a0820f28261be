/*
 * Checks a remote version descriptor for a newer build, offers it in a dialog, streams the APK
 * into a PackageInstaller session and interprets the install status. check runs its request on a
 * worker thread and posts to the main thread only for UI. download is started from that dialog,
 * and its worker thread writes and commits the session while progress is posted to a dialog. The
 * commit's status comes back as an Intent with ACTION to the same Activity class, whose code must
 * pass it to handle(). The static busy flag keeps a new update prompt from appearing while a
 * download runs.
 */
package com.jalrarel.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

/** Self-updater: checks a version JSON and installs the APK through PackageInstaller. */
final class Updater {
  /**
   * Action on the status Intent; handle() uses it to recognise the installer callback.
   */
  static final String ACTION = "com.jalrarel.media.INSTALL_STATUS";
  private static final Handler UI = new Handler(Looper.getMainLooper());
  /**
   * Set on the main thread when a download starts and cleared by its worker thread; check skips
   * the dialog while it is set.
   */
  private static boolean busy;

  static void check(Activity a, String versionUrl) {
    new Thread(() -> {
      try {
        // Cache-busted so a stale version.json is never read.
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(
          versionUrl + "?t=" + System.currentTimeMillis()).openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(8000);
        con.setUseCaches(false);
        // A non-200 status ends the check silently, and any exception is swallowed below, so an
        // unreachable server shows nothing.
        if (con.getResponseCode() != 200) { con.disconnect(); return; }
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        try (java.io.InputStream in = con.getInputStream()) {
          byte[] buf = new byte[8192];
          int n;
          while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        }
        org.json.JSONObject o = new org.json.JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
        // versionCode and url are required and a missing one throws, ending the check silently;
        // versionName and notes fall back to empty.
        long server = o.getLong("versionCode");
        long local = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).getLongVersionCode();
        // Only a strictly higher server versionCode prompts: server 42 against local 42 returns
        // here.
        if (server <= local) return;
        String url = o.getString("url");
        String name = o.optString("versionName", "");
        String notes = o.optString("notes", "");
        UI.post(() -> {
          // Re-checked on the main thread because the activity may have finished, or a download
          // begun, while the request was in flight.
          if (a.isFinishing() || busy) return;
          new AlertDialog.Builder(a)
            .setTitle("تحديث متوفر " + name)
            .setMessage(notes.isEmpty() ? "في نسخة جديدة من التطبيق." : notes)
            .setPositiveButton("تحديث", (d, w) -> download(a, url))
            .setNegativeButton("لاحقاً", null)
            .show();
        });
      } catch (Exception ignored) {}
    }).start();
  }

  private static void download(Activity a, String url) {
    busy = true;
    AlertDialog progress = new AlertDialog.Builder(a)
      .setTitle("جاري التحديث").setMessage("0%").setCancelable(false).show();
    new Thread(() -> {
      try {
        // Cache-busted download, with longer timeouts than the version check.
        java.net.HttpURLConnection con = (java.net.HttpURLConnection) new java.net.URL(
          url + "?t=" + System.currentTimeMillis()).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        // This is -1 when the server sends no length; then no size is declared, openWrite gets -1
        // and the dialog shows "..." instead of a percentage.
        long total = con.getContentLengthLong();
        PackageInstaller pi = a.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setAppPackageName(a.getPackageName());
        if (total > 0) sp.setSize(total);
        int id = pi.createSession(sp);
        try (PackageInstaller.Session sess = pi.openSession(id)) {
          try (java.io.InputStream in = con.getInputStream();
               java.io.OutputStream out = sess.openWrite("app.apk", 0, total)) {
            byte[] buf = new byte[65536];
            int n;
            long got = 0;
            int lastPct = -1;
            while ((n = in.read(buf)) > 0) {
              out.write(buf, 0, n);
              got += n;
              // 3_000_000 of 12_000_000 bytes gives 25; a message is posted only when the whole
              // percent changes.
              int pct = total > 0 ? (int) (got * 100 / total) : -1;
              if (pct != lastPct) {
                lastPct = pct;
                UI.post(() -> progress.setMessage(pct >= 0 ? pct + "%" : "..."));
              }
            }
            // Flushes the written bytes to storage before the session is committed.
            sess.fsync(out);
          }
          // The status returns to this Activity class under ACTION; the session id as request code
          // keeps PendingIntents per session apart, and FLAG_MUTABLE lets the installer add the
          // status extras.
          Intent cb = new Intent(a, a.getClass()).setAction(ACTION);
          PendingIntent statusIntent = PendingIntent.getActivity(a, id, cb,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
          sess.commit(statusIntent.getIntentSender());
        } catch (Exception e) {
          // Any failure once the session exists abandons it, then rethrows so the outer catch
          // shows the error dialog.
          pi.abandonSession(id);
          throw e;
        }
        UI.post(progress::dismiss);
      } catch (Exception e) {
        UI.post(() -> { progress.dismiss(); new AlertDialog.Builder(a)
          .setMessage("فشل التحديث، جرّب مرة تانية.").setPositiveButton("تمام", null).show(); });
      } finally {
        // busy is cleared on success and on failure alike.
        busy = false;
      }
    }).start();
  }

  /** Handles the PackageInstaller callback intent. Returns true if it was ours. */
  static boolean handle(Activity a, Intent intent) {
    // Returns false for any other intent so the caller can handle it normally.
    if (intent == null || !ACTION.equals(intent.getAction())) return false;
    // A missing status is treated as a failure.
    int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) {
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The installer needs the user's confirmation; its own Intent is started in a new task.
        a.startActivity(confirm);
      }
    } else if (st != PackageInstaller.STATUS_SUCCESS) {
      // Every other non-success status shows the permission hint; success shows nothing.
      new AlertDialog.Builder(a)
        .setMessage("ما انثبّت التحديث. اسمح للتطبيق بتثبيت التطبيقات وجرّب مرة تانية.")
        .setPositiveButton("تمام", null).show();
    }
    return true;
  }
}
