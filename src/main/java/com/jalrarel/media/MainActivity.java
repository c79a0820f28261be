/*
 * Hosts a full-screen WebView on one streaming site and adds an injected page script,
 * request-level ad blocking and, on TV devices, a hand-off of HLS streams to PlayerActivity. Every
 * request passes through isAd, which checks a fixed pattern list and then a hosts set loaded on a
 * background thread. On TV, a GET for a .m3u8 path starts launchNativePlayer, and onActivityResult
 * reports the playback position back to page functions named __mtk*. The page script is taken from
 * an asset or a newer cached copy, and updateScript refreshes that copy and can recreate the
 * activity. On TV, a D-pad driven cursor appears while a Cloudflare challenge is detected, so the
 * user can tap it.
 */
package com.jalrarel.media;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String HOME = "https://www.fasel-hd.co/mobile";
    private static final String SCRIPT_URL = "https://scripts.example/MTK-MEDIA/mtk-media.user.js";
    /**
     * Hosts-format list that loadAdHosts downloads to refresh its saved copy.
     */
    private static final String HOSTS_URL = "https://raw.githubusercontent.com/StevenBlack/hosts/master/hosts";
    // إعلانات (تُحظر) مقابل خدمات حقيقية داخل MTK-MEDIA (تُسمح)
    private static final Pattern AD_HOSTS = Pattern.compile(
        "(madurird|acscdn|aclib|cchud|d23uh58cc2jksn|adcash|doubleclick|googlesyndication|googleadservices|googletagservices|adservice|adnxs|popads|popcash|propellerads|adsterra|exoclick|juicyads|hilltopads|onclicka|onclickads|monetag|a-ads|adcash|clickadu|trafficjunky|mgid|taboola|outbrain|revcontent|admaven|ad-maven|richpush|pushhouse|realsrv|profitabledisplay|highperformanceformat|effectivegatecpm|displayvertising|toprevenuegate|adskeeper|zeydoo|galaksion|popunder|pushame|onesignal|histats|yandex\\.ru/ads|adform|criteo|pubmatic|rubiconproject|amazon-adsystem|smartadserver|inmobi)",
        Pattern.CASE_INSENSITIVE);
    /**
     * Anchored at the end and preceded by start or a dot, so it matches a domain and all its
     * subdomains. isAd checks it only after AD_HOSTS, so it exempts hosts from the downloaded list
     * but not from the fixed pattern.
     */
    private static final Pattern KEEP = Pattern.compile(
        "(^|\\.)(fasel[^.]*\\.[a-z.]+|faselhdcdn\\.com|scdns\\.io|wp\\.com|jwplayer\\.com|jwpcdn\\.com|cloudflare\\.com|github\\.io|githubusercontent\\.com)$");
    // فحص وجود تحدّي تحقق Cloudflare في الصفحة
    private static final String CHL_JS =
        "!!(window._cf_chl_opt||document.querySelector('#challenge-form,#challenge-stage,.cf-turnstile,iframe[src*=\"challenges.cloudflare.com\"]'))";
    /**
     * Replaced as a whole by loadAdHosts and never changed in place, so WebView request threads
     * read either the empty set or a fully built set. Until loading finishes, only the AD_HOSTS
     * pattern blocks anything.
     */
    private volatile Set<String> adHosts = new HashSet<>();
    private WebView web;
    private FrameLayout root;
    private View customView;
    private WebChromeClient.CustomViewCallback customCb;
    private String script;
    /**
     * True when the WebView can inject the script at document start; otherwise onPageStarted
     * injects it on every navigation.
     */
    private boolean docStart;
    // مؤشر تحكم بالأسهم على Android TV (يظهر على صفحة التحدّي)
    private boolean tv;
    private View cursor;
    /**
     * Cursor tip position in root pixels; because web fills root from its origin, these are also
     * web coordinates.
     */
    private float cx, cy;
    /**
     * curOn means the cursor is visible, curManual means MENU overrode the challenge checker, and
     * curTip means the usage toast was already shown.
     */
    private boolean curOn, curManual, curTip;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Time of the last updateScript call; zero until onCreate runs it, which onResume relies on.
     */
    private long lastUpd;
    // توجيه روابط m3u8 إلى المشغّل الأصلي في وضع TV، مع مهلة لمنع التكرار
    private boolean resumed;
    /**
     * Written on the WebView request thread and read or reset on the UI thread, hence volatile;
     * nativeOffUntil is the epoch-ms end of the cooldown after a player error.
     */
    private volatile long nativeAt, nativeOffUntil;
    private volatile String nativeUrl;

    /**
     * Synchronized because WebView can call shouldInterceptRequest on several threads. A true
     * result makes the caller answer the stream request with an empty 204, so the page player gets
     * nothing. Within 15 s of a launch, any repeat returns true while a launch is pending
     * (nativeUrl non-null), so the duplicate playlist requests a player makes are also blanked and
     * no second activity starts.
     */
    private synchronized boolean launchNativePlayer(String url, Map<String, String> rh) {
        long now = System.currentTimeMillis();
        if (now - nativeAt < 15000) {
            return nativeUrl != null;
        }
        nativeUrl = url; nativeAt = now;
        // Only Referer and Origin are copied from the request, plus the WebView cookies for that
        // URL, so the native player can present the same identity to the stream host.
        HashMap<String, String> hdr = new HashMap<>();
        for (Map.Entry<String, String> e : rh.entrySet()) {
            String k = e.getKey();
            if (k.equalsIgnoreCase("Referer") || k.equalsIgnoreCase("Origin")) hdr.put(k, e.getValue());
        }
        String tok = CookieManager.getInstance().getCookie(url);
        if (tok != null && !tok.isEmpty()) hdr.put("Cookie", tok);
        // The page is read on the UI thread because evaluateJavascript must run there.
        runOnUiThread(() -> web.evaluateJavascript("window.__mtkCur?__mtkCur():''", v -> {
            String k = ""; long p = 0; String nx = "";
            // v is the JSON encoding of the JS return value. Wrapping it in brackets lets
            // JSONArray decode the string, and its contents are then parsed as an object with k
            // (key), p (start position) and u (next URL). If __mtkCur is missing, v is an empty
            // string literal, the object parse throws, and the defaults "", 0 and "" are kept.
            try { JSONObject o = new JSONObject(new JSONArray("[" + v + "]").getString(0)); k = o.optString("k"); p = o.optLong("p"); nx = o.optString("u"); } catch (Exception e) {}
            Log.i("MTK", "native key=" + k + " start=" + p + " url=" + url + " hdr=" + hdr.keySet());
            // Request code 7 is the one onActivityResult checks. The WebView user agent is passed
            // so the player's requests match the page's.
            startActivityForResult(new Intent(this, PlayerActivity.class)
                .putExtra("url", url).putExtra("hdr", hdr).putExtra("key", k).putExtra("start", p)
                .putExtra("next", nx).putExtra("ua", web.getSettings().getUserAgentString()), 7);
            // Runs right after starting the player so the page leaves its own playback view.
            web.evaluateJavascript("window.__mtkBack&&window.__mtkBack()", null);
        }));
        return true;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Clears the pending launch and the 15 s window, so the next .m3u8 request can launch the
        // player again.
        nativeUrl = null; nativeAt = 0;
        if (req == 7 && data != null) {
            if (data.getBooleanExtra("err", false)) {
                // While this cooldown lasts, shouldInterceptRequest lets playlists load in the
                // WebView, and __mtkReplay asks the page to play there.
                nativeOffUntil = System.currentTimeMillis() + 180000; // 3 دقائق تهدئة
                web.evaluateJavascript("window.__mtkReplay&&__mtkReplay()", null);
            }
            String key = data.getStringExtra("key");
            if (key != null && !key.isEmpty()) {
                // JSONObject.quote turns the key into a quoted JS string literal, so quotes in it
                // cannot break the call; position and duration default to 0 when missing.
                web.evaluateJavascript("window.__mtkSetPos&&__mtkSetPos(" + JSONObject.quote(key)
                        + "," + data.getLongExtra("pos", 0) + "," + data.getLongExtra("dur", 0) + ")", null);
                if (data.getBooleanExtra("goNext", false)) {
                    web.evaluateJavascript("window.__mtkNext&&__mtkNext()", null);
                }
            }
        }
    }

    /**
     * Leanback feature presence is the only test for TV mode.
     */
    private boolean isTv() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * Returns false for null or empty hosts, and lowercases before matching. The fixed pattern
     * matches anywhere in the host, so it wins even over KEEP.
     */
    private boolean isAd(String host) {
        if (host == null || host.isEmpty()) return false;
        host = host.toLowerCase();
        if (AD_HOSTS.matcher(host).find()) return true;
        if (KEEP.matcher(host).find()) return false;
        // قائمة hosts: مطابقة النطاق أو أحد نطاقاته الأعلى
        Set<String> s = adHosts;
        // Walks up parent domains but never checks a bare TLD. For example, "a.ads.example.com"
        // checks itself, then "ads.example.com" and "example.com", and stops with false when only
        // "com" would remain.
        while (!s.contains(host)) {
            int i = host.indexOf('.');
            if (i < 0) return false;
            host = host.substring(i + 1);
            if (host.indexOf('.') < 0) return false;
        }
        return true;
    }

    // تحميل hosts (المحفوظة أو المُضمَّنة) فوراً + تحديثها في الخلفية كل 3 أيام
    private void loadAdHosts() {
        // Runs off the UI thread because parsing and downloading a list of this size would block
        // the UI.
        new Thread(() -> {
            try {
                File saved = new File(getFilesDir(), "adhosts.txt");
                // The saved copy is used only when it exceeds 100000 bytes; otherwise the bundled
                // asset is used.
                InputStream in = (saved.exists() && saved.length() > 100000)
                    ? new FileInputStream(saved) : getAssets().open("adhosts.txt");
                Set<String> s = new HashSet<>(100000);
                try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                    String ln;
                    while ((ln = r.readLine()) != null) {
                        int c = ln.indexOf('#'); if (c >= 0) ln = ln.substring(0, c);
                        ln = ln.trim(); if (ln.isEmpty()) continue;
                        String[] p = ln.split("\\s+");
                        String h = p.length > 1 ? p[1] : p[0];
                        if (h.indexOf('.') > 0 && !h.equals("0.0.0.0")) s.add(h.toLowerCase());
                    }
                }
                s.remove("localhost");
                // A newly downloaded list is only written to disk below and is read into this set
                // at the next call, not in this run.
                adHosts = s;
                // 259200000 ms is 72 hours. A download happens when no saved file exists or it is
                // older than that.
                if (!saved.exists() || System.currentTimeMillis() - saved.lastModified() > 259200000L) {
                    HttpURLConnection c = (HttpURLConnection) new URL(HOSTS_URL).openConnection();
                    c.setConnectTimeout(10000); c.setReadTimeout(30000);
                    if (c.getResponseCode() == 200) {
                        String body = readAll(c.getInputStream());
                        // Bodies of 100000 characters or fewer are discarded, which matches the
                        // size the reader requires before trusting the saved file.
                        if (body.length() > 100000) {
                            File tmp = new File(getFilesDir(), "adhosts.tmp");
                            try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
                            // Writing to a temporary file first and renaming means the reader
                            // never sees a half-written list.
                            tmp.renameTo(saved);
                        }
                    }
                }
            } catch (Exception ignored) {}
        }).start();
    }

    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle st) {
        super.onCreate(st);
        // The same dark color is used for the bars, root and WebView, so no white flash shows
        // before the page paints.
        getWindow().setStatusBarColor(Color.parseColor("#0A0A10"));
        getWindow().setNavigationBarColor(Color.parseColor("#0A0A10"));
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#0A0A10"));
        web = new WebView(this);
        web.setBackgroundColor(Color.parseColor("#0A0A10"));
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        // Compatibility mode lets some insecure subresources load on secure pages.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are accepted for this WebView, so embedded frames keep their
        // sessions.
        cm.setAcceptThirdPartyCookies(web, true);

        // Remote WebView debugging is turned on only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        tv = isTv();
        // The cursor exists only on TV, and dispatchKeyEvent checks it to decide whether to handle
        // D-pad keys.
        if (tv) setupCursor();
        loadAdHosts();
        script = loadScript();
        docStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT);
        if (docStart) {
            // The "*" origin rule injects the script into every frame origin before page scripts
            // run.
            WebViewCompat.addDocumentStartJavaScript(web, script, Collections.singleton("*"));
        }

        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Blocked requests get an empty 200 text response, not an error, so the page sees
                // a blank resource.
                if (isAd(u.getHost()))
                    return new WebResourceResponse("text/plain", "utf-8",
                        new ByteArrayInputStream(new byte[0]));
                // The native hand-off needs TV mode, an expired cooldown and a GET request. The
                // path, not the full URL, must end in .m3u8, so query strings do not hide it.
                if (tv && System.currentTimeMillis() > nativeOffUntil
                        && "GET".equals(req.getMethod())) {
                    String p = u.getPath();
                    if (p != null && p.toLowerCase().endsWith(".m3u8")
                            && launchNativePlayer(u.toString(), req.getRequestHeaders()))
                        return new WebResourceResponse("text/plain", "utf-8", 204,
                            "No Content", new HashMap<String, String>(),
                            new ByteArrayInputStream(new byte[0]));
                }
                // Returning null lets the WebView load the request normally.
                return null;
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // Subframe navigations are never blocked here, only top-level ones.
                if (!req.isForMainFrame()) return false;
                Uri u = req.getUrl();
                String scheme = u.getScheme() == null ? "" : u.getScheme();
                String host = u.getHost() == null ? "" : u.getHost();
                // Returning true cancels loading, so intent:, market: and every other non-http
                // scheme are dropped.
                if (!scheme.startsWith("http")) return true; // intent:// وغيرها
                // Substring tests on the host, so any host containing these fragments is allowed
                // to load in place.
                if (host.contains("fasel") || host.contains("cloudflare")
                        || host.contains("scripts.example")) return false;
                return true; // أي رابط خارجي يُمنع
            }
            @Override
            public void onPageStarted(WebView v, String url, Bitmap fav) {
                // Fallback injection, run again on each navigation because scripts do not survive
                // a page change.
                if (!docStart) v.evaluateJavascript(script, null);
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback cb) {
                // A second fullscreen request while one is shown is refused at once through its
                // own callback.
                if (customView != null) { cb.onCustomViewHidden(); return; }
                customView = view;
                customCb = cb;
                view.setBackgroundColor(Color.BLACK);
                root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                web.setVisibility(View.INVISIBLE);
                immersive(true);
                // Landscape is forced only off TV, and onHideCustomView returns orientation to
                // unspecified.
                if (!tv) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            @Override
            public void onHideCustomView() {
                if (customView == null) return;
                root.removeView(customView);
                customView = null;
                web.setVisibility(View.VISIBLE);
                immersive(false);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // The callback is told last, after the WebView is visible again.
                if (customCb != null) { customCb.onCustomViewHidden(); customCb = null; }
            }
            // Page dialogs are dismissed without showing anything: alert, confirm and prompt are
            // cancelled, and beforeunload is confirmed so leaving a page is never blocked.
            @Override public boolean onJsAlert(WebView v, String u, String m, JsResult r) { r.cancel(); return true; }
            @Override public boolean onJsConfirm(WebView v, String u, String m, JsResult r) { r.cancel(); return true; }
            @Override public boolean onJsPrompt(WebView v, String u, String m, String d, JsPromptResult r) { r.cancel(); return true; }
            @Override public boolean onJsBeforeUnload(WebView v, String u, String m, JsResult r) { r.confirm(); return true; }
            // All camera, microphone and similar page permission requests are denied.
            @Override public void onPermissionRequest(PermissionRequest req) { req.deny(); }
            // Returning false refuses new windows, which multiple-window support disabled above
            // also prevents.
            @Override public boolean onCreateWindow(WebView v, boolean d, boolean g, Message m) { return false; }
        });

        // After a configuration change or recreate, the saved history is restored instead of
        // loading the home page again.
        if (st != null) web.restoreState(st); else web.loadUrl(HOME);
        updateScript();
        Updater.check(this, "https://scripts.example/MTK-MEDIA/mobile/version.json");
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // New intents are handed to Updater.handle.
        Updater.handle(this, i);
    }

    private void immersive(boolean on) {
        View d = getWindow().getDecorView();
        if (on) {
            // The screen stays on while the fullscreen player is shown, and the sticky flags hide
            // the bars again after the user swipes.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            d.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            d.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    // ===== سكربت الموقع =====
    private File cacheFile() { return new File(getFilesDir(), "mtk-media.user.js"); }

    // النسخة المحفوظة إن لم تكن أقدم من المُضمَّنة، وإلا المُضمَّنة
    private String loadScript() {
        try {
            // The bundled asset is always read, as the baseline and as the version to compare
            // against.
            String asset = readAll(getAssets().open("mtk-media.user.js"));
            File f = cacheFile();
            // A cached copy is used only when larger than 1000 bytes and its @version is equal to
            // or newer than the asset's. Any read error gives an empty script.
            if (f.exists() && f.length() > 1000) {
                String c = readAll(new FileInputStream(f));
                if (compareVersions(readVersion(c), readVersion(asset)) >= 0) return c;
            }
            return asset;
        } catch (Exception e) {
            return "";
        }
    }

    private static String readVersion(String src) {
        Matcher m = Pattern.compile("@version\\s+([\\d.]+)").matcher(src);
        return m.find() ? m.group(1) : "0";
    }

    /**
     * Compares dotted versions number by number, treating missing parts as 0. For example "1.10"
     * beats "1.9" because 10 > 9, and "1.2" equals "1.2.0".
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    // يجلب أحدث نسخة من السكربت ويحفظها؛ إن كانت أحدث من الحالية يُعاد إنشاء النشاط
    private void updateScript() {
        // Stamped before the thread starts, so onResume measures 15 minutes from the attempt,
        // whether or not it succeeds.
        lastUpd = System.currentTimeMillis();
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(SCRIPT_URL
                    + "?t=" + System.currentTimeMillis()).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                if (c.getResponseCode() != 200) return;
                String body = readAll(c.getInputStream());
                // A body without the userscript header and a "function MTK" definition is not
                // saved.
                if (!body.contains("==UserScript==") || !body.contains("function MTK")) return;
                File tmp = new File(getFilesDir(), "mtk.tmp");
                try (FileOutputStream o = new FileOutputStream(tmp)) {
                    o.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Renaming a complete temp file means loadScript never reads a partial cache.
                tmp.renameTo(cacheFile());
                // Compares with the script currently running, not with the asset. recreate reruns
                // onCreate, where loadScript picks up the saved copy.
                if (compareVersions(readVersion(body), readVersion(script)) > 0) {
                    // إعادة الإنشاء فقط إن لم يكن مشغّل ملء الشاشة مفتوحاً
                    runOnUiThread(() -> {
                        if (!resumed || isFinishing()) return;
                        // Asks the page whether its #mtk-fs element has class open. resumed is
                        // checked again in the callback because the answer comes back
                        // asynchronously.
                        web.evaluateJavascript("document.querySelector('#mtk-fs.open')?1:0", v -> {
                            if ("0".equals(v) && resumed) recreate();
                        });
                    });
                }
            } catch (Exception ignored) { }
        }).start();
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream src = in; ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            // Reads until read returns 0 or -1, then decodes the whole buffer as UTF-8; the
            // try-with-resources closes the input stream it was given.
            byte[] buf = new byte[16384];
            int n;
            while ((n = src.read(buf)) > 0) o.write(buf, 0, n);
            return o.toString("UTF-8");
        }
    }

    // ===== مؤشر التحكم بالأسهم (Android TV / Google TV) =====
    private void setupCursor() {
        // The arrow outline is drawn in dp units multiplied by density, so it keeps the same size
        // on any screen; its tip is at (2dp, 2dp).
        final float d = getResources().getDisplayMetrics().density;
        cursor = new View(this) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();
            {
                path.moveTo(2*d, 2*d); path.lineTo(2*d, 26*d); path.lineTo(9*d, 19*d);
                path.lineTo(14*d, 30*d); path.lineTo(18*d, 28*d); path.lineTo(13*d, 17*d);
                path.lineTo(23*d, 17*d); path.close();
            }
            @Override protected void onDraw(Canvas c) {
                p.setStyle(Paint.Style.FILL); p.setColor(Color.WHITE); c.drawPath(path, p);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2*d); p.setColor(Color.BLACK);
                c.drawPath(path, p);
            }
        };
        cursor.setVisibility(View.GONE);
        // The view is 32×34 dp, just larger than the path. Challenge polling starts 2 s after
        // setup and runs only on TV.
        root.addView(cursor, new FrameLayout.LayoutParams((int)(32*d), (int)(34*d)));
        ui.postDelayed(challengeChecker, 2000);
    }

    /**
     * Polls every 1500 ms until the activity finishes, and onDestroy also removes it. The page
     * result is the text "true" or "false", and cursor visibility follows it unless the user
     * toggled it with MENU.
     */
    private final Runnable challengeChecker = new Runnable() {
        @Override public void run() {
            if (isFinishing()) return;
            web.evaluateJavascript(CHL_JS, res -> {
                if (!curManual) showCursor("true".equals(res));
            });
            ui.postDelayed(this, 1500);
        }
    };

    private void showCursor(boolean on) {
        // Repeated calls with the same state do nothing, so polling does not recenter a visible
        // cursor.
        if (on == curOn) return;
        curOn = on;
        if (on) {
            // Each time the cursor is shown it starts at the center of the root view.
            cx = root.getWidth() / 2f;
            cy = root.getHeight() / 2f;
            moveCursor(0, 0);
            cursor.setVisibility(View.VISIBLE);
            cursor.bringToFront();
            // The usage toast appears once per activity instance.
            if (!curTip) {
                curTip = true;
                Toast.makeText(this, "حرّك المؤشر بالأسهم واكبس OK على المربع",
                    Toast.LENGTH_LONG).show();
            }
        } else {
            cursor.setVisibility(View.GONE);
        }
    }

    private void moveCursor(float dx, float dy) {
        // The tip is kept 4 px inside the right and bottom edges.
        int maxX = root.getWidth() - 4, maxY = root.getHeight() - 4;
        cx += dx; cy += dy;
        // Moving past the top or bottom edge scrolls the page by the overflow instead. For
        // example, cy of -20 scrolls by -20 and leaves cy at 0; horizontal moves are only clamped.
        if (cy < 0) { web.scrollBy(0, (int) cy); cy = 0; }
        if (cy > maxY) { web.scrollBy(0, (int) (cy - maxY)); cy = maxY; }
        cx = Math.max(0, Math.min(maxX, cx));
        // The 2 dp offset lines the drawn arrow tip up with (cx, cy).
        cursor.setTranslationX(cx - 2 * getResources().getDisplayMetrics().density);
        cursor.setTranslationY(cy - 2 * getResources().getDisplayMetrics().density);
    }

    private void tapCursor() {
        long now = SystemClock.uptimeMillis();
        // Coordinates are copied so later cursor moves do not shift the delayed release.
        float x = cx, y = cy;
        // The synthetic touch source makes the WebView treat this as a finger tap, not a mouse or
        // key event.
        MotionEvent dn = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        dn.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        web.dispatchTouchEvent(dn); dn.recycle();
        // The release comes 90 ms later with the same down time, forming one press-and-release
        // gesture.
        ui.postDelayed(() -> {
            MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0);
            up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            web.dispatchTouchEvent(up); up.recycle();
        }, 90);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Key handling is skipped entirely off TV, where cursor stays null.
        if (cursor != null) {
            int k = e.getKeyCode();
            boolean down = (e.getAction() == KeyEvent.ACTION_DOWN);
            if (k == KeyEvent.KEYCODE_MENU) {
                // Acts on key release, and both press and release are consumed. curManual is set
                // true when turning the cursor on and false when turning it off, so the challenge
                // checker takes over again only after a manual hide.
                if (!down) { curManual = !curOn; showCursor(!curOn); }
                return true;
            }
            // While the cursor is visible, arrows and OK never reach the WebView.
            if (curOn) {
                float dx = 0, dy = 0;
                switch (k) {
                    case KeyEvent.KEYCODE_DPAD_UP: dy = -1; break;
                    case KeyEvent.KEYCODE_DPAD_DOWN: dy = 1; break;
                    case KeyEvent.KEYCODE_DPAD_LEFT: dx = -1; break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT: dx = 1; break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        // Taps on release, matching how the MENU toggle waits for key up.
                        if (!down) tapCursor();
                        return true;
                    default: dx = dy = 0;
                }
                if (dx != 0 || dy != 0) {
                    if (down) {
                        // Accelerates with key repeat: 10 dp at first, 25 dp at repeat 3, capped
                        // at 48 dp from repeat 8 on. Density turns dp into pixels.
                        float step = 10 + e.getRepeatCount() * 5;
                        step = Math.min(48, step);
                        step *= getResources().getDisplayMetrics().density;
                        moveCursor(dx * step, dy * step);
                    }
                    // Release events of the arrows are consumed too, so the page never sees half
                    // of a key press.
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(e);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the fullscreen player before doing anything else.
        if (customView != null) {
            web.getWebChromeClient().onHideCustomView();
            return;
        }
        // The page handler gets the first chance at Back. Only the exact answer "1" means it
        // handled it; otherwise WebView history is used, then the activity finishes.
        web.evaluateJavascript("(window.__mtkBack&&window.__mtkBack())?1:0", v -> {
            if ("1".equals(v)) return;
            if (web.canGoBack()) web.goBack();
            else finish();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle o) {
        super.onSaveInstanceState(o);
        // Pairs with restoreState in onCreate.
        web.saveState(o);
    }

    @Override protected void onResume() {
        super.onResume();
        // updateScript and the dialog-free recreate path check this flag before rebuilding the
        // activity.
        resumed = true;
        // فحص الإصدار عند العودة إذا مضت 15 دقيقة على آخر فحص
        if (lastUpd > 0 && System.currentTimeMillis() - lastUpd > 15 * 60 * 1000) {
            // Runs only if onCreate's check already happened and at least 15 minutes have passed
            // since.
            updateScript();
            Updater.check(this, "https://scripts.example/MTK-MEDIA/mobile/version.json");
        }
    }
    /**
     * Cookies are flushed to storage whenever the activity leaves the foreground, so sessions
     * survive a kill.
     */
    @Override protected void onPause() { super.onPause(); resumed = false; CookieManager.getInstance().flush(); }

    @Override
    protected void onDestroy() {
        // Stops challenge polling so no further WebView calls are posted after destroy.
        ui.removeCallbacks(challengeChecker);
        if (web != null) {
            ((ViewGroup) web.getParent()).removeView(web);
            // The WebView is detached from its parent before it is destroyed.
            web.destroy();
        }
        super.onDestroy();
    }
}
