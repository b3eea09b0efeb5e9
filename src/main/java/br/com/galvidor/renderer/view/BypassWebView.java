/*
 * Hosts pages in a WebView set up for scripted reading pages, and exposes a bridge object to page
 * JavaScript as DIGITALPAGESANDROID. A constructor picks between the regular and the audio setup.
 * Both setups register a local broadcast receiver that pauses media on audio pages; the receiver
 * is re-registered on attach and removed on detach. The bridge saves paint drawings as PNG files
 * under a per-user directory and reloads them, splitting a drawing into two page files in
 * landscape. Posts queued by the bridge go into a static list that one shared Timer drains every
 * 30 seconds, so queued posts outlive any single view.
 */
package br.com.galvidor.renderer.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import br.com.galvidor.commons.device.ConnectivityInfo;
import br.com.galvidor.commons.device.FileStorage;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.net.HttpClient;
import br.com.galvidor.commons.security.MD5;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.renderer.R;
import br.com.galvidor.renderer.integrator.RendererSpec;
import br.com.galvidor.renderer.view.infl.ViewInflater;

import com.google.analytics.tracking.android.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class BypassWebView extends WebView {

    /**
     * Shared by all instances; the static block below schedules the single post-draining task on
     * it.
     */
    private static final Timer webviewTimer = new Timer();

    /**
     * Queue of pending posts shared by every instance and by the timer task; each access in this
     * class is synchronized on the list itself.
     */
    private static List<WebViewPostEntry> postEntries = new ArrayList<WebViewPostEntry>();

    /**
     * MD5.hash of the stored user name, set by loggedUser. It is static, so every instance and
     * getStoragePath see the value written last, and the single-argument constructor leaves it
     * unchanged.
     */
    private static String userName;
    // variáveis para informar se é página de audio
    private boolean isAudioPlayer;
    /**
     * Stored only by the page-id constructor; the bridge receives the same id separately as its
     * pageSetId.
     */
    private String currentPageId;
    /**
     * Created in registerPauseEvent and kept so the same receiver instance can be unregistered on
     * detach and registered again on attach.
     */
    private BroadcastReceiver pauseReceiver;

    static {
        // Runs once when the class loads: the first tick comes after 1 second and later ticks
        // every 30 seconds at a fixed rate, whether or not any view exists.
        WebViewPostTimerTask task = new WebViewPostTimerTask();
        webviewTimer.scheduleAtFixedRate(task, 1000, 30000);
    }

    /**
     * Regular setup with no page id, so the bridge's pageSetId stays null; loggedUser is not
     * called here.
     */
    public BypassWebView(Context context) {
        super(context);
        setupWebView(null);
    }

    /**
     * Refreshes userName, then applies the audio setup with no page id for the bridge.
     */
    public BypassWebView(Context context, boolean isAudio) {
        super(context);
        setBackgroundColor(0x00000000);
        loggedUser();
        setupAudioWebView(null);
    }

    /**
     * The id goes both to currentPageId and to the bridge, which uses it to name paint files;
     * userName is refreshed first so storage paths use the current user.
     */
    public BypassWebView(Context context, String currentPage) {
        super(context);
        setBackgroundColor(0x00000000);
        currentPageId = currentPage;
        loggedUser();
        setupWebView(currentPage);
    }

    /**
     * Uses a software layer, enables JavaScript and turns zoom off. Fits a wide viewport to the
     * screen, disables the cache, and leaves plugins and DOM storage off. Then it installs the
     * bridge and the pause receiver.
     */
    private void setupWebView(String currentPage) {
        setBackgroundColor(0x00000000);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        // filler screen
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // cache
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setPluginsEnabled(false);
        settings.setDomStorageEnabled(false);

        // Each call creates a new bridge bound to this view and its context; page scripts reach it
        // under the name DIGITALPAGESANDROID.
        addJavascriptInterface(new WebViewReaderGalviDorAPI(getContext(), this, currentPage), "DIGITALPAGESANDROID");

        // pause
        registerPauseEvent();
    }

    /**
     * Same as setupWebView except that it skips the wide-viewport settings and turns plugins and
     * DOM storage on.
     */
    private void setupAudioWebView(String currentPage) {
        setBackgroundColor(0x00000000);
        // hardware
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        // cache
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setPluginsEnabled(true);
        settings.setDomStorageEnabled(true);

        addJavascriptInterface(new WebViewReaderGalviDorAPI(getContext(), this, currentPage), "DIGITALPAGESANDROID");

        // pause
        registerPauseEvent();
    }

    /**
     * Listens for the local action rdpreader.onpause.event; only a view whose current page is an
     * audio page reacts, and other views ignore the broadcast.
     */
    private void registerPauseEvent() {
        pauseReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // para de executar os audios/videos
                if (isAudioPlayer) {
                    stopWebView();
                }
            }

        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(pauseReceiver, new IntentFilter("rdpreader.onpause.event"));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Unregistering first keeps a single registration even though the constructor has already
        // registered this receiver.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pauseReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(pauseReceiver, new IntentFilter("rdpreader.onpause.event"));
    }

    @Override
    protected void onDetachedFromWindow() {
        // para as tarefas default do webview
        stopWebView();
        // Media is paused, and non-audio pages are blanked, before the receiver is dropped; a
        // later attach registers it again.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pauseReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Reads the logged user name from the private _prefs file, using an empty string when it is
     * absent, and stores its hash in the static userName used by storage paths.
     */
    private void loggedUser() {
        SharedPreferences sp = getContext().getApplicationContext()
                .getSharedPreferences("_prefs", Context.MODE_PRIVATE);
        userName = MD5.hash(sp.getString("logged_user_name", ""));
    }

    /**
     * Stops loading, then injects a script that calls pause() on every audio and video element and
     * swallows any script error. Only non-audio pages are then replaced with about:blank, so an
     * audio page keeps its document.
     */
    private void stopWebView() {
        stopLoading();
        loadUrl("javascript:try{function rdpPause(el) { var tags = document.getElementsByTagName(el); for (var i = 0; i < tags.length; i++) tags[i].pause(); } rdpPause('audio'); rdpPause('video'); }catch(e){}");
        if (!isAudioPlayer) {
            loadUrl("about:blank");
        }
    }

    /**
     * Calls saveImage() as defined by the loaded page's script; the Java side acts only when the
     * page calls back through the bridge.
     */
    public void saveImage() {
        loadUrl("javascript:saveImage()");
    }

    /**
     * Triggers the page's saveImage() just as saveImage() does.
     */
    public void getImagePaint(String imageData) {
        loadUrl("javascript:saveImage()");
    }

    /**
     * An existing file path goes through load(File), which also updates isAudioPlayer. Any other
     * string, web URL or not, goes to loadUrl unchanged and leaves isAudioPlayer as it was.
     */
    public void load(String uriLocalFileOrExternalWebPage) {
        File file = new File(uriLocalFileOrExternalWebPage);
        if (file.exists()) {
            load(file);
        }
        else if (uriLocalFileOrExternalWebPage.startsWith("http://")
                || uriLocalFileOrExternalWebPage.startsWith("https://")) {
            loadUrl(uriLocalFileOrExternalWebPage);
        } else {
            loadUrl(uriLocalFileOrExternalWebPage);
        }
    }

    public void load(File file) {
        isAudioPlayer = isAudioPlayer(file);
        loadUrl("file://" + file.getAbsolutePath());
    }

    /**
     * Besides returning the result, stores it in the field: true when the absolute path contains
     * audioPlayer anywhere. A null file returns false and leaves the field unchanged.
     */
    public boolean isAudioPlayer(File file) {

        if (file == null) {
            return false;
        }

        isAudioPlayer = file.getAbsolutePath().contains("audioPlayer");

        return isAudioPlayer;
    }

    /**
     * Builds an external app storage path under Android/data from the app name, the given
     * subfolder and the hashed user name; e.g. subfolder paint gives a path ending in paint/
     * followed by the hash.
     */
    private static String getStoragePath(String storategPath) {
        File localPath = FileStorage.externalAppStorageDirectory("Android/data/br.com.galvidor."
                + RendererSpec.get().getAppName() + "/" + storategPath + "/" + userName);
        return localPath.getAbsolutePath();
    }

    // As classes internas WebViewReaderGalviDorAPI e WebViewPostEntry e Thread WebViewPostTimerTask
    // são utilizadas exclusivamente pela classe BypassWebView.

    static class WebViewReaderGalviDorAPI {

        /**
         * The edition fields are read from the Registry once, at construction; later Registry
         * changes are not seen by an existing bridge.
         */
        private Context ctx;
        private BypassWebView byPassView;
        private String editionTag;
        private Long editionId;
        private String cactusData;
        /**
         * Page id as a numeric string; paint file names and keys use it and the next number, so in
         * landscape it must parse as an int.
         */
        private String pageSetId;

        /**
         * Leaves pageSetId null; the views in this class always use the three-argument form.
         */
        WebViewReaderGalviDorAPI(Context context, BypassWebView webView) {
            this.ctx = context;
            this.byPassView = webView;

            editionTag = (String) Registry.get("current_edition_tag");
            editionId = (Long) Registry.get("current_edition_id");
            cactusData = (String) Registry.get("current_cactus_data");
        }

        // construtor de paginas painel
        WebViewReaderGalviDorAPI(Context context, BypassWebView webView, String pageId) {
            this.ctx = context;
            this.byPassView = webView;

            this.pageSetId = pageId;

            editionTag = (String) Registry.get("current_edition_tag");
            editionId = (Long) Registry.get("current_edition_id");
            cactusData = (String) Registry.get("current_cactus_data");
        }

        Context getContext() {
            return this.ctx;
        }

        /**
         * Only queues the entry under the list lock; the shared timer sends it on a later tick, so
         * the page gets no result or error back.
         */
        public void post(String url, String data) {
            synchronized (postEntries) {
                postEntries.add(new WebViewPostEntry(url, data));
            }
        }

        public void log(String msg) {
            Log.i(msg);
        }

        public String currentEditionIdentifier() throws Exception {
            // Answers are JSON strings of the form {"result": value}; a null editionId makes put
            // drop the key, giving {}.
            return new JSONObject().put("result", editionId).toString();
        }

        public String sunflowerUrl() throws Exception {
            return getContext().getString(R.string.sunflower_address);
        }

        public String cloudUrl() throws Exception {
            return getContext().getString(R.string.rdpLibrary_address);
        }

        public String userSessionData() throws Exception {
            return new JSONObject().put("result", cactusData).toString();
        }

        public String withInternet() throws Exception {
            // The value is ConnectivityInfo.isOffline(), e.g. {"result":true} when that reports
            // offline.
            return new JSONObject().put("result", ConnectivityInfo.isOffline()).toString();
        }

        /**
         * Clears the page's stored key by writing an empty string, saves the drawing, then
         * finishes the hosting activity. The bridge context must be a WebViewFullscreenActivity,
         * or the cast throws after the image has been saved.
         */
        @JavascriptInterface
        public void closePaintWebView(String idKeyName, String canvasValue) {
            addLocalStorage(idKeyName, "");

            // pega o base 64 do canvas e transorma em png
            saveImagePaint(canvasValue);

            // faz casting de WebViewFullscreenActivity e chama finish() direto.
            ((WebViewFullscreenActivity) getContext()).finish();
        }

        /**
         * Strips the PNG data-URL prefix, decodes the Base64 and writes PNG files named
         * paint_<editionId>_<page>_portrait.png under the user's paint directory. Decoding and
         * writing errors are printed and swallowed, and ViewInflater.isOpenWPaint is reset either
         * way.
         */
        @JavascriptInterface
        public void saveImagePaint(String canvasValue) {

            String imageDataBytes = canvasValue.replace("data:image/png;base64,", "");

            if (imageDataBytes != null) {

                FileOutputStream fos = null;

                try {
                    try{

                        byte[] decodedString = Base64.decode(imageDataBytes, Base64.DEFAULT);

                        // cortar em duas a imagem do paint quando a edição for em modo paisagem
                        if ((ScreenInfo.isLandscape() == true) && ( ! WebViewFullscreenActivity.isFirstPage)) {

                            // criar imagem do lado esquerdo.
                            File file = new File(getStoragePath("paint") + File.separator
                                    + String.format("paint_%s_%s_%s", this.editionId, this.pageSetId, "portrait") + ".png");

                            fos = new FileOutputStream(file);

                            Bitmap finalImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            // In landscape after the first page the canvas spans two pages: the
                            // left half goes to pageSetId and the right half to pageSetId+1. With
                            // a 1000 px wide canvas the left crop covers x 0..498 (width 499), and
                            // the right crop starts at x 500 with width 499.
                            finalImage = Bitmap.createBitmap(finalImage, 0, 0, finalImage.getWidth() / 2 - 1, finalImage.getHeight());

                            finalImage.compress(Bitmap.CompressFormat.PNG, 90, fos);
                            fos.flush();
                            fos.close();

                            // criar imagem do lado direito do pageset
                            file = new File(getStoragePath("paint") + File.separator
                                    + String.format("paint_%s_%s_%s", this.editionId, Integer.parseInt(this.pageSetId) + 1, "portrait") + ".png");

                            // pageSetId must parse as an int here; otherwise the exception is
                            // caught after the left file has already been written.
                            fos = new FileOutputStream(file);
                            // Decodes the bytes again because finalImage now holds only the left
                            // crop.
                            finalImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                            finalImage = Bitmap.createBitmap(finalImage, finalImage.getWidth() / 2, 0, finalImage.getWidth() / 2 - 1, finalImage.getHeight());

                            finalImage.compress(Bitmap.CompressFormat.PNG, 90, fos);
                            fos.flush();
                            fos.close();
                        }
                        else {

                            long startTime = System.currentTimeMillis();
                            File file = new File(getStoragePath("paint") + File.separator
                                    + String.format("paint_%s_%s_%s", this.editionId, this.pageSetId,"portrait") + ".png");

                            fos = new FileOutputStream(file);
                            Bitmap finalImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            // Portrait or first page: one file for pageSetId, cropped one pixel
                            // narrower, e.g. 1000 px wide gives 999.
                            finalImage = Bitmap.createBitmap(finalImage, 0, 0, finalImage.getWidth() - 1, finalImage.getHeight());
                            finalImage.compress(Bitmap.CompressFormat.PNG, 90, fos);
                            fos.flush();
                            fos.close();

                            long endTime = System.currentTimeMillis();
                            Log.i("*** Tempo para salvar a imagem do paint: " +  (endTime - startTime) + " ms");
                        }

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }finally {
                    // Closes the stream when an exception stopped the write before its own close
                    // call.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {
                        }
                    }
                    fos = null;
                }
            }

            // Reached after success and after a caught failure alike.
            ViewInflater.isOpenWPaint = false;
        }

        /**
         * Builds the key from pageSetId and appends the next page in landscape, e.g. 4 gives 4_5
         * in landscape and 4 in portrait. This landscape check does not look at isFirstPage.
         */
        @JavascriptInterface
        public String getLocalStorageKeyName(){

            // info, sempre é um pageset, não necessita dos dados do android
            String currentId = pageSetId.toString();

            if (ScreenInfo.isLandscape()){
                currentId += "_" + (Integer.parseInt(pageSetId) + 1);
            }

            return currentId;
        }

        /**
         * Writes into the default SharedPreferences; commit is synchronous, so the value is stored
         * before the method returns.
         */
        public void addLocalStorage(String key, String name){
            SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(key, name);
            editor.commit();
        }

        public void removeLocalStorage(String key){
            SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.remove(key);
            editor.commit();
        }

        /**
         * Rebuilds the drawing as a PNG data URL from the saved files. The key's first id names
         * the left file, and in landscape after the first page its second id names the right file,
         * so the key needs an underscore there. A missing file just yields no bitmap.
         */
        @JavascriptInterface
        public String getLocalStorage(String key){

            String imageEncoded = null;

            long startTime = System.currentTimeMillis();

            String[] idsKey = key.split("_");

            // Pegar a imagem do lado esquerdo sempre assim irá recuperar
            // da subpasta do pageset original.
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            // Keeps the stored pixel size instead of scaling by screen density, so the halves line
            // up with the saved crops.
            bfo.inScaled = false;
            Bitmap leftImage = BitmapFactory.decodeFile(getStoragePath("paint") + File.separator
                    + "paint_" + this.editionId + "_" + idsKey[0] + "_portrait.png" , bfo);

            // Pegar a imagem da direita somente em paisagem e após a primeira
            Bitmap rightImage = null;
            if ((ScreenInfo.isLandscape() == true) && (! WebViewFullscreenActivity.isFirstPage)) {
                rightImage = BitmapFactory.decodeFile(getStoragePath("paint") + File.separator
                        + "paint_" + this.editionId + "_" + idsKey[1] + "_portrait.png" , bfo);
            }

            // conta a largura e altura padrão para que não de exediente
            int width = 0;
            // Size comes from the left image, else the right one, else 1x1, so createBitmap never
            // gets zero. Landscape then doubles the width, e.g. a 499 px left page gives a 998 px
            // canvas.
            int height = 0;

            if (leftImage != null){
                width = leftImage.getWidth();
            }else{
                if (rightImage != null){
                    width = rightImage.getWidth();
                }
            }

            if (leftImage != null){
                height = leftImage.getHeight();
            }else{
                if (rightImage != null){
                    height = rightImage.getHeight();
                }
            }

            width = Math.max(width, 1);
            height = Math.max(height, 1);

            if ((ScreenInfo.isLandscape() == true) && (! WebViewFullscreenActivity.isFirstPage)) {

                // prepara largura
                width = width * 2;
            }

            Bitmap finalImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas comboImage = new Canvas(finalImage);

            if (leftImage != null){
                comboImage.drawBitmap(leftImage, 0, 0, null);
            }

            if (rightImage != null){

                Rect srcRect = new Rect();
                Rect destRect = new Rect();

                srcRect.set(0, 0, rightImage.getWidth() , rightImage.getHeight());
                // The right page is scaled into the area from one pixel left of the middle to the
                // right edge, e.g. x 498..998 on a 998 px canvas.
                destRect.set(comboImage.getWidth() / 2 - 1, 0, comboImage.getWidth(), comboImage.getHeight());

                comboImage.drawBitmap(rightImage, srcRect, destRect, null);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Encodes the composite as PNG, then Base64, and adds the same data-URL header that
            // saveImagePaint strips, so the two round-trip.
            finalImage.compress(Bitmap.CompressFormat.PNG, 90, baos);
            byte[] b = baos.toByteArray();
            imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);

            long endTime = System.currentTimeMillis();
            Log.i("*** Tempo para pegar a chave " + key+ "  do local storage: " +  (endTime - startTime) + " ms");

            return "data:image/png;base64," + imageEncoded;
        }
    }

    /**
     * One queued post: the target URL and its form-encoded body, exactly as the page passed them.
     */
    private static class WebViewPostEntry {

        String url;
        String params;

        public WebViewPostEntry(String url, String params) {
            this.url = url;
            this.params = params;
        }

        /**
         * Value equality on params and url lets postEntries.remove drop an entry equal to the one
         * just sent.
         */
        @Override
        public boolean equals(Object obj) {

            if (obj == this) {
                return true;
            }

            if (! (obj instanceof WebViewPostEntry)) {
                return false;
            }

            WebViewPostEntry other = (WebViewPostEntry) obj;

            return other.params.equals(this.params) && other.url.equals(this.url);
        }

    }

    /**
     * Drains postEntries: sends each entry of a snapshot and removes it only after executePost
     * returns, so failed posts stay queued and are retried on the next tick.
     */
    private static class WebViewPostTimerTask extends TimerTask {

        private boolean running;

        @Override
        public void run() {

            // A tick that finds a pass still marked running returns at once; the finally block
            // clears the flag even if the pass throws.
            if (running) {
                // Posts já estão sendo executados, aguarda o tick.
                return;
            }

            try {

                running = true;

                List<WebViewPostEntry> tmpEntries;

                synchronized (postEntries) {
                    // Copying under the lock lets the posts run without holding it, so post()
                    // calls from pages are not blocked by network time.
                    tmpEntries = new ArrayList<WebViewPostEntry>(postEntries);
                }

                for (WebViewPostEntry entry : tmpEntries) {
                    try {

                        URI uri = new URI(entry.url);

                        // Host, port and scheme go into HttpHost, with port -1 when the URL has
                        // none; the request target is only the URL path.
                        HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
                        HttpPost request = new HttpPost(uri.getPath());

                        HttpParams params = new BasicHttpParams();

                        // Each key=value pair with exactly one '=' is also set as a request
                        // parameter, e.g. a=1&b&c=2=3 sets only a; the full params string is still
                        // sent as the body.
                        String[] parts = entry.params.split("&");
                        for (String p : parts) {
                            String[] kv = p.split("=");
                            if (kv.length == 2) {
                                params.setParameter(kv[0], kv[1]);
                            }
                        }

                        request.setParams(params);

                        StringEntity body = new StringEntity(entry.params, "UTF-8");
                        body.setContentType("application/x-www-form-urlencoded");
                        request.setEntity(body);

                        HttpClient.executePost(host, request);

                        synchronized (postEntries) {
                            postEntries.remove(entry);
                        }

                    } catch (Exception e) {
                        // Any exception, such as a bad URI or a network error, is logged and
                        // leaves the entry queued.
                        Log.e(String.format("Erro ao executar [url=%s, params=%s]: %s", entry.url, entry.params, e.getMessage()));
                    }
                }

            } finally {
                running = false;
            }

        }

    }

}
