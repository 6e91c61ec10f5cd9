/*
 * Hosts one full-screen WebView that opens a fixed home page or a deep link on the app's host.
 * Only https pages on that host or its subdomains stay inside the WebView; other links, intent
 * URIs, contact schemes and downloads go to other apps through handleNavigation and openExternal.
 * After each finished page load and on each resume it injects two scripts, one that makes
 * overflowing containers scroll by touch and one that keeps background music playing, and it binds
 * the known push token. The file-chooser callback is shared between the chrome client,
 * onActivityResult and onDestroy, and each request is answered once and then cleared.
 */
package com.zallavio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public final class MainActivity extends Activity {
    /**
     * Launch page used whenever the start intent carries no deep link that passes isZallaVioUri.
     */
    private static final String HOME_URL = "https://app-host.example/app-runtime-349.html?ceapp=349";
    private static final String PRIMARY_HOST = "app-host.example";
    /**
     * Ties onActivityResult back to the pending file chooser; it only needs to differ from other
     * request codes this activity uses.
     */
    private static final int FILE_CHOOSER_REQUEST = 4107;

    /**
     * Created in onCreate and set to null in onDestroy, which is why the later lifecycle methods
     * check it for null.
     */
    private WebView webView;
    /**
     * Holds at most one pending file-chooser request, which is answered with a result or with null
     * and then cleared.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The WebView is built in code and is the whole content view; there is no layout file.
        webView = new WebView(this);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        setContentView(webView);

        // Settings and clients are installed before the first loadUrl so that the first page
        // already goes through them.
        configureWebView();
        PushManager.bootstrap(this);

        // restoreState returns null when nothing could be restored, and in that case the launch
        // URL is loaded fresh; after a successful restore the intent's deep link is not reloaded.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(resolveLaunchUrl(getIntent()));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are needed by the injected scripts, and the music script
        // reads localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        // Lets media start without a tap, which the music script's timed retries rely on.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setTextZoom(100);
        // Every load goes to the network, so when the device is offline, main-frame loads fail and
        // show the error toast.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        String userAgent = settings.getUserAgentString();
        // Appends an app marker to the default agent string so the server can tell requests from
        // this app apart.
        settings.setUserAgentString(userAgent + " ZallaVioAndroid/1.0.9");

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        webView.setNestedScrollingEnabled(true);
        // On down and move the parent is asked not to intercept, so an enclosing view cannot take
        // over drags; returning false still lets the WebView handle the event itself.
        webView.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
            }
            return false;
        });

        // Cookies, including third-party ones, are accepted here and written to storage in
        // onPause.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new ZallaVioWebViewClient());
        webView.setWebChromeClient(new ZallaVioWebChromeClient());
        webView.setDownloadListener(new ExternalDownloadListener());
        // Exposes the bridge object to page scripts as window.CECompletion, created with this
        // activity.
        webView.addJavascriptInterface(new CompletionNotificationBridge408(this), "CECompletion");
    }

    /**
     * Only elements that overflow by more than 8px are touched. Hidden vertical overflow is forced
     * to auto only on the root, body, scrolling element, or elements whose id or class match the
     * listed words. The reruns at 250, 900 and 1800 ms catch content rendered later; the resize
     * listener is added once per page.
     */
    private void enableMobileScrolling(WebView view) {
        // An element is skipped unless it overflows by more than 8px: with scrollHeight 1000 and
        // clientHeight 995, 1000 <= 1003 and nothing changes. Duplicates are dropped through the
        // seen list, errors are swallowed, and the null callback means nothing is returned to
        // Java.
        view.evaluateJavascript("(function(){try{" +
                "function fix(){" +
                "var r=document.documentElement,b=document.body,l=[document.scrollingElement,r,b];" +
                "var q=document.querySelectorAll('main,[role=main],#app,.app,.main,.main-content,.content,.page,.screen,.dashboard,.workspace,.shell,[class*=content],[class*=screen]');" +
                "for(var i=0;i<q.length;i++)l.push(q[i]);" +
                "var seen=[];" +
                "for(var j=0;j<l.length;j++){var e=l[j];if(!e||seen.indexOf(e)>=0)continue;seen.push(e);if((e.scrollHeight||0)<=(e.clientHeight||0)+8)continue;" +
                "e.style.setProperty('touch-action','pan-y pinch-zoom','important');" +
                "e.style.setProperty('-webkit-overflow-scrolling','touch','important');" +
                "var n=((e.id||'')+' '+(typeof e.className==='string'?e.className:'')).toLowerCase();" +
                "if((e===r||e===b||e===document.scrollingElement||/main|content|page|screen|dashboard|workspace|shell|app/.test(n))&&getComputedStyle(e).overflowY==='hidden')e.style.setProperty('overflow-y','auto','important');" +
                "}" +
                "}" +
                "fix();setTimeout(fix,250);setTimeout(fix,900);setTimeout(fix,1800);" +
                "if(!window.__ceAndroidScrollResize){window.__ceAndroidScrollResize=true;window.addEventListener('resize',fix,{passive:true});}" +
                "}catch(e){}})();", null);
    }

    /**
     * Runs on every page finish and resume; the install flag makes later runs in the same page do
     * only one retry instead of adding listeners again. A stored volume of 70 becomes 0.7, and a
     * volume of 0 counts as music off.
     */
    private void enableBackgroundMusicRecovery(WebView view) {
        // Candidates are scored +5 for loop, +8 for music words and −10 for effect words, and only
        // a best score above 0 is used, so a looping element named "click" scores −5 and is
        // ignored. The fallback Audio is built only from a loaded audio-file URL with music words,
        // and the 1200 ms interval pauses it or reapplies volume.
        view.evaluateJavascript("(function(){try{" +
                // Keeps a looping background music element playing after user gestures, honouring the stored
                // music preferences, and falls back to an Audio object built from a loaded music resource URL.
                "if(window.__ceAndroidMusicRecoveryInstalled){if(window.__ceAndroidMusicRetry)window.__ceAndroidMusicRetry();return;}" +
                "window.__ceAndroidMusicRecoveryInstalled=true;" +
                "var fallback=null;" +
                "function low(v){return String(v==null?'':v).toLowerCase();}" +
                "function pref(){var o={off:false,vol:null};try{for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i),kl=low(k);if(!/music|bgm|audio/.test(kl))continue;var raw=localStorage.getItem(k),x=low(raw);" +
                "if((/music|bgm/.test(kl))&&(x==='false'||x==='off'||x==='disabled'))o.off=true;var n=parseFloat(raw);if(/volume|vol/.test(kl)&&isFinite(n)){o.vol=Math.max(0,Math.min(1,n>1?n/100:n));if(o.vol===0)o.off=true;}" +
                "try{var z=JSON.parse(raw);if(z&&typeof z==='object'){if(z.musicEnabled===false||z.music===false||z.bgmEnabled===false)o.off=true;var v=typeof z.musicVolume==='number'?z.musicVolume:(typeof z.bgmVolume==='number'?z.bgmVolume:null);if(v!==null){o.vol=Math.max(0,Math.min(1,v>1?v/100:v));if(o.vol===0)o.off=true;}}}catch(_){}" +
                "}}catch(_){}return o;}" +
                "function add(a,x){if(x&&a.indexOf(x)<0)a.push(x);}" +
                "function candidates(){var a=[];try{var q=document.querySelectorAll('audio');for(var i=0;i<q.length;i++)add(a,q[i]);}catch(_){}" +
                "try{var ns=Object.getOwnPropertyNames(window);for(var j=0;j<ns.length;j++){var nm=ns[j];if(!/music|audio|sound|bgm|ambient|lounge/.test(low(nm)))continue;var v;try{v=window[nm];}catch(_){continue;}if(v instanceof HTMLMediaElement)add(a,v);else if(v&&typeof v==='object'){var ks;try{ks=Object.keys(v).slice(0,80);}catch(_){ks=[];}for(var p=0;p<ks.length;p++){var y;try{y=v[ks[p]];}catch(_){continue;}if(y instanceof HTMLMediaElement)add(a,y);}}}}catch(_){}return a;}" +
                "function score(e){var t=low((e.id||'')+' '+(e.className||'')+' '+(e.currentSrc||e.src||'')+' '+(e.getAttribute?e.getAttribute('data-role')||'':''));var s=0;if(e.loop)s+=5;if(/music|bgm|background|ambient|lounge|theme/.test(t))s+=8;if(/effect|sfx|click|success|error|purchase|buy|voyage|research|nav/.test(t))s-=10;return s;}" +
                "function choose(){var a=candidates(),best=null,bs=-999;for(var i=0;i<a.length;i++){var sc=score(a[i]);if(sc>bs){bs=sc;best=a[i];}}return bs>0?best:null;}" +
                "function musicUrl(){try{var e=performance.getEntriesByType('resource');for(var i=0;i<e.length;i++){var u=e[i].name||'',l=low(u);if(!/[.](mp3|m4a|aac|ogg|oga|wav)([?]|#|$)/.test(l))continue;if(/music|bgm|background|ambient|lounge|theme/.test(l)&&!/sfx|effect|click|success|error/.test(l))return u;}}catch(_){}return '';}" +
                "function apply(e,p){if(!e)return;e.loop=true;if(p.vol!==null&&!e.muted)e.volume=p.vol;}" +
                "function retry(){var p=pref();if(p.off){if(fallback&&!fallback.paused)fallback.pause();return;}var e=choose();if(e){apply(e,p);if(e.paused){try{var a=e.play();if(a&&a.catch)a.catch(function(){});}catch(_){}}return;}" +
                "if(!fallback){var u=musicUrl();if(u){try{fallback=new Audio(u);fallback.preload='auto';fallback.loop=true;window.__ceAndroidMusicFallback=fallback;}catch(_){fallback=null;}}}" +
                "if(fallback){apply(fallback,p);if(fallback.paused){try{var b=fallback.play();if(b&&b.catch)b.catch(function(){});}catch(_){}}}" +
                "}" +
                "window.__ceAndroidMusicRetry=retry;" +
                "['pointerdown','touchstart','click','keydown'].forEach(function(ev){document.addEventListener(ev,retry,{capture:true,passive:true});});" +
                "document.addEventListener('visibilitychange',function(){if(document.visibilityState==='visible')setTimeout(retry,80);});" +
                "window.addEventListener('pageshow',function(){setTimeout(retry,80);});" +
                "setTimeout(retry,100);setTimeout(retry,500);setTimeout(retry,1500);setTimeout(retry,3500);" +
                "setInterval(function(){var p=pref();if(fallback){if(p.off){if(!fallback.paused)fallback.pause();}else apply(fallback,p);}},1200);" +
                "}catch(e){}})();", null);
    }

    /**
     * The intent's data is used only when it passes isZallaVioUri; a null intent, null data or any
     * other URI falls back to the home page.
     */
    private String resolveLaunchUrl(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (isZallaVioUri(data)) {
            return data.toString();
        }
        return HOME_URL;
    }

    private boolean isZallaVioUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Both checks ignore case; an http URL on the same host is rejected here.
        return "https".equalsIgnoreCase(scheme)
                && host != null
                && (PRIMARY_HOST.equalsIgnoreCase(host) || host.toLowerCase().endsWith("." + PRIMARY_HOST));
    }

    /**
     * Always returns true, including for null, so callers can return it directly as "handled, do
     * not load in the WebView". A missing handler app shows a toast instead of throwing.
     */
    private boolean openExternal(Uri uri) {
        if (uri == null) return true;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "F\u00fcr diesen Link ist keine passende App installiert.", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * The result follows shouldOverrideUrlLoading: false lets the WebView load, true means it was
     * handed off or dropped. Only a null URI or https on the primary host gives false.
     */
    private boolean handleNavigation(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return isZallaVioUri(uri) ? false : openExternal(uri);
        }
        if ("intent".equalsIgnoreCase(scheme)) {
            try {
                // Component, selector and flags are cleared and BROWSABLE is added, so the parsed
                // intent only reaches activities found by implicit resolution that declare that
                // category.
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(0);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                    return true;
                }
                // If nothing resolves, the browser_fallback_url extra goes to openExternal without
                // a host check, so it always opens outside the WebView.
                String fallback = intent.getStringExtra("browser_fallback_url");
                if (fallback != null) {
                    return openExternal(Uri.parse(fallback));
                }
            } catch (Exception ignored) {
                return true;
            }
            return true;
        }
        // These schemes are always handed to other apps, never loaded in the WebView.
        if ("mailto".equalsIgnoreCase(scheme)
                || "tel".equalsIgnoreCase(scheme)
                || "sms".equalsIgnoreCase(scheme)
                || "market".equalsIgnoreCase(scheme)) {
            return openExternal(uri);
        }
        // Unknown URI scheme; do not let the web view navigate to an unsupported destination.
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the newest deep link.
        setIntent(intent);
        if (webView != null) {
            String url = resolveLaunchUrl(intent);
            // Skips the reload when the WebView already shows exactly this URL, as when the same
            // link is opened twice.
            if (!url.equals(webView.getUrl())) {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The WebView history goes into the same bundle that onCreate later passes to
        // restoreState.
        if (webView != null) webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        if (webView != null) webView.onPause();
        // Writes accepted cookies to storage before the activity may be stopped or killed.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // Timers and retries rerun on each resume, while the scripts' window flags keep
            // listeners from being added twice.
            enableMobileScrolling(webView);
            enableBackgroundMusicRecovery(webView);
            PushManager.bindKnownToken(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and closes the activity only from the first page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // A pending chooser is answered with null so the WebView is not left waiting on a
        // destroyed activity.
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        }
        if (webView != null) {
            // The clients are removed before loading about:blank, so that load does not reach
            // onPageFinished and rerun the scripts or push binding; destroy comes last.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) parent.removeView(webView);
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && fileChooserCallback != null) {
            // parseResult turns the result code and data into the Uri array, or null when the pick
            // was cancelled.
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileChooserCallback = null;
        }
    }

    private final class ZallaVioWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both overloads route through handleNavigation; the String version is the one older
            // API levels call.
            return handleNavigation(request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleNavigation(Uri.parse(url));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished load, including in-app navigations, so each new document
            // gets both scripts.
            enableMobileScrolling(view);
            enableBackgroundMusicRecovery(view);
            PushManager.bindKnownToken(MainActivity.this);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures show a toast; failed images or scripts stay silent.
            if (request.isForMainFrame()) {
                Toast.makeText(MainActivity.this, "Cruise Empire konnte nicht geladen werden. Bitte Internetverbindung pr\u00fcfen.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private final class ZallaVioWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // An older pending request is answered with null before it is replaced, so each
            // callback gets exactly one answer.
            if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = filePathCallback;
            try {
                startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST);
                return true;
            } catch (ActivityNotFoundException error) {
                // With no chooser app the callback is dropped and false tells the WebView this
                // request was not taken.
                fileChooserCallback = null;
                Toast.makeText(MainActivity.this, "Auf diesem Ger\u00e4t ist keine Dateiauswahl verf\u00fcgbar.", Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }

    private final class ExternalDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            // Downloads never run inside the app; the URL goes to openExternal, and its result is
            // ignored.
            openExternal(Uri.parse(url));
        }
    }
}
