/*
 * Plays one HLS stream full-screen under remote-control keys and reports back to the launching
 * screen how far it got and whether to advance. onCreate reads the url, headers, user agent,
 * subtitle, start position and next title from the launch Intent, then builds the player and two
 * overlays. It starts two main-thread polling loops: upTick every 500 ms drives the next-episode
 * card, and skipTick every second drives the skip-intro button. dispatchKeyEvent maps keys onto
 * speed, skip, seek, play/pause and the sleep timer, and finish() turns the shared flags goNext,
 * failed and ended into result extras.
 */
package com.jalrarel.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen HLS player driven by the TV remote: speed, sleep timer, skip-intro
 * prompt and a "next episode" card. Keys are handled in dispatchKeyEvent.
 */
public class PlayerActivity extends Activity {

  /**
   * Speed cycle stepped by DPAD_UP; rateI starts at 0, so the first press goes from 1x to 1.25x
   * and the fourth press wraps back to 1x.
   */
  private static final float[] RATES = {1f, 1.25f, 1.5f, 0.75f};
  /**
   * Sleep-timer choices in minutes, cycled by the menu keys; index 0 means off, so the first press
   * arms 30 minutes.
   */
  private static final int[] SLEEPS = {0, 30, 60, 90};
  private ExoPlayer player;
  private PlayerView view;
  private TextView skipView;
  private TextView upView;   // "next episode" card, shown near the end when asked
  /**
   * Title of the next item from the "next" extra; an empty string is turned into null, which
   * disables the card, the skip prompt and auto-advance.
   */
  private String upNext;
  /**
   * Whether the caller should move on to upNext; set by the card (OK or click) or by a natural
   * end, and reported as false whenever failed is set.
   */
  private boolean goNext;
  /**
   * Set by Back while the card is visible; keeps the card hidden for the rest of this playback and
   * stops the natural end from setting goNext.
   */
  private boolean upCancel;
  /**
   * Set once the retry budget is spent; sent as the err extra and suppresses goNext.
   */
  private boolean failed;
  private int retries;       // error recoveries; bounded so a truly broken stream still errors out
  private boolean ended;     // set when playback naturally finished
  private int rateI;
  private int sleepI;
  /**
   * Zero means the prompt has not qualified yet; it is never reset, so the 12 s window counts from
   * the first appearance.
   */
  private long skipAt;       // when the skip button first appeared (auto-hide deadline)
  private boolean skipDone;  // one prompt per playback: dismissing ends it for good

  /**
   * Polls once a second from the main handler; it stops rescheduling once player is null, and
   * onDestroy also removes it.
   */
  private final Runnable skipTick = new Runnable() {
    @Override public void run() {
      if (player == null || skipView == null) return;
      long pos = player.getCurrentPosition();
      // Only episodes get the prompt, and only within the first 2.5 minutes.
      boolean in = !skipDone && upNext != null && upNext.contains("الحلقة")
              && pos > 3000 && pos < 150_000;
      // skipAt is wall-clock time, not playback position, so the 12 s window keeps running while
      // playback is paused.
      if (in && skipAt == 0) skipAt = System.currentTimeMillis();
      // Auto-dismiss: if the user doesn't take the skip while it's shown, it fades
      // itself out after ~12s and stays hidden for the rest of the episode (one
      // prompt per playback, by design).
      if (in && System.currentTimeMillis() - skipAt > 12000) { skipDone = true; in = false; }
      skipView.setVisibility(in ? View.VISIBLE : View.GONE);
      // Reschedules itself every second for as long as the activity lives.
      ui.postDelayed(this, 1000);
    }
  };
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Polls every 500 ms; it is first posted from onCreate after upView exists, which the visibility
   * calls below rely on.
   */
  private final Runnable upTick = new Runnable() {
    @Override public void run() {
      if (player == null) return;
      // Before the duration is known getDuration returns C.TIME_UNSET, a negative value, so the
      // dur <= 60_000 test keeps the card hidden.
      long dur = player.getDuration();
      long pos = player.getCurrentPosition();
      // The card shows during the last 15s of anything longer than a minute.
      if (upNext == null || upCancel || dur <= 60_000 || dur - pos > 15_000) {
        upView.setVisibility(View.GONE);
      } else {
        // Rounds the remaining milliseconds up to whole seconds, at least 1: dur 1_500_000 and pos
        // 1_487_300 give (12_700 + 999) / 1000 = 13.
        long left = Math.max(1, (dur - pos + 999) / 1000);
        upView.setText(upNext + "\nبعد " + left + " ث  •  OK شغّل الآن  •  رجوع إلغاء");
        upView.setVisibility(View.VISIBLE);
      }
      ui.postDelayed(this, 500);
    }
  };
  /**
   * Runs when the sleep timer fires; finish() then reports the current position like any other
   * exit.
   */
  private final Runnable sleepR = () -> {
    if (player != null) player.pause();
    finish();
  };

  private void toast(String s) {
    Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
  }

  /**
   * Jumps a fixed 85 s past the current position and sets skipDone so skipTick never shows the
   * prompt again; reached by a click or DPAD_DOWN.
   */
  private void skipIntro() {
    player.seekTo(player.getCurrentPosition() + 85_000);
    skipView.setVisibility(View.GONE);
    skipDone = true;
    toast("تخطّينا المقدمة");
  }

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Keep the screen on while the player is open.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Cinema mode: immersive fullscreen (hide both bars) so video UI never competes
    // with the system status/navigation bars.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      | View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    String url = getIntent().getStringExtra("url");
    String sub = getIntent().getStringExtra("sub"); // Arabic subtitle track (optional)
    String ua = getIntent().getStringExtra("ua");   // the UA the stream's tokens were minted for
    // Without a url there is nothing to play; finish() sets no result here because player is still
    // null.
    if (url == null) { finish(); return; }
    // The hdr extra is an untyped Map; its entries are copied into a String map, and a missing
    // extra leaves the headers empty.
    Map hdrs = (Map) getIntent().getSerializableExtra("hdr");
    // Extra request headers handed in by the caller.
    Map<String, String> hdr = new HashMap<>();
    if (hdrs != null) hdr.putAll(hdrs);
    DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory()
      .setAllowCrossProtocolRedirects(true)
      .setConnectTimeoutMs(15000)
      .setReadTimeoutMs(20000)
      .setDefaultRequestProperties(hdr);
    // The user agent is overridden only when the caller supplies one; otherwise the factory
    // default is sent.
    if (ua != null) factory.setUserAgent(ua);
    // Decoder fallback: on a decoder error, ExoPlayer tries an alternative decoder
    // instead of failing playback.
    DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
      .setEnableDecoderFallback(true);
    // The 10 s increments set here are what seekBack and seekForward use for DPAD_LEFT and
    // DPAD_RIGHT.
    player = new ExoPlayer.Builder(this, rf)
      .setMediaSourceFactory(new DefaultMediaSourceFactory(factory))
      .setSeekBackIncrementMs(10_000)
      .setSeekForwardIncrementMs(10_000)
      .build();
    // Cinema mode: subtitles default ON so the Arabic track shows automatically
    // (the embedded HLS tracks and our sideloaded SRT); a stream with no Arabic
    // track simply shows nothing.
    TrackSelectionParameters tp = player.getTrackSelectionParameters().buildUpon()
      .setPreferredTextLanguage("ar")
      .setSelectUndeterminedTextLanguage(true)
      .build();
    player.setTrackSelectionParameters(tp);
    // The MIME type is forced to HLS, so the URL does not need an .m3u8 ending to be played as
    // HLS.
    MediaItem.Builder mib = new MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8);
    // The sideloaded SRT is labelled Arabic and flagged forced and default, matching the preferred
    // text language set above.
    if (sub != null) {
      mib.setSubtitleConfigurations(Collections.singletonList(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(sub))
        .setMimeType(MimeTypes.APPLICATION_SUBRIP).setLanguage("ar")
        .setLabel("العربية").setSelectionFlags(C.SELECTION_FLAG_FORCED | C.SELECTION_FLAG_DEFAULT).build()));
    }
    view = new PlayerView(this);
    view.setKeepScreenOn(true);
    view.setControllerShowTimeoutMs(3000); // bars fade fast, like a cinema view
    view.setShowSubtitleButton(true);
    view.setShowNextButton(false);
    view.setShowPreviousButton(false);
    view.setPlayer(player);
    // Subtitles a bit larger than the default size.
    androidx.media3.ui.SubtitleView sv = view.getSubtitleView();
    if (sv != null) sv.setFractionalTextSize(androidx.media3.ui.SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * 1.25f);
    // "Next episode" timer (a finite series's next episode, handed in by the caller)
    upNext = getIntent().getStringExtra("next");
    if (upNext != null && upNext.isEmpty()) upNext = null;
    float dp = getResources().getDisplayMetrics().density;
    upView = new TextView(this);
    upView.setTextColor(0xFFFFFFFF);
    upView.setTextSize(16);
    upView.setLineSpacing(0, 1.2f);
    upView.setPadding((int) (18 * dp), (int) (12 * dp), (int) (18 * dp), (int) (12 * dp));
    android.graphics.drawable.GradientDrawable upBg = new android.graphics.drawable.GradientDrawable();
    upBg.setColor(0xF00A0A10);
    upBg.setCornerRadius(16 * dp);
    upBg.setStroke((int) (2 * dp), 0xFFFF2D55);
    upView.setBackground(upBg);
    upView.setVisibility(View.GONE);
    // Clicking the card ends playback with goNext set, the same as OK in dispatchKeyEvent.
    upView.setOnClickListener(c -> { goNext = true; finish(); });

    FrameLayout root = new FrameLayout(this);
    root.addView(view);
    FrameLayout.LayoutParams up = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.END | Gravity.BOTTOM);
    // Both overlays sit 90 dp above the bottom, the card at the end edge and the skip prompt at
    // the start edge, so they do not overlap.
    up.setMargins(0, 0, (int) (28 * dp), (int) (90 * dp));
    root.addView(upView, up);

    // Skip-intro prompt, bottom-left — above the timeline, clear of the episode card
    skipView = new TextView(this);
    skipView.setText("تخطّي المقدمة  ▼");
    skipView.setTextColor(0xFFFFFFFF);
    skipView.setTextSize(16);
    skipView.setPadding((int) (18 * dp), (int) (10 * dp), (int) (18 * dp), (int) (10 * dp));
    android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
    bg.setColor(0xD0141414);
    bg.setCornerRadius(6 * dp);
    bg.setStroke((int) (2 * dp), 0xFFFFFFFF); // the WHITE outline marks THIS button (episode cards are red)
    skipView.setBackground(bg);
    skipView.setVisibility(View.GONE);
    skipView.setOnClickListener(c -> skipIntro());
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM);
    lp.setMargins((int) (28 * dp), 0, 0, (int) (90 * dp)); // above the timeline bar
    root.addView(skipView, lp);

    setContentView(root);
    // upTick starts at once, while skipTick waits a second; the skip prompt cannot qualify before
    // 3 s of playback anyway.
    ui.post(upTick);
    ui.postDelayed(skipTick, 1000);
    Toast.makeText(this, "▲ السرعة    ▼ تخطّي المقدمة    ☰ مؤقّت النوم", Toast.LENGTH_LONG).show();
    player.addListener(new Player.Listener() {
      @Override public void onPlaybackStateChanged(int st) {
        if (st == Player.STATE_ENDED) {
          // On a natural end, ended makes finish() report the full duration as the position, and
          // the next item is requested unless Back cancelled the card.
          ended = true; goNext = upNext != null && !upCancel; finish();
        }
      }
      @Override public void onPlayerError(PlaybackException e) {
        // Recover by re-preparing and resuming at the failure position, but only a
        // bounded number of times, so a genuinely broken stream still hands back
        // after the third error.
        if (retries++ < 2) {
          // Restarts from where the error happened rather than from the beginning; retries is
          // checked before it is incremented, so errors 1 and 2 recover and error 3 fails.
          long resume = player.getCurrentPosition();
          player.prepare();
          player.seekTo(resume);
          player.play();
        } else {
          failed = true; // caller must NOT auto-advance — the episode wasn't played
          Toast.makeText(PlayerActivity.this, "رجعنا للمشغّل العادي", Toast.LENGTH_SHORT).show();
          finish();
        }
      }
    });
    long startSecs = getIntent().getLongExtra("start", 0);
    // The extra is in seconds and setMediaItem takes milliseconds, so start=125 begins at 125_000
    // ms; 30 s or less starts from the beginning.
    if (startSecs > 30) player.setMediaItem(mib.build(), startSecs * 1000L); // resume from the last position
    else player.setMediaItem(mib.build());
    player.prepare();
    player.setPlayWhenReady(true);
  }

  /**
   * Card handling runs first and consumes both DOWN and UP of OK and Back, acting only on UP, so
   * those keys never reach play/pause or the default Back while the card is up.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    // "Next episode" card is up: OK plays it now, Back dismisses it for good.
    if (upView != null && upView.getVisibility() == View.VISIBLE) {
      int code = e.getKeyCode();
      if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) {
        if (e.getAction() == KeyEvent.ACTION_UP) { goNext = true; finish(); }
        return true;
      }
      if (code == KeyEvent.KEYCODE_BACK) {
        if (e.getAction() == KeyEvent.ACTION_UP) { upCancel = true; upView.setVisibility(View.GONE); }
        return true;
      }
    }
    // Shortcuts fire on ACTION_DOWN only, so a held key repeats with each repeated DOWN; UP events
    // fall through to default handling.
    if (e.getAction() != KeyEvent.ACTION_DOWN || player == null) return super.dispatchKeyEvent(e);
    // While the player controller UI is visible, let it handle the keys
    // instead of using them for our custom shortcuts.
    if (view.isControllerFullyVisible()) return super.dispatchKeyEvent(e);
    switch (e.getKeyCode()) {
      case KeyEvent.KEYCODE_DPAD_UP:
        rateI = (rateI + 1) % RATES.length;
        player.setPlaybackSpeed(RATES[rateI]);
        toast("السرعة " + RATES[rateI] + "x");
        return true;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        // DOWN takes the skip while the prompt is visible; otherwise it only reveals the
        // controller.
        if (skipView.getVisibility() == View.VISIBLE) skipIntro();
        else view.showController();
        return true;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        player.seekBack();
        view.showController();
        return true;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        player.seekForward();
        view.showController();
        return true;
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
        if (player.isPlaying()) player.pause(); else player.play();
        view.showController();
        return true;
      case KeyEvent.KEYCODE_MENU:
      case KeyEvent.KEYCODE_PROG_RED:
      case KeyEvent.KEYCODE_INFO: {
        sleepI = (sleepI + 1) % SLEEPS.length;
        // Cancelling before re-arming means only the latest choice is pending; going from 30 to 60
        // arms 3_600_000 ms counted from this press.
        ui.removeCallbacks(sleepR);
        String msg;
        if (SLEEPS[sleepI] > 0) {
          ui.postDelayed(sleepR, SLEEPS[sleepI] * 60_000L);
          msg = "بيوقف بعد " + SLEEPS[sleepI] + " دقيقة";
        } else {
          msg = "مؤقّت النوم مطفي";
        }
        toast(msg);
        return true;
      }
    }
    return super.dispatchKeyEvent(e);
  }

  /**
   * Every exit that has a player sets the result: pos and dur go out in whole seconds, dur is 0
   * while unknown, and goNext is dropped when failed.
   */
  @Override
  public void finish() {
    if (player != null) {
      long dur = player.getDuration();
      // After a natural end with dur 2_700_000 the reported pos is 2700; if the duration is
      // unknown the current position is used instead.
      long pos = ended && dur > 0 ? dur : player.getCurrentPosition();
      setResult(RESULT_OK, new Intent()
        .putExtra("key", getIntent().getStringExtra("key"))
        .putExtra("err", failed)
        .putExtra("goNext", goNext && !failed)
        .putExtra("pos", pos / 1000)
        .putExtra("dur", dur > 0 ? dur / 1000 : 0));
    }
    super.finish();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Pausing on stop keeps audio from playing in the background; the player is not released, so
    // playback can resume where it paused.
    if (player != null) player.pause();
  }

  @Override
  protected void onDestroy() {
    // All three runnables are removed before release, so no tick or sleep timer runs after the
    // activity is destroyed.
    ui.removeCallbacks(upTick);
    ui.removeCallbacks(skipTick);
    ui.removeCallbacks(sleepR);
    if (player != null) { player.release(); player = null; }
    super.onDestroy();
  }
}
