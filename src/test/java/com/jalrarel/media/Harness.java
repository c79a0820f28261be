/*
 * Shared test plumbing for the app's tests. When Server is first loaded it installs a JVM-wide
 * https handler that sends every https URL to the loopback address on the port held in the
 * mtk.port property, keeping the path, so the app's fixed addresses reach whichever Server is
 * open. Opening a server sets that property and closing it clears it, so one server is open at a
 * time. RecordingWebView keeps each evaluated script with its callback so a test can reply as the
 * page would. The static helpers find views by position in the activity layout, feed requests to
 * the WebViewClient, press keys, and step the main looper while background threads run in real
 * time.
 */
package com.jalrarel.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helpers: a server on 127.0.0.1 that the app's fixed https addresses are routed to (by path, the
 * addresses in the code stay), web requests as the WebView makes them, and waiting on background work.
 */
final class Harness {
  private Harness() {}

  /** Answers each path with a status and body; counts and keeps the requests. */
  static final class Server implements AutoCloseable {
    static {
      // The stream handler factory can be set once per JVM, and setting it again throws an Error.
      // Each Robolectric sandbox loads this class again, so the catch lets later loads keep the
      // first handler; that handler reads the port property on each connection, so it still
      // follows the current server.
      try {
        // Only https is rerouted; returning null for other protocols keeps the default handlers,
        // so the http URL built below opens a normal connection. With no server open, the port
        // falls back to 9 on the loopback address.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
          @Override protected URLConnection openConnection(URL u) throws IOException {
            return new URL("http://127.0.0.1:" + System.getProperty("mtk.port", "9") + u.getFile()).openConnection();
          }
        });
      } catch (Error alreadySetByAnotherSandbox) { }
    }

    final HttpServer http;
    /**
     * Maps a path to {status, body}; a path with no answer gets 404 and no body.
     */
    final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    /**
     * Request count per path, raised for every request including 404s.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Headers of the latest request to any path. It is volatile because the server thread writes
     * it and the test thread reads it.
     */
    volatile com.sun.net.httpserver.Headers lastHeaders;

    Server() throws IOException {
      // Port 0 lets the OS pick a free port, which port() then reports.
      http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      http.createContext("/", x -> {
        String p = x.getRequestURI().getPath();
        hits.merge(p, 1, Integer::sum);
        lastHeaders = x.getRequestHeaders();
        Object[] a = answers.getOrDefault(p, new Object[] {404, new byte[0]});
        byte[] body = (byte[]) a[1];
        // HttpServer takes -1 to mean no body, used for empty bodies; any other body is sent with
        // its exact length.
        x.sendResponseHeaders((Integer) a[0], body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
      });
      http.start();
      // Set only after start, so the https handler never routes to a port that is not yet
      // listening.
      System.setProperty("mtk.port", String.valueOf(port()));
    }

    /**
     * Replaces any earlier answer for the path and returns this, so calls chain. A test may change
     * an answer while the app is running.
     */
    Server answer(String path, int status, byte[] body) {
      answers.put(path, new Object[] {status, body});
      return this;
    }

    int port() {
      return http.getAddress().getPort();
    }

    int hits(String path) {
      return hits.getOrDefault(path, 0);
    }

    @Override public void close() {
      // Clears the port before stopping, so later https requests go to the fallback port instead
      // of a stopped server.
      System.clearProperty("mtk.port");
      http.stop(0);
    }
  }

  /** The system WebView's stand-in, keeping every script evaluated so that a test can answer it as the page would. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Index i in scripts and index i in callbacks belong to the same evaluation.
     */
    final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation @Override protected void evaluateJavascript(String js, ValueCallback<String> cb) {
      // The super call keeps the evaluation that getLastEvaluatedJavascript reports, which tests
      // also read.
      super.evaluateJavascript(js, cb);
      scripts.add(js);
      callbacks.add(cb);
    }

    /** The page's answer to the newest evaluation whose script contains part. */
    void answer(String part, String value) {
      // Scans from newest to oldest, so a repeated query is answered at its latest call; only one
      // callback is answered.
      for (int i = scripts.size() - 1; i >= 0; i--) {
        if (scripts.get(i).contains(part)) { callbacks.get(i).onReceiveValue(value); return; }
      }
      throw new AssertionError("not evaluated: " + part);
    }
  }

  static RecordingWebView page(Activity a) {
    return org.robolectric.shadow.api.Shadow.extract(web(a));
  }

  /** The i-th view of the activity's root layout: MainActivity's WebView and pointer, PlayerActivity's player and cards. */
  static View child(Activity a, int i) {
    // Assumes the content view holds one ViewGroup whose children keep a fixed order. getChildAt
    // returns null past the end, which tests use to check that a view is absent.
    return ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(i);
  }

  static WebView web(Activity a) {
    return (WebView) child(a, 0);
  }

  static void idle(Duration d) {
    shadowOf(Looper.getMainLooper()).idleFor(d);
  }

  /** A key pressed and released on the remote or keyboard. */
  static void key(Activity a, int code) {
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /** What the activity's WebViewClient answers to a page's GET of url. */
  static WebResourceResponse get(Activity a, String url, Map<String, String> headers) {
    // A sub-frame GET, as a page's script or image load would be, passed straight to
    // shouldInterceptRequest.
    return page(a).getWebViewClient().shouldInterceptRequest(web(a), request(url, false, "GET", headers));
  }

  static WebResourceRequest request(String url, boolean mainFrame, String method, Map<String, String> headers) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  /** Runs the main looper, a step of its clock at a time, until ok holds; background threads get real time. */
  static void waitFor(BooleanSupplier ok, Duration step) throws InterruptedException {
    // Runs at most 400 rounds, each a 25 ms real sleep plus a step of the paused main-looper
    // clock, so about 10 s of wall time. For example, a 10 ms step gives at most 4 s of looper
    // time.
    for (int i = 0; i < 400 && !ok.getAsBoolean(); i++) {
      Thread.sleep(25);
      idle(step);
    }
    // Checked once more so a condition that turns true in the last round still passes.
    if (!ok.getAsBoolean()) throw new AssertionError("timed out");
  }
}
