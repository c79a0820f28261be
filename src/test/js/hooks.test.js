// The site script's hooks on a page with three episode links, in jsdom.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const script = fs.readFileSync(path.join(__dirname, '../../main/assets/mtk-media.user.js'), 'utf8');
const page = () => {
  const dom = new JSDOM('<a href="/ep/1">الحلقة 1</a><a href="/ep/2">الحلقة 2</a><a href="/ep/3">الحلقة 3</a>' +
    '<a href="/about">about</a><video></video>', { url: 'https://www.fasel-hd.co/ep/2', runScripts: 'outside-only' });
  dom.window.eval(script);
  return dom.window;
};

test('__mtkCur gives the key, the saved position and the next title', () => {
  const w = page();
  assert.deepStrictEqual(JSON.parse(w.__mtkCur()), { k: '/ep/2', p: 0, u: 'الحلقة 3' });
  w.__mtkSetPos('/ep/2', 312, 2700);
  assert.strictEqual(JSON.parse(w.__mtkCur()).p, 312);
});

test('__mtkNext opens the next episode link', () => {
  const w = page();
  let opened = null;
  w.document.addEventListener('click', (e) => { opened = e.target.getAttribute('href'); e.preventDefault(); });
  w.__mtkNext();
  assert.strictEqual(opened, '/ep/3');
});

test('__mtkBack pauses a playing video and reports it', () => {
  const w = page();
  const v = w.document.querySelector('video');
  assert.strictEqual(w.__mtkBack(), false);
  let paused = false;
  Object.defineProperty(v, 'paused', { get: () => paused });
  v.pause = () => { paused = true; };
  assert.strictEqual(w.__mtkBack(), true);
  assert.strictEqual(paused, true);
});
