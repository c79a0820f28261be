package com.jalrarel.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
  @Test public void opensHome() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    FrameLayout root = (FrameLayout) c.get().findViewById(android.R.id.content);
    WebView web = (WebView) ((FrameLayout) root.getChildAt(0)).getChildAt(0);
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertEquals("https://www.fasel-hd.co/mobile", shadowOf(web).getLastLoadedUrl());
  }
}
