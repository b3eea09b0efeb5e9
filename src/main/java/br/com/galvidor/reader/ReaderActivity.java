/*
 * Hosts the reading screen for one edition. onCreate parses the edition XML named by the intent,
 * publishes edition, user and app values into Registry and static service fields, and builds the
 * ContentPaginator plus top and bottom bars supplied by ReaderSpec. It also routes touches to
 * zoom, page turns and bar toggling. Background tasks check the server for a newer edition XML,
 * load the rich-element index (local cache first, then the server) and fetch pins and bookmarks;
 * several end by calling contentPaginator.recreateCurrent. Popups from the bottom bar and side
 * menu report selections through small listener classes that call contentPaginator.show. While
 * interaction mode is on, an object registered through setInteractionListeners receives rotate,
 * scale and release events by reflection.
 */
package br.com.galvidor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import br.com.galvidor.commons.activity.WebActivity;
import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.anim.AnimationListenerAdapter;
import br.com.galvidor.commons.awt.Listener;
import br.com.galvidor.commons.awt.LongClickDetector;
import br.com.galvidor.commons.awt.MotionEventInfo;
import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.device.ConnectivityInfo;
import br.com.galvidor.commons.device.DeviceInfo;
import br.com.galvidor.commons.device.ScreenInfo;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.net.HttpClient;
import br.com.galvidor.commons.net.HttpClientHelper;
import br.com.galvidor.commons.net.UriUtils;
import br.com.galvidor.commons.security.CaesarCypher;
import br.com.galvidor.commons.security.MD5;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.Registry;
import br.com.galvidor.reader.activity.HelpActivity;
import br.com.galvidor.reader.application.ReaderSpec;
import br.com.galvidor.reader.content.Bookmark;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.PageSearchResult;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.content.grabber.SunflowerCatcherFactory;
import br.com.galvidor.reader.content.grabber.SunflowerGrabber;
import br.com.galvidor.reader.content.integrator.BookmarkManager;
import br.com.galvidor.reader.content.integrator.Esd;
import br.com.galvidor.reader.fragment.ReaderMenuView;
import br.com.galvidor.reader.integrator.AnnotationParser;
import br.com.galvidor.reader.integrator.AnnotationService;
import br.com.galvidor.reader.integrator.AnnotationStore;
import br.com.galvidor.reader.integrator.BookmarkParser;
import br.com.galvidor.reader.integrator.CDServices;
import br.com.galvidor.reader.integrator.LmsServices;
import br.com.galvidor.reader.integrator.PageAnnotation;
import br.com.galvidor.reader.integrator.RichElementServiceParser;
import br.com.galvidor.reader.view.BottomBarView;
import br.com.galvidor.reader.view.ContentPaginator;
import br.com.galvidor.reader.view.bars.TopBarView;
import br.com.galvidor.reader.view.popup.AnnotationPopup;
import br.com.galvidor.reader.view.popup.BookmarksPopup;
import br.com.galvidor.reader.view.popup.PageThumbnailPopup;
import br.com.galvidor.reader.view.popup.PopupSelectionListener;
import br.com.galvidor.reader.view.popup.SearchPopup;
import br.com.galvidor.reader.view.popup.SectionsPopup;
import br.com.galvidor.renderer.application.RenderHelperActivity;
import br.com.galvidor.renderer.application.VideoHelperActivity;
import br.com.galvidor.renderer.application.WebViewHelperActivity;
import br.com.galvidor.renderer.integrator.RichElementIndexItem;
import br.com.galvidor.renderer.view.VideoFullScreenActivity;
import br.com.galvidor.renderer.view.WebViewFullscreenActivity;
import br.com.galvidor.renderer.view.gestures.RotateGestureDetector;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.cookie.DateUtils;

/**
 * Implements the renderer helper interfaces so rendered content can ask this activity to open
 * fullscreen video or web views; results come back through onActivityResult.
 */
public class ReaderActivity extends FragmentActivity implements RenderHelperActivity, VideoHelperActivity, WebViewHelperActivity {

    public static final int RESULT_FINISHED = 52;

    /**
     * Intent extra holding a page set id to open at. onCreate honours it only when it is above
     * zero, then resets it to 0 so a later recreation falls back to the saved state instead of
     * jumping back.
     */
    public static final String OPEN_AT_PAGE_SET = "open_at_page_set";
    /**
     * Bundle key under which onSaveInstanceState stores the current page set id, or 0 when there
     * is none; pageSet reads it back.
     */
    private static final String CURRENT_PAGE_SET = "current_page_set";
    public static final String CURRENT_PAGE_KEY = "current_page_key";
    /**
     * Result extra set to true, together with EDITION_ID, when the user accepts downloading a
     * newer edition; the activity then finishes with RESULT_OK.
     */
    public static final String SHOULD_REDOWNLOAD_EDITION_XML = "should.redownload.edition.xml";

    private static final String LOG_TAG = "ReaderActivity";

    /**
     * Intent extra key holding the path to the edition's main XML file.
     */
    public static final String EDITION_XML_PATH = "editionName";
    /**
     * Read as a long for the redownload result, where it carries journalId.
     */
    public static final String EDITION_ID = "edition.id";
    public static final String EDITION_THUMB_URI = "thumb_uri";
    public static final String EDITION_TITLE = "title";
    public static final String EDITION_XML_URL = "edition.xml.url";
    /**
     * The same extra feeds CDServices.cookie, LmsServices.communicationId and the userCookie field
     * used by PinActionTask.
     */
    public static final String USER_COOKIE = "cookie";
    public static final String APP_NAME = "application_name";
    public static final String LINKED_EDITION_ID = "linked_edition_id";
    public static final String LINKED_EDITION_NAME = "linked_edition_name";
    /**
     * Copied into the static trainingToken on each creation, so it becomes null when the extra is
     * absent.
     */
    public static final String LMS_TOKEN = "lms_training_token";
    public static final String CLOSE_READER = "close_reader";

    public static final int COULD_NOT_LOAD_DOCUMENT = 8;
    public static final int OPEN_DOCUMENT = 54549;
    /**
     * onActivityResult compares the result code, not the request code, with this value: a child
     * activity returning it makes this activity pass the same code to its own caller and finish.
     */
    public static final int REQUEST = 0x1092;

    /**
     * True while the bars are shown. It starts false to match both bars being set GONE in
     * onCreate; switchBars flips it.
     */
    private boolean showingBars = false;
    /**
     * The four animations are loaded in onCreate. Which bar plays which one depends on
     * ReaderSpec.BottomIsTop, which swaps the top and bottom animations between the two bars.
     */
    private Animation showBarBottom;
    private Animation hideBarBottom;
    private Animation showBarTop;
    private Animation hideBarTop;
    /**
     * Public so the static reload and pin tasks can reach it by casting their context back to
     * ReaderActivity.
     */
    public ContentPaginator contentPaginator;
    private ReaderMenuView menuView;
    private View bottomBar;
    private View topBar;
    private Edition edition;
    /**
     * Set by showFullscreenVideo; onActivityResult hands it the playback position returned by
     * VideoFullScreenActivity.
     */
    private Listener<Integer> completionListener;
    public static String trainingToken;
    /**
     * Created at the end of onCreate. Every touch on the paginator reaches them, and they forward
     * rotate and scale events to the reflected interaction object.
     */
    private ScaleGestureDetector mScaleDetector;
    private RotateGestureDetector mRotateDetector;
    /**
     * Set by setInteractionListeners. Methods such as release, onRotate and onScale are looked up
     * on this class by name at each event.
     */
    private Class<?> interactClass;
    private Object interactObject;
    /**
     * Set by setInteractionMode. The touch listener clears it on the first touch-up and calls
     * release(true) on the interaction object at that moment.
     */
    private boolean interactionEnabled;
    /**
     * Equals edition.id(). It is sent back as EDITION_ID when a redownload is requested and passed
     * to PinActionTask.
     */
    private long journalId;
    private String userCookie;
    private String appName;
    private String linkedEdition;
    private String linkedEditionName;
    /**
     * Reading time in milliseconds, measured from onCreate to finish and sent to analytics as
     * elapsedTime.
     */
    private long startTime;
    private long endTime;
    private long elapsedTime;
    /**
     * True while the side menu is expanded. It is static so the collapse animations, HideListener
     * and the paginator's touch listener all see the same flag.
     */
    public static boolean showingMenu = false;
    public static LinearLayout sideBar;
    /**
     * Replaced by PinActionTask with the annotations parsed from the server. It stays null if no
     * fetch has run or the parser returned null.
     */
    public static List<PageAnnotation> pins_list;
    public List<RichElementIndexItem> richElementsList;

    /**
     * Name of the XML file inside the edition directory that caches the rich-element index between
     * launches.
     */
    private static final String REI_LIST_FILE = "rich_elements_file.xml";

    public boolean getInteractionEnabled() {
        return interactionEnabled;
    }

    /**
     * With this on, multi-finger touches skip the paginator's pinch zoom and go to the tap/fling
     * detector instead. The rotate and scale detectors still forward every event to the
     * interaction object.
     */
    public void setInteractionMode(boolean _interact) {
        interactionEnabled = _interact;
    }

    /**
     * Registers an object whose methods are later called by name. It then invokes its "teste"
     * method with a String. Exceptions are ignored, and interactClass and interactObject are
     * assigned before the lookup, so an object lacking that method still stays registered.
     */
    public void setInteractionListeners(Object _listener) {
        try {
            // The class name comes from the runtime class's toString with its "class " prefix
            // removed. getDeclaredMethod on it finds only methods declared directly on that class,
            // not inherited ones.
            interactClass = Class.forName(_listener.getClass().toString().replace("class ", ""));
            interactObject = interactClass.cast(_listener);
            Method method = interactClass.getDeclaredMethod("teste", String.class);
            method.invoke(interactObject, "hello");
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        //da broadcast do evento de pausa do leitor
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("rdpreader.onpause.event"));
        super.onPause();
    }

    /**
     * Se o conteúdo tiver sido alterado no servidor exibe um alerta
     * @param url url para fazer HEAD
     */
    private void checkEditionChangesServerSide(final String url) {
        // When offline, no request is made and no dialog can appear.
        if (ConnectivityInfo.isOffline())
            return;

        // The HEAD request runs in doInBackground; its boolean result decides in onPostExecute
        // whether the update dialog is shown.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    Uri parsedUri = Uri.parse(url);
                    // The HEAD request carries only the path and query of the URL; the scheme,
                    // host and port go into the separately built HttpHost.
                    String query = UriUtils.segmentWithQueryAsStringFrom(parsedUri);
                    HttpHead head = new HttpHead(query);
                    HttpHost host = HttpClientHelper.buildHostFromUrl(url);
                    HttpResponse response = HttpClient.executeHead(host, head);
                    int statusCode = response.getStatusLine().getStatusCode();
                    // Any status other than 200 counts as "no changes".
                    if (statusCode != HttpStatus.SC_OK) {
                        Log.w(LOG_TAG, "Request HEAD do edition.xml retornou HTTP CODE " + statusCode + ", impossível verificar se houve mudanças remotas");
                        return false;
                    }
                    Header lastModified = response.getLastHeader("Last-Modified");
                    // lastUpdate holds seconds since the epoch and Date wants milliseconds; for
                    // example "1500" becomes 1500000 ms.
                    Date editionXmlDate = new Date(Long.parseLong(edition.lastUpdate()) * 1000);

                    Log.d(LOG_TAG, String.format("Last-Modified de edition.id=%s: %s, arquivo=%s",
                            edition.id(), lastModified == null ? "null" : lastModified.getValue(),
                            editionXmlDate));

                    // A response without Last-Modified cannot be compared, so it counts as "no
                    // changes".
                    if (lastModified == null)
                        return false;
                    Date lastUpdated = DateUtils.parseDate(lastModified.getValue());
                    // Only a server time strictly after the local edition time reports changes;
                    // equal times do not.
                    return lastUpdated.after(editionXmlDate);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Erro ao requisitar HEAD do edition.xml: " + Log.getStackTraceString(e));
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean hasChanges) {
                // doInBackground returns a non-null Boolean on every path, so unboxing here cannot
                // fail.
                if (hasChanges) {
                    new AlertDialog.Builder(ReaderActivity.this)
                            .setTitle("Aviso")
                            .setMessage("Existe uma versão mais recente do conteúdo, deseja fazer o download agora ou mais tarde?")
                            .setNegativeButton("Mais tarde", null)
                            .setPositiveButton("Agora", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting hands control back to the caller with the
                                    // redownload flag and edition id, then closes the reader.
                                    // "Mais tarde" only dismisses the dialog.
                                    Intent data = new Intent();
                                    data.putExtra(SHOULD_REDOWNLOAD_EDITION_XML, true);
                                    data.putExtra(EDITION_ID, journalId);
                                    setResult(Activity.RESULT_OK, data);
                                    finish();
                                }
                            })
                            .show();
                }
            }
        }.execute((Void) null);
    }

    /**
     * Setup happens in two stages. Orientation requests come first. The tablet-landscape first
     * launch stops there, so contentPaginator and the bars stay null; other launches build the UI.
     * Work marked theState == null (analytics, server check, pin fetch, edition registry entry)
     * runs only on a fresh start, not on recreation.
     */
    public void onCreate(Bundle theState) {
        super.onCreate(theState);
        // Normal-size screens in landscape are first asked for portrait; the edition's own
        // orientation below may override this request.
        if (ScreenInfo.isLandscape()
                && ScreenInfo.isNormal())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Record begin time
        startTime = System.currentTimeMillis();
        String editionXmlPath = getIntent().getStringExtra(EDITION_XML_PATH);
        // The EDITION_XML_PATH extra is required: new File(null) throws NullPointerException.
        File editionXmlFile = new File(editionXmlPath);
        edition = Edition.fromXml(editionXmlFile);
        // Init video and image download only on first launch
        if (theState == null && !SunflowerGrabber.isDownloading(edition))
            SunflowerGrabber.init(edition);
        // Edition orientations are compared case-sensitively. Values other than "Landscape" and
        // "Portrait" leave the earlier request in place.
        if (edition.orientation().equals("Landscape"))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        if (edition.orientation().equals("Portrait"))
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // A tablet edition opened in landscape on a fresh start only requests portrait and skips
        // the rest of setup; building then happens on a later creation that has a saved state.
        // DeviceInfo.isCompatible(9) picks the sensor-based portrait constant.
        if (edition.type().equals("TABLET")
                && ScreenInfo.isLandscape()
                && theState == null)
            this.setRequestedOrientation(DeviceInfo.isCompatible(9) ?
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else {

            setContentView(R.layout.reader);
            // These steps run once per reading session, so recreating the activity for rotation
            // does not repeat analytics or the server check.
            if (theState == null) {
                // Add this edition to current ${Registry} so components within the
                // activity can retrieve current edition.
                Registry.put("current_edition", edition);
                // GA
                AnalyticsTracker.getInstance().libraryOpenEdition(AnalyticsTracker.PurchaseType.FREE, "", edition.tag());
                checkEditionChangesServerSide(getIntent().getStringExtra(EDITION_XML_URL));
            }
            // Static service fields are overwritten on every creation, so the most recently
            // created reader decides their values.
            CDServices.editionId = Long.toString(edition.id());
            journalId = edition.id();
            // Ids of zero or below are not published to Registry.
            if (journalId > 0)
                Registry.put("current_edition_id", journalId);

            CDServices.cookie = getIntent().getStringExtra(USER_COOKIE);
            LmsServices.communicationId = getIntent().getStringExtra(USER_COOKIE);

            this.userCookie = getIntent().getStringExtra(USER_COOKIE);
            if (this.userCookie != null)
                Registry.put("current_user_cookie", this.userCookie);

            CDServices.appId = getIntent().getStringExtra(APP_NAME);
            this.appName = getIntent().getStringExtra(APP_NAME);
            if (this.appName != null)
                Registry.put("current_app_name", this.appName);

            trainingToken = getIntent().getStringExtra(LMS_TOKEN);

            linkedEdition = getIntent().getStringExtra(LINKED_EDITION_ID);
            if (linkedEdition != null) {
                Registry.put("current_edition_link", linkedEdition);
            }

            linkedEditionName = getIntent().getStringExtra(LINKED_EDITION_NAME);
            if (linkedEditionName != null) {
                Registry.put("current_edition_link_name", linkedEditionName);
            }

            // Pins come from the server only when the spec enables it, and only on a fresh start.
            if (ReaderSpec.get().hasPinsFromServer()) {
                if (theState == null) {
                    PinActionTask pin = new PinActionTask(this.userCookie, this.appName, journalId, ReaderActivity.this);
                    pin.execute((Void) null);
                }
            }

            String editionThumbUri = getIntent().getStringExtra(EDITION_THUMB_URI);
            if (editionThumbUri != null) {
                Registry.put("current_edition_thumb_uri", editionThumbUri);
            }

            String editionTitle = getIntent().getStringExtra(EDITION_TITLE);
            if (editionTitle != null) {
                Registry.put("current_title", editionTitle);
            }

            String editionTag = edition.tag();
            if (editionTag != null) {
                Registry.put("current_edition_tag", editionTag);
            }

            // Example: an intent with 42 opens page set 42, and later reads of the extra yield 0,
            // so a rotation restores the saved page set instead.
            long openAtPageSet = getIntent().getLongExtra(OPEN_AT_PAGE_SET, 0);
            PageSet currentPageSet;
            if (openAtPageSet > 0) {
                getIntent().putExtra(OPEN_AT_PAGE_SET, 0);
                currentPageSet = edition.pageSetWithId(openAtPageSet);
            } else
                currentPageSet = pageSet(theState);

            // Activity components
            contentPaginator = (ContentPaginator) findViewById(R.id.image);
            contentPaginator.buildWithEdition(this, edition, currentPageSet);
            // ReaderSpec decides the bar implementations. They are cast to View, TopBarView and
            // BottomBarView, so the spec must return objects of those types.
            topBar = (View) ReaderSpec.get().newTopBarView(this, edition);

            ViewGroup topBarContainer = (ViewGroup) findViewById(R.id.topBar);
            topBarContainer.addView(topBar);
            ((TopBarView) topBar).setContext(this);

            bottomBar = (View) ReaderSpec.get().newBottomBarView(this, edition);

            ViewGroup bottomView = (ViewGroup) findViewById(R.id.bottomBar);
            bottomView.addView(bottomBar);

            // The logo link exists only on normal-size screens in the smart version; it opens a
            // fixed web address in WebActivity.
            if (ScreenInfo.isNormal()
                    && ReaderSpec.get().isSmartVersion()) {
                findViewById(R.id.logo_dp).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(ReaderActivity.this, WebActivity.class);
                        i.putExtra("URL_TO_LOAD", "http://www.reader-vendor.example");
                        startActivity(i);
                    }
                });
            }

            ((BottomBarView) bottomBar).useItWith(edition);

            ((BottomBarView) bottomBar).setSelectSectionListener(new PageSetListener(), new PageLabelListener());
            ((BottomBarView) bottomBar).setSelectPageThumbnailListener(new PageSetListener());
            ((BottomBarView) bottomBar).setSearchListener(new SearchListener());
            ((BottomBarView) bottomBar).setBookmarkPopupListener(new SelectBookmarkListener());
            ((BottomBarView) bottomBar).setWPaintListener(new WPaintListener());
            //adiciona listener do richElements
            createRichElementsListener();
            // Load animations
            showBarBottom = AnimationUtils.loadAnimation(this, R.anim.show_from_bottom);
            // The animations must be loaded before the startAnimation calls just below use them.
            hideBarBottom = AnimationUtils.loadAnimation(this, R.anim.hide_from_bottom);
            showBarTop = AnimationUtils.loadAnimation(this, R.anim.show_from_top);
            hideBarTop = AnimationUtils.loadAnimation(this, R.anim.hide_from_top);

            // When BottomIsTop is true, the bottom bar plays the top-bar animation and the top bar
            // the bottom one. Fixed bars get no animation, but both are still set GONE right
            // after.
            if (ReaderSpec.get().BottomIsTop() == true) {
                if (!ReaderSpec.get().isBarFixed()) {
                    bottomBar.startAnimation(hideBarTop);
                    topBar.startAnimation(hideBarBottom);
                }
            } else {
                if (!ReaderSpec.get().isBarFixed())
                {
                    topBar.startAnimation(hideBarTop);
                    bottomBar.startAnimation(hideBarBottom);

                }
            }

            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);

            // Long presses go to the paginator. onScaleBegin cancels a pending long press so that
            // a pinch does not also count as a long press.
            final LongClickDetector longDetector = new LongClickDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    contentPaginator.onLongPress(e);
                }
            });

            // This detector drives the paginator's own pinch zoom. It is separate from
            // mScaleDetector, which feeds the interaction object.
            final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.OnScaleGestureListener() {
                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    contentPaginator.onScaleEnd(detector);
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    longDetector.cancelLongPress();
                    contentPaginator.onScaleBegin(detector);
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    contentPaginator.onScale(detector);
                    return true;
                }
            });

            final GestureDetector detector = new GestureDetector(this, new GestureListener());
            // Steps happen in order for each event: collapse an open side menu, feed the
            // interaction detectors, track long presses, end interaction on touch-up, then choose
            // between pinch zoom and tap/fling handling.
            contentPaginator.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    //verifica se o menu lateral esta sendo exibido. Se estiver recolhe o menu
                    if (showingMenu) {
                        showingMenu = false;
                        TranslateAnimation coll = collapseMenu();
                        coll.setDuration(300);
                        coll.setFillAfter(true);
                        sideBar.startAnimation(coll);
                    }

                    // These fields are assigned at the end of onCreate, which completes before any
                    // touch is delivered.
                    mScaleDetector.onTouchEvent(motionEvent);
                    mRotateDetector.onTouchEvent(motionEvent);

                    longDetector.track(motionEvent);

                    // The first touch-up during interaction mode ends it. If no interaction object
                    // was registered, interactClass is null and the resulting exception is caught
                    // and printed.
                    if (MotionEventInfo.isUp(motionEvent) && interactionEnabled) {
                        interactionEnabled = false;
                        try {
                            Method method = interactClass.getDeclaredMethod("release", boolean.class);
                            method.invoke(interactObject, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Down events always reach the pinch detector so it sees the start of a
                    // gesture that may gain a second finger later.
                    if (MotionEventInfo.isDown(motionEvent))
                        scaleDetector.onTouchEvent(motionEvent);

                    // Example: two fingers with interaction off go to pinch zoom and the event is
                    // consumed. One finger sends its up event to the paginator first, and only if
                    // the paginator does not consume it does the tap, double-tap and fling
                    // detector handle it.
                    if (motionEvent.getPointerCount() > 1 && !interactionEnabled)
                        scaleDetector.onTouchEvent(motionEvent);
                    else {
                        if (MotionEventInfo.isUp(motionEvent)) {
                            if (contentPaginator.onTouchEvent(motionEvent))
                                return true;
                        }
                        return detector.onTouchEvent(motionEvent);
                    }

                    return true;
                }
            });

            // They are created after the touch listener but before onCreate returns, so the
            // listener never sees them null.
            mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
            mRotateDetector = new RotateGestureDetector(this, new RotateListener());

            //Controle do menu lateral
            if (ScreenInfo.isNormal()
                    && ReaderSpec.get().isSmartVersion()) {
                menuView = getMenuView();
                sideBar = getSideBar();
                sideBar.setVisibility(View.GONE);
                setupHideButton();
                setupSideBarListeners();
            }
        }
    }

    /**
     * Slides the side bar left by its own width. The end listener hides it and clears showingMenu;
     * the caller sets duration and fill-after.
     */
    private TranslateAnimation collapseMenu() {
        TranslateAnimation coll = new TranslateAnimation(0, -sideBar.getWidth(), 0, 0);
        coll.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation paramAnimation) {
                sideBar.setVisibility(View.GONE);
                showingMenu = false;
            }
        });
        return coll;
    }

    /**
     * Fills the bottom bar's rich-element menu in two passes: a non-empty local cache is shown
     * first, then a list checked against the server replaces it. Both updates are posted to the
     * main looper because they touch the bar view.
     */
    private void createRichElementsListener() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // With the cache allowed this returns the cached list, but it may still contact
                // the server when the cache is empty.
                final List<RichElementIndexItem> localRichElements = getCreateRichElements(true);

                if (localRichElements.size() > 0) {
                    Handler handler = new Handler(getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((BottomBarView) bottomBar).setSelectRichElementsListener(new RichElementIndexItemListener(), localRichElements);
                        }
                    });
                }

                // Passing false skips the cache shortcut so the local copy is compared with the
                // server list.
                final List<RichElementIndexItem> remoteRichElements = getCreateRichElements(false);

                // This second post always happens, even when the list is empty.
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(LOG_TAG, "Obtido lista de elementos remotos, atualizando menu");
                        ((BottomBarView) bottomBar).setSelectRichElementsListener(new RichElementIndexItemListener(), remoteRichElements);
                    }
                });

                return null;
            }
        }.execute((Void) null);
    }

    /**
     * Offline returns an empty list. Online, the parser fetches an index URL built from
     * ReaderSpec.domainName and the edition id. Parser errors propagate to getCreateRichElements.
     */
    private List<RichElementIndexItem> downloadRichElements() throws Exception{
        List<RichElementIndexItem> list;
        if (ConnectivityInfo.isOffline())
            list = new ArrayList<RichElementIndexItem>(1);
        else {
            String plugin_rei_link = String.format("%s%s%s%s", "https://", ReaderSpec.get().domainName(), ".reader-vendor.example/richReader/getRichElementsIndex?editionId=", Long.toString(edition.id()));

            list = RichElementServiceParser.INSTANCE.list(plugin_rei_link);
        }
        return list;
    }


    /**
     * Reads the cached index file in the edition directory. It either returns the cache or
     * consults the server, keeps whichever list wins, and returns only the items matching the
     * current screen orientation.
     */
    private List<RichElementIndexItem> getCreateRichElements(boolean useLocalCacheIfAvailable) {
        File editionDir  = new File(Esd.editionsBaseDir(), String.format("ed_%s", Long.toString(edition.id())));
        File localFile   = new File(editionDir, REI_LIST_FILE);
        List<RichElementIndexItem> reiList = new ArrayList<RichElementIndexItem>();

        try {
            // The first call creates the file with an empty list so the parse below always has
            // valid XML to read.
            if (!localFile.exists()) {
                localFile.createNewFile();
                String initListString = "<list></list>";
                RichElementServiceParser.INSTANCE.storeData(REI_LIST_FILE, editionDir.getAbsolutePath(), initListString);
            }

            List<RichElementIndexItem> localList = RichElementServiceParser.INSTANCE.list(new FileInputStream(localFile));
            // The cache short-circuits only when it has entries and the caller allows it.
            if (localList.size() > 0 && useLocalCacheIfAvailable)
                reiList = localList;
            else {
                List<RichElementIndexItem> serverList = downloadRichElements();
                String localData  = RichElementServiceParser.INSTANCE.convertStreamToString(new FileInputStream(localFile)).trim();
                String serverData = RichElementServiceParser.INSTANCE.getListAsString(serverList).trim();

                // The file is rewritten and the server list used only when connected and the
                // content hashes differ. Offline, downloadRichElements gives an empty list and
                // isConnected fails, so the local list is used.
                if (ConnectivityInfo.isConnected() && !MD5.hash(serverData).equals(MD5.hash(localData))) {
                    RichElementServiceParser.INSTANCE.storeData(REI_LIST_FILE, editionDir.getAbsolutePath(), serverData);
                    reiList = serverList;
                }
                else
                    reiList = localList;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Example: on a portrait screen only items whose orientation name equals "portrait" in any
        // case are kept. Items with any other name are dropped in both orientations.
        boolean portrait = ScreenInfo.isPortrait();
        List<RichElementIndexItem> list = new ArrayList<RichElementIndexItem>();
        for (RichElementIndexItem rei : reiList) {
            if (    "PORTRAIT".equalsIgnoreCase(rei.getPageOrientationName()) && portrait)
                list.add(rei);
            else if ("LANDSCAPE".equalsIgnoreCase(rei.getPageOrientationName()) && !portrait)
                list.add(rei);
        }
        return list;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only init grabber when it is not already downloading
        if (!SunflowerGrabber.isDownloading(edition))
            SunflowerGrabber.init(edition);

        // contentPaginator is null after the tablet-landscape first launch, which skipped UI
        // setup.
        if (contentPaginator != null) {
            // The reload task exists only for its onPostExecute, which redraws the current page.
            ReloadTask reload = new ReloadTask(this);
            reload.execute((Void) null);
        }
    }

    /**
     * A saved id of 0 means no page set was recorded and yields null.
     */
    private PageSet pageSet(Bundle theSavedState) {
        PageSet pageSet = null;
        if (theSavedState != null) {
            long currentPageSetId = theSavedState.getLong(CURRENT_PAGE_SET, 0);
            if (currentPageSetId != 0)
                pageSet = edition.pageSetWithId(currentPageSetId);
        }
        return pageSet;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // contentPaginator and bottomBar are null-checked because the tablet-landscape path never
        // created them.
        SunflowerCatcherFactory.destroy();

        if (contentPaginator != null)
            contentPaginator.tearDown();

        if (bottomBar != null) {
            BottomBarView bar = (BottomBarView) bottomBar;
            bar.thumbnails().tearDown();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // edition is null only if onCreate failed before parsing. The reading-time report runs on
        // every finish path: back, cleanUp and the redownload dialog.
        if (edition != null) {
            // Record end time
            endTime = System.currentTimeMillis();
            // Calculate the difference in milliseconds
            elapsedTime = endTime - startTime;

            ReaderSpec.get().readerListener().finish();
            // GA
            AnalyticsTracker.getInstance().libraryCloseEdition(edition.tag(), elapsedTime);
        }
    }

    @Override
    public boolean onKeyDown(int theKeyCode, KeyEvent theEvent) {
        // Back is first offered to the paginator, for example to leave a zoomed or overlay state.
        // Only when the paginator does not handle it does cleanUp end the reader.
        if (theKeyCode == KeyEvent.KEYCODE_BACK) {
            boolean result = contentPaginator.handleKeyback();
            if (result)
                return true;
            else
                cleanUp();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, without the Registry removal and teardown that cleanUp performs.
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle theState) {
        PageSet currentPageSet = currentPageSet();
        // A null current page set is stored as 0, which pageSet reads as "nothing saved".
        theState.putLong(CURRENT_PAGE_SET, currentPageSet == null ? 0 : currentPageSet.id());
        if (contentPaginator != null) {
            // ReloadDelayTask waits 1000 ms in onPreExecute before redrawing the current page.
            ReloadDelayTask reload = new ReloadDelayTask(this);
            reload.execute((Void) null);
        }
    }

    /**
     * Toggles bars. Hiding starts the hide animations and clears showingBars only when
     * hideBarBottom ends; with fixed bars no animation runs, so the flag and views stay as they
     * are. Showing sets the flag and visibility at once.
     */
    private void switchBars() {
        if (this.showingBars) {
            if (ReaderSpec.get().BottomIsTop() == true) {
                if (!ReaderSpec.get().isBarFixed()) {
                    bottomBar.startAnimation(hideBarTop);
                    topBar.startAnimation(hideBarBottom);
                }
            } else {
                if (!ReaderSpec.get().isBarFixed())
                {
                    bottomBar.startAnimation(hideBarBottom);
                    topBar.startAnimation(hideBarTop);
                }
            }
            // The listener is attached after startAnimation. The animation plays on later frames,
            // so its end still reaches the listener.
            hideBarBottom.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation paramAnimation) {
                    if (!ReaderSpec.get().isBarFixed()) {
                        showingBars = false;
                        bottomBar.setVisibility(View.GONE);
                        topBar.setVisibility(View.GONE);
                        hideBarTop.setAnimationListener(null);
                    }
                    // GA
                    AnalyticsTracker.getInstance().readerToolbarHide();
                }
            });
        } else {
            if (ReaderSpec.get().BottomIsTop() == true) {
                if (!ReaderSpec.get().isBarFixed()) {
                    bottomBar.startAnimation(showBarTop);
                    topBar.startAnimation(showBarBottom);
                }
            } else {
                if (!ReaderSpec.get().isBarFixed()) {
                    bottomBar.startAnimation(showBarBottom);
                    topBar.startAnimation(showBarTop);
                }
            }
            this.showingBars = true;
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            // GA
            AnalyticsTracker.getInstance().readerToolbarShow();
        }
    }

    /**
     * Removes the edition from Registry and tears down the paginator before finishing. onDestroy
     * later calls tearDown on the paginator again.
     */
    private void cleanUp() {
        LogU.d(LOG_TAG, "Cleaning ReaderActivity");
        Registry.remove("current_edition");

        contentPaginator.tearDown();

        this.finish();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ReaderSpec.get().readerListener().onRestart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ReaderSpec.get().readerListener().onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The reader listener sees every result before this activity's own handling.
        ReaderSpec.get().readerListener().onActivityResult(requestCode, resultCode, data);

        // Only a fullscreen-video result with data reaches the listener; a missing "position"
        // extra becomes -1.
        if (this.completionListener != null && data != null) {
            switch (requestCode) {
                case VideoFullScreenActivity.REQUEST:
                    int position = data.getIntExtra("position", -1);
                    this.completionListener.on(position);
                    break;
            }
        }

        // A child returning REQUEST as its result code makes this activity pass that code on and
        // close.
        if (resultCode == REQUEST) {
            setResult(resultCode);
            this.finish();
        }
    }

    public Edition edition() {
        return edition;
    }

    /**
     * Any Throwable from the paginator is swallowed and reported as null; onSaveInstanceState then
     * stores 0.
     */
    public PageSet currentPageSet() {
        // Catch for works well through sunflower
        PageSet currentPageSet = null;
        if (contentPaginator != null) {
            try {
                currentPageSet = contentPaginator.pageSet();
            } catch (Throwable e) {
                // ignore error here
            }
        }
        return currentPageSet;
    }


    /**
     * Works like currentPageSet but asks the paginator for its bookmark page set.
     */
    public PageSet currentPageSetBookmark() {
        // Catch for works well through sunflower
        PageSet currentPageSetBookmark = null;
        if (contentPaginator != null) {
            try {
                currentPageSetBookmark = contentPaginator.pageSetBookmark();
            } catch (Throwable e) {
                // ignore error here
            }
        }
        return currentPageSetBookmark;
    }

    @Override
    public void showFullscreenVideo(String theVideoPath, int thePosition, Listener<Integer> theCompletionListener) {
        // The listener receives the position returned for this request in onActivityResult.
        this.completionListener = theCompletionListener;
        Intent i = new Intent(ReaderActivity.this, VideoFullScreenActivity.class);
        i.putExtra("video_path", theVideoPath);
        i.putExtra("position", thePosition);
        startActivityForResult(i, VideoFullScreenActivity.REQUEST);
    }

    /**
     * Uses the same request code without replacing completionListener, so a listener stored by an
     * earlier showFullscreenVideo call also receives this video's returned position.
     */
    @Override
    public void showVideoFullscreen(String theVideoPath, int thePosition, boolean theAutoPlay, boolean theHideControllers) {
        Intent i = new Intent(ReaderActivity.this, VideoFullScreenActivity.class);
        i.putExtra("video_path", theVideoPath);
        i.putExtra("position", thePosition);
        i.putExtra("auto_play", theAutoPlay);
        i.putExtra("hide_controllers", theHideControllers);
        i.putExtra("use_close_buttom", true);
        startActivityForResult(i, VideoFullScreenActivity.REQUEST);
    }

    @Override
    public void showWebViewFullscreen(String theUrlPath) {
        Intent i = new Intent(ReaderActivity.this, WebViewFullscreenActivity.class);
        i.putExtra("url_path", theUrlPath);
        startActivityForResult(i, WebViewFullscreenActivity.REQUEST);
    }

    /**
     * WPaintListener sends the HIDE_IMAGE message through here.
     */
    public void dispatchActionMessage(Message msg) {
        contentPaginator.dispatchActionMessage(msg);
    }

    public long currentPageIndex() {
        return contentPaginator.currentIndex();
    }

    /**
     * Liga o botão "hide" da barra superior à animação do menu lateral.
     */
    private void setupHideButton() {
        // Needs topBar and sideBar to be set already; onCreate assigns sideBar before calling
        // this.
        View v = topBar.findViewById(R.id.hide);
        v.setOnClickListener(new HideListener(sideBar));
    }

    /**
     * Classe para animar o menu lateral
     */
    private class HideListener implements View.OnClickListener {
        /**
         * The side bar being animated; showingMenu holds its expanded state.
         */
        private final View view;

        public HideListener(View theView) {
            this.view = theView;
        }

        @Override
        public void onClick(View paramView) {
            TranslateAnimation anim;
            // The shared static flag decides the direction, so a collapse started from the touch
            // listener and this button stay in step.
            if (showingMenu)
                anim = collapseMenu();
            else
                anim = expandMenu();
            anim.setDuration(300);
            anim.setFillAfter(true);
            this.view.startAnimation(anim);
        }

        private TranslateAnimation expandMenu() {
            // The view must be visible before it slides in from one width to the left. showingMenu
            // is set here at once, while collapsing clears it only when the animation ends.
            this.view.setVisibility(View.VISIBLE);
            showingMenu = true;
            TranslateAnimation anim = new TranslateAnimation(-this.view.getWidth(), 0, 0, 0);
            return anim;
        }

        private TranslateAnimation collapseMenu() {
            TranslateAnimation anim = new TranslateAnimation(0, -this.view.getWidth(), 0, 0);
            anim.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation paramAnimation) {
                    HideListener.this.view.setVisibility(View.GONE);
                    showingMenu = false;
                }
            });
            return anim;
        }
    }

    /**
     * Menu lateral.
     */
    public ReaderMenuView getMenuView() {
        return (ReaderMenuView) findViewById(R.id.menu);
    }

    public LinearLayout getSideBar() {
        return (LinearLayout) findViewById(R.id.side_bar);
    }

    /**
     * Wires each side-menu item to re-register the matching bottom-bar listener and open its popup
     * anchored to the menu's own view. The back item finishes the reader.
     */
    private void setupSideBarListeners() {
        ((BottomBarView) bottomBar).useItWith(edition);
        menuView.setBackButtonListener(new Observer() {
            @Override
            public void reactTo(Event paramEvent) {
                finish();
            }
        });
        menuView.setPagesListener(new Observer() {
            @Override
            public void reactTo(Event paramEvent) {
                ((BottomBarView) bottomBar).setSelectPageThumbnailListener(new PageSetListener());

                // The thumbnail popup anchors to menuView.pages and reports the chosen page set
                // through PageSetListener.
                PageThumbnailPopup thumb = new PageThumbnailPopup(ReaderActivity.this, menuView.pages, edition, new PageSetListener());

                thumb.show();
            }
        });
        menuView.setSectionsListener(new Observer() {
            @Override
            public void reactTo(Event paramEvent) {
                ((BottomBarView) bottomBar).setSelectSectionListener(new PageSetListener(), new PageLabelListener());
                SectionsPopup sections = new SectionsPopup(menuView.section, edition, new PageSetListener(), new PageLabelListener());
                sections.show();
            }
        });
        menuView.setFavoritesListener(new Observer() {

            @Override
            public void reactTo(Event paramEvent) {
                ((BottomBarView) bottomBar).setBookmarkPopupListener(new SelectBookmarkListener());
                BookmarksPopup mark_popup = new BookmarksPopup(menuView.favorites, ReaderActivity.this, edition, new SelectBookmarkListener());
                mark_popup.show();
            }
        });
        menuView.setAnnotationsListener(new Observer() {
            @Override
            public void reactTo(Event e) {
                // The annotation popup lists pins for this edition and reports the chosen page set
                // through PageSetListener.
                AnnotationPopup popup = new AnnotationPopup(menuView.pins, ReaderActivity.this, edition);
                popup.setSelectionListener(new PageSetListener());
                popup.show();
            }
        });
        menuView.setSearchListener(new Observer() {
            @Override
            public void reactTo(Event paramEvent) {
                ((BottomBarView) bottomBar).setSearchListener(new SearchListener());
                SearchPopup search_popup = new SearchPopup(menuView.search, edition, new SearchListener(), edition);
                search_popup.show();
            }
        });
        menuView.setHelpListener(new Observer() {
            @Override
            public void reactTo(Event paramEvent) {

                Intent i = new Intent(ReaderActivity.this, HelpActivity.class);
                // The help URL is built from the domain name, a path that CaesarCypher.unmess
                // decodes at run time, the publisher id and fixed device and version parameters.
                String url = "https://" + ReaderSpec.get().domainName() + CaesarCypher.unmess("1gljlwdosdjhv1frp1eu2ulfkUhdghu2jhwDgv[poBsxeolfdwlrqLg@") + ReaderSpec.get().publisherId() + "&device=ANDROID&version=1.0";
                i.putExtra("config_xml_url", url);
                i.putExtra("advertise_id", "advertisement_content_about_smartphone");
                startActivity(i);
            }
        });
    }

    // All listeners

    private class RichElementIndexItemListener implements PopupSelectionListener<RichElementIndexItem> {

        @Override
        public void notifySelected(RichElementIndexItem pageSet) {
            contentPaginator.show(pageSet);
        }
    }

    private class PageSetListener implements PopupSelectionListener<PageSet> {

        @Override
        public void notifySelected(PageSet pageSet) {
            contentPaginator.show(pageSet);
        }
    }

    /**
     * Scans the page sets in order and shows the first whose pageLabel equals the selected number.
     * No match does nothing.
     */
    private class PageLabelListener implements PopupSelectionListener<Integer> {
        @Override
        public void notifySelected(Integer paramT) {
            for (PageSet ps : edition.allPageSets()) {
                if (ps.pageLabel() == paramT.intValue()) {
                    contentPaginator.show(ps);
                    break;
                }
            }
        }
    }

    /**
     * Bookmarks store only a page set id, so the page set is looked up in the edition before being
     * shown.
     */
    private class SelectBookmarkListener implements PopupSelectionListener<Bookmark> {

        @Override
        public void notifySelected(Bookmark pageSet) {
            contentPaginator.show(edition.pageSetWithId(pageSet.pageSetId()));
        }

    }

    private class SearchListener implements PopupSelectionListener<PageSearchResult> {

        @Override
        public void notifySelected(PageSearchResult pageContent) {
            contentPaginator.show(pageContent);
        }

    }

    /**
     * Opens the drawing page fullscreen for the current page set and hides the current image and
     * the bars before starting it.
     */
    private class WPaintListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            String fullScreenFile;
            // Below SDK level 17 the page is loaded from external storage; otherwise it is loaded
            // from the app's assets.
            if (Build.VERSION.SDK_INT < 17)
                fullScreenFile = "file:///sdcard/wpaint/fullscreen.html";
            else
                fullScreenFile = "file:///android_asset/wpaint/fullscreen.html";

            Intent i = new Intent(ReaderActivity.this, WebViewFullscreenActivity.class);
            i.putExtra("url_path", fullScreenFile);
            i.putExtra("show_bt_close", false);

            String psIdNumberStr;
            // Portrait passes the current page set id. Landscape passes the linked page of its
            // landscape page.
            if (ScreenInfo.isPortrait())
                psIdNumberStr = String.valueOf(contentPaginator.getCurrentIndePageSet().id());
            else
                psIdNumberStr = String.valueOf(contentPaginator.getCurrentIndePageSet().landscapePage().linkPage());

            i.putExtra("page_set_id", psIdNumberStr);
            i.putExtra("page_set_index", String.valueOf(currentPageIndex()));

            // Hide current fullscreen image to avoid getting it locked
            Message msgHideImage = new Message();
            // The message code is the hashCode of "HIDE_IMAGE", so the receiver must compute the
            // same hash to recognise it.
            msgHideImage.what = "HIDE_IMAGE".hashCode();
            ReaderActivity.this.dispatchActionMessage(msgHideImage);

            // Only the hide animations run here; showingBars and the bars' visibility stay
            // unchanged.
            topBar.startAnimation(hideBarTop);
            bottomBar.startAnimation(hideBarBottom);
            startActivity(i);
        }
    }

    /**
     * Forwards each rotate step to onRotate on the interaction object. With no object registered
     * the reflection fails and is logged as a warning; the event still counts as consumed.
     */
    private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            try {
                Method method = interactClass.getDeclaredMethod("onRotate", RotateGestureDetector.class);
                method.invoke(interactObject, detector);
            } catch (Exception e) {
                LogU.w(LOG_TAG, e.getMessage());
            }
            return true;
        }

    }

    /**
     * Forwards each scale step to onScale on the interaction object, with the same failure
     * handling as RotateListener.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            try {
                Method method = interactClass.getDeclaredMethod("onScale", ScaleGestureDetector.class);
                method.invoke(interactObject, detector);
            } catch (Exception e) {
                LogU.w(LOG_TAG, e.getMessage());
            }
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            contentPaginator.zoom(e);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Hot corners are 100 units wide at each edge. Example: on a screen 800 wide, a tap at
            // x=50 moves back, at x=750 moves forward, and at x=400 toggles the bars.
            if (ReaderSpec.get().hasHotCorners()) {
                if (e.getX() < 100)
                    contentPaginator.movePrevious();
                else if (e.getX() > ScreenInfo.screenWidth() - 100)
                    contentPaginator.moveNext();
                else
                    switchBars();
            } else
                switchBars();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Mostly vertical flings do nothing. Example: velocityX -1200 and velocityY 300 is a
            // leftward fling and moves to the next page; a positive velocityX moves to the
            // previous one.
            if (Math.abs(velocityY) > Math.abs(velocityX)) {
                // Vertical flings are ignored
            } else if (velocityX < 0)
                contentPaginator.moveNext();
            else
                contentPaginator.movePrevious();

            return true;
        }
    }

    // Refresh image
    private static class ReloadTask extends AsyncTask<Void, Void, Void> {

        private final Context context;

        public ReloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... theParams) {
            return null;
        }

        @Override
        protected void onPostExecute(Void theResult) {
            ((ReaderActivity) this.context).contentPaginator.recreateCurrent();
        }

    }

    /**
     * Like ReloadTask, but onPreExecute sleeps 1000 ms before the task continues to its redraw.
     */
    private static class ReloadDelayTask extends AsyncTask<Void, Void, Void> {

        private final Context context;

        public ReloadDelayTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Delay before reloading the current page
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... theParams) {

            return null;
        }

        @Override
        protected void onPostExecute(Void theResult) {
            ((ReaderActivity) this.context).contentPaginator.recreateCurrent();
        }

    }

    /**
     * Fetches the user's pins, publishes them to pins_list and Registry, and stores them in
     * AnnotationStore. It then fetches bookmarks into BookmarkManager. Any Throwable skips the
     * remaining steps; for example a pin failure also skips bookmarks. The page is redrawn
     * afterwards, even when offline.
     */
    private static class PinActionTask extends AsyncTask<Void, Void, Void> {

        private final String userCookie;
        private final String appName;
        private final long journalId;
        private final Context context;

        public PinActionTask(String userCookie, String appName, long journalId, Context context) {
            this.userCookie = userCookie;
            this.appName = appName;
            this.journalId = journalId;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... theParams) {
            // Get updated user annotations from server
            AnnotationService.enableCookie();
            if (!ConnectivityInfo.isOffline()) {
                String xmlResult;
                String bookmarkXmlResult;
                try {
                    xmlResult = CDServices.getPins(userCookie, appName, journalId);

                    List<PageAnnotation> anns = AnnotationParser.parse(xmlResult, journalId);
                    pins_list = anns;
                    // Registry gets the list only when the parser returned one, while pins_list
                    // takes the value even when it is null.
                    if (anns != null)
                        Registry.put("current_pins_list", anns);

                    AnnotationStore store = new AnnotationStore(context);
                    store.open();
                    // The store is closed even if addOrUpdate throws; the error then reaches the
                    // outer catch.
                    try {
                        store.addOrUpdate(anns);
                    } finally {
                        store.close();
                    }

                    bookmarkXmlResult = CDServices.getBookmarks(userCookie, appName);
                    List<Bookmark> marks = BookmarkParser.parse(bookmarkXmlResult);
                    BookmarkManager mng = BookmarkManager.getInstance(context);
                    mng.addOrUpdate(marks);

                } catch (Throwable theE) {
                    theE.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void theResult) {
            ((ReaderActivity) this.context).contentPaginator.recreateCurrent();
        }

    }
}
