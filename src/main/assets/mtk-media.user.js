// ==UserScript==
// @name         MTK Media
// @version      1.0.0
// @description  The hooks that the MTK Media app calls on the site's pages.
// @match        *://*/*
// @run-at       document-start
// ==/UserScript==

function MTK() {
  'use strict';
  var EPISODE = 'الحلقة';

  // The episode link after the one to this page, or null.
  function nextEpisode() {
    var links = Array.prototype.filter.call(document.querySelectorAll('a[href]'), function (a) {
      return a.textContent.indexOf(EPISODE) >= 0;
    });
    var here = -1;
    for (var i = 0; i < links.length; i++) {
      if (here < 0 && links[i].pathname === location.pathname) here = i;
      else if (here >= 0 && links[i].pathname !== location.pathname) return links[i];
    }
    return null;
  }

  function saved(k) {
    try { return JSON.parse(localStorage.getItem('mtk:' + k)) || {}; } catch (e) { return {}; }
  }

  window.__mtkCur = function () {
    var k = location.pathname, next = nextEpisode();
    return JSON.stringify({ k: k, p: Math.floor(saved(k).p || 0), u: next ? next.textContent.trim() : '' });
  };

  window.__mtkSetPos = function (k, pos, dur) {
    localStorage.setItem('mtk:' + k, JSON.stringify({ p: pos, d: dur }));
  };

  window.__mtkNext = function () {
    var next = nextEpisode();
    if (next) next.click();
  };

  // Stops the page's playing videos; true if one was playing.
  window.__mtkBack = function () {
    var stopped = false;
    Array.prototype.forEach.call(document.querySelectorAll('video'), function (v) {
      if (!v.paused && !v.ended) { v.pause(); stopped = true; }
    });
    return stopped;
  };

  // Native playback failed: the web player plays the video again.
  window.__mtkReplay = function () {
    var v = document.querySelector('video');
    if (v && v.currentSrc && v.currentSrc.indexOf('blob:') !== 0) { v.load(); v.play(); }
    else location.reload();
  };
}

MTK();
