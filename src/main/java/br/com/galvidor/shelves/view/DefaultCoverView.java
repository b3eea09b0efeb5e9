/*
 * Displays one journal's cover and runs its edition download through a small state machine:
 * loading, free, locked, download in progress and downloaded. setJournal starts a thumbnail task
 * whose result picks the first real state. Every later change goes through execute, which asks the
 * new state whether it may follow the current one, lets the old state tear down its listeners,
 * then lets the new one set up the image, label and click handlers. Taps start a delivery task on
 * a single-thread executor. The static currentTask is shared by every cover, so a tap is ignored
 * while any delivery runs, and another cover for the same journal can adopt a running delivery.
 */
package br.com.galvidor.shelves.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.galvidor.commons.activity.LoadingActivity;
import br.com.galvidor.commons.analytics.AnalyticsTracker;
import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.device.ConnectivityInfo;
import br.com.galvidor.commons.image.BitmapInMemoryCache;
import br.com.galvidor.commons.image.BitmapTransformer;
import br.com.galvidor.commons.io.NetworkException;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.net.DeliveryResult;
import br.com.galvidor.commons.util.Command;
import br.com.galvidor.commons.util.Event;
import br.com.galvidor.commons.util.Observable;
import br.com.galvidor.commons.util.Observer;
import br.com.galvidor.commons.util.StringUtils;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.commons.view.SafeViewFlipper;
import br.com.galvidor.commons.view.ViewUtils;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.grabber.SunflowerGrabber;
import br.com.galvidor.renderer.factory.DownloadObserver;
import br.com.galvidor.renderer.factory.DownloadObserverAdapter;
import br.com.galvidor.shelves.R;
import br.com.galvidor.shelves.application.Constants;
import br.com.galvidor.shelves.application.JournalCoverTransformerFactory;
import br.com.galvidor.shelves.application.ShelfSpec;
import br.com.galvidor.shelves.content.Journal;
import br.com.galvidor.shelves.content.LockedContent;
import br.com.galvidor.shelves.integrator.JournalView;

import cn.Ragnarok.BitmapFilter;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DefaultCoverView extends SafeViewFlipper implements JournalView {

    private static final String LOG_TAG = "JournalView";

    /**
     * Shared library singleton; showJournalCover and DownloadedState both initialise it before
     * each display.
     */
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Runs thumbnail presentation tasks three at a time across all covers; it is public and
     * non-final because reinitExecutor swaps it for a fresh pool.
     */
    public static ExecutorService PRESENT_THUMBNAIL_EXECUTOR = Executors.newFixedThreadPool(3);
    /**
     * One thread, so delivery tasks from all covers run one after another in submission order.
     */
    private static final Executor DELIVERY_CONTENT_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * The delivery task running for any cover, or null; set in onPreExecute and cleared when the
     * task finishes or is cancelled. Tap handlers treat a non-null value as busy and ignore the
     * tap, and TasksManager reuses the task when it belongs to the same journal.
     */
    private static volatile DeliveryJournalTask currentTask;

    /**
     * One screen state of the cover; the two constants are the child indexes passed to
     * setDisplayedChild.
     */
    private interface ViewState {
        int PROGRESS_VIEW = 0;
        int IMAGE_VIEW = 1;

        /**
         * priorState is null only before the first transition of this cover.
         */
        boolean canChangeFrom(ViewState priorState);

        /**
         * Called on the outgoing state just before it is replaced, to undo what its showView set
         * up.
         */
        void doBeforeStateTransition();

        void showView();
    }

    /**
     * Set to true once any cover's presentation has chosen a state; static, so it covers all
     * covers, and it is never set back to false in this class.
     */
    public static boolean isPresentThumbnail = false;

    private class LoadingThumbState implements ViewState {

        @Override
        public boolean canChangeFrom(ViewState priorState) {
            // Only valid as the very first state, so on a later presentation run, for instance
            // from journalAvailableForDownloadAgain, the loading step is rejected and logged.
            return priorState == null;
        }

        @Override
        public void doBeforeStateTransition() {
            // Hides the spinner before another state takes over the flipper.
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void showView() {
            progressBar.setVisibility(View.VISIBLE);
            setDisplayedChild(PROGRESS_VIEW);
        }
    }

    private class FreeThumbnailState implements ViewState {

        @Override
        public boolean canChangeFrom(ViewState priorState) {
            // LockedThumbnailState inherits this check. A thumbnail state moves to the other one
            // when the lock changes (a purchase, a refund); executing the state already shown is
            // rejected and only logged.
            return priorState instanceof LoadingThumbState ||
                    priorState instanceof DownloadInProgressState ||
                    priorState instanceof DownloadedState ||
                    priorState instanceof FreeThumbnailState && priorState.getClass() != getClass();
        }

        /**
         * Leaving this state strips the thumbnail's click listener and disables it, so a tap
         * during the next state cannot start a second action.
         */
        @Override
        public void doBeforeStateTransition() {
            removeDownloadJournalListener();
            disableThumbView();
        }

        @Override
        public void showView() {

            // The label stays hidden in every branch below; the text and listener set here only
            // take effect once something such as freeJournalPurchased makes it visible.
            buyView.setVisibility(GONE);

            showJournalCover();

            // The guard is on the static currentTask, so a delivery running on any cover blocks
            // this tap.
            OnClickListener download = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentTask == null) {
                        tasksManager.downloadJournalBundle(downloadListener);
                    }
                }
            };

            // When the caller handles the label, the free state installs no listener on the
            // thumbnail either, so it stays without one.
            if (!buyViewWillBeHandledByProgrammer) {
            	// Checks the global unlock through isContentUnlocked, not the per-journal check
            	// that getThumbnailState uses.
            	LockedContent lockedContent = LockedContent.newInstance();
                if (lockedContent.isContentUnlocked()) {
                    buyView.setText(getContext().getResources().getString(R.string.free_description));
                    buyView.setOnClickListener(download);
                    thumbnail.setOnClickListener(download);
                } else if(ShelfSpec.get().hasAuthentication() && !ShelfSpec.get().hasInAppPurchase()) {
                    buyView.setText(getContext().getResources().getString(R.string.cover_lb_login));
                    thumbnail.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Toast.makeText(getContext(), "Download exclusivo para assinantes. Fa\u00e7a o Login para ter acesso ao conte\u00fado.", Toast.LENGTH_LONG).show();							
							showSignDialog();
						}
					});
                    buyView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The event carries the tapped view under journal_key, whereas the buy
							// event carries the journal.
							Event event = new Event("event_name", "ask_to_login");
	                        event.put("journal_key", v);
	                        downloadObserver.reactTo(event);
						}
					});
                } else {
                	// Any other case downloads directly, the same as the unlocked case.
                	buyView.setVisibility(View.GONE);
                    buyView.setText(getContext().getResources().getString(R.string.free_description));
                    buyView.setOnClickListener(download);
                    thumbnail.setOnClickListener(download);
                }
            }
        }

        /**
         * Also used by the locked state: it clears the old image, loads the cover from
         * journal.thumbUri, re-enables taps and flips to the image child.
         */
        public void showJournalCover() {
            ViewUtils.preventMemoryLeak(thumbnail);
            BitmapInMemoryCache cache = BitmapInMemoryCache.get();
            Bitmap thumsBitmap = null;
            if(cache.containsKey(journal.cachedThumb().getAbsolutePath())) {            	
	            	thumsBitmap = cache.get(journal.cachedThumb().getAbsolutePath());
	            	thumsBitmap = BitmapFilter.changeStyle(thumsBitmap, 16);	            
	            }

            // The unavailable placeholder covers loading, an empty URI and a failed load; results
            // are cached in memory and on disk.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.unavailable_thumb)
                .showImageForEmptyUri(R.drawable.unavailable_thumb)
                .showImageOnFail(R.drawable.unavailable_thumb)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

            // Worked sizes: 2 * 1048576 is 2,097,152 bytes (2 MiB) of memory cache, and 50 *
            // 1048576 is 52,428,800 bytes (50 MiB) of disk cache capped at 100 files, loaded by 10
            // threads.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
                .writeDebugLogs()
                .memoryCacheSize(2 * 1048576)
                .memoryCacheSizePercentage(13)
                .discCacheSize(50 * 1048576)
                .discCacheFileCount(100)
                .imageDownloader(new BaseImageDownloader(getContext()))
                .threadPoolSize(10)
                .build();
            imageLoader.init(config);
            imageLoader.displayImage(journal.thumbUri(), thumbnail, options, null);

            // Must come after the prior state's teardown, which disabled the thumbnail.
            enableThumbView();
            setDisplayedChild(IMAGE_VIEW);
        }
    }

    /**
     * Cover of a journal that must be bought first. It inherits canChangeFrom and the teardown
     * from FreeThumbnailState, so it can follow the same states and swap with the free state.
     */
    private class LockedThumbnailState extends FreeThumbnailState {
        @Override
	public void showView() {
            super.showJournalCover();

            // Emits ASK_TO_BUY_JOURNAL with the journal to the observer given to setJournal.
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Event event = new Event("event_name", Constants.ASK_TO_BUY_JOURNAL);
                    event.put("journal_key", journal);
                    downloadObserver.reactTo(event);
                }
            };

            if (!buyViewWillBeHandledByProgrammer) {
                buyView.setVisibility(View.VISIBLE);
                buyView.setText(getContext().getResources().getString(R.string.cover_lb_buy));
                buyView.setOnClickListener(onClickListener);
            }

            // Set even when the caller handles the label, so tapping a locked cover always emits
            // the buy event.
            thumbnail.setOnClickListener(onClickListener);

            // Hook from onLockedState, run each time the locked state is shown.
            if (onLockedState != null) {
                onLockedState.execute();
            }
        }
    }

    private class DownloadInProgressState implements ViewState {
        @Override
	public boolean canChangeFrom(ViewState priorState) {
            // Only a thumbnail state may lead here; from loading or downloaded, callers first move
            // to a thumbnail state (see PresentThumbnailAtNewsstandTask.onPostExecute).
            return priorState instanceof LockedThumbnailState ||
                   priorState instanceof FreeThumbnailState;
        }

        @Override
	public void doBeforeStateTransition() {
            // Hides the progress dialog whichever way the delivery ends.
            journalDownloadDialog.hide();
        }

        @Override
	public void showView() {
            // The thumbnail is already disabled and without a listener, because leaving the
            // thumbnail state removed both; with the label hidden, the cover does nothing on tap
            // while the dialog shows.
            buyView.setVisibility(View.GONE);
            journalDownloadDialog.show();

            if (!buyViewWillBeHandledByProgrammer) {
                buyView.setText(getContext().getResources().getString(R.string.cover_lb_wait));
                buyView.setOnClickListener(null);
            }
        }
    }

    private class DownloadedState implements ViewState {

        @Override
        public boolean canChangeFrom(ViewState priorState) {
            // Reached directly when presentation finds a delivered journal, or at the end of a
            // delivery.
            return priorState instanceof LoadingThumbState ||
                    priorState instanceof DownloadInProgressState;
        }

        @Override
        public void doBeforeStateTransition() {
            removeDownloadJournalListener();
            disableThumbView();
        }

        @Override
        public void showView() {
            // Reads the cached thumbnail by path; the same display options and loader setup as
            // showJournalCover follow.
            ViewUtils.preventMemoryLeak(thumbnail);
            BitmapInMemoryCache cache = BitmapInMemoryCache.get();
            Bitmap thumsBitmap = null;
            if(cache.containsKey(journal.cachedThumb().getAbsolutePath())) {            	
	            	thumsBitmap = cache.get(journal.cachedThumb().getAbsolutePath());	            	            
	            }
	        Drawable image = new BitmapDrawable(thumsBitmap);

	        DisplayImageOptions options = new DisplayImageOptions.Builder()
	            .showImageOnLoading(R.drawable.unavailable_thumb)
	            .showImageForEmptyUri(R.drawable.unavailable_thumb)
	            .showImageOnFail(R.drawable.unavailable_thumb)
                .cacheInMemory(true)
                .cacheOnDisc(true)
	            .build();

	       
	        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getContext())
	        .writeDebugLogs()
	        .memoryCacheSize(2 * 1048576)
	        .memoryCacheSizePercentage(13)
	        .discCacheSize(50 * 1048576)
	        .discCacheFileCount(100)
	        .imageDownloader(new BaseImageDownloader(getContext()))
	        .threadPoolSize(10)
	        .build();
	        imageLoader.init(config);
	        // ImageView alpha runs from 0 to 255, so 150 leaves the cover about 59 % opaque.
	        thumbnail.setAlpha(150);
	        imageLoader.displayImage(journal.thumbUri(),thumbnail , options, null);

            // Ignored while any delivery runs. When offline, it opens the cached edition.xml or
            // shows a warning. When online, it opens the cached file unless a redownload was
            // forced, otherwise it downloads first. downloadedListener must have been set through
            // setDownloadedClickListener.
            final OnClickListener openEditionClickListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentTask == null) {
                    	if (ConnectivityInfo.isOffline()) {
                        	if (journal.isEditionXmlCached()) {
                        		Log.d("DefaultCoverView", "Offline e edition.xml cacheado, abrindo edicao");
                        		downloadedListener.onClick(view);
                        	} else {
                        		Log.d("DefaultCoverView", "Offline e edition.xml nao existe, impossivel abrir edicao");
                        		new AlertDialog.Builder(getContext())
                        			.setMessage("Conte\u00fado da edi\u00e7\u00e3o n\u00e3o est\u00e1 dispon\u00edvel para acesso offline")
                        			.setTitle("Aviso")
                        			.setPositiveButton("OK", null)
                        			.show();
                        	}
                    	} else {
                    		// Example: after forceEditionXmlRedownload(true), the first online tap
                    		// clears the flag and downloads; the next tap opens the now cached
                    		// edition.
                    		if (journal.isEditionXmlCached() && !forceEditionXmlRedownload) {
        	                	Log.d("DefaultCoverView", "Abrindo a edicao a partir do edition.xml cacheado");
        	                	downloadedListener.onClick(view);
        	                } else {
        	                	forceEditionXmlRedownload = false;
        	                	Log.d("DefaultCoverView", "edition.xml nao existe, indo fazer o download primeiro");
        	                	AnalyticsTracker.getInstance().downloadEditionInitiated(journal.tagGA());
        	                	tasksManager.downloadJournalBundle(downloadListener);
        	                }
                    	}
                    }
                }
            };

            if (!buyViewWillBeHandledByProgrammer) {
                buyView.setText(getContext().getResources().getString(R.string.downloaded_description));
                buyView.setOnClickListener(openEditionClickListener);
            }

            // Re-enables the thumbnail disabled by the previous state's teardown, before the new
            // listener is attached.
            enableThumbView();

            setDisplayedChild(IMAGE_VIEW);
            thumbnail.setOnClickListener(openEditionClickListener);
        }
    }

    private final ImageView thumbnail;
    private final ProgressBar progressBar;
    /**
     * Built once and shown when a delivery ends OFFLINE.
     */
    private final Toast failedJournalDownloadAlert;
    private final JournalDownloadDialog journalDownloadDialog;

    /**
     * The state last accepted by execute; null until the first transition.
     */
    private ViewState currentState;

    /**
     * One instance per state for each cover; stopDownloadingJournal compares currentState to them
     * by identity.
     */
    private final ViewState loadingThumbState = new LoadingThumbState();
    private final ViewState freeThumbnailState = new FreeThumbnailState();
    private final ViewState lockedThumbnailState = new LockedThumbnailState();
    private final ViewState downloadInProgressState = new DownloadInProgressState();
    private final ViewState downloadedState = new DownloadedState();

    /**
     * Receives this cover's events (download started, downloaded, ask to buy, ask to login); set
     * by setJournal and copied into each delivery task.
     */
    private Observer downloadObserver;
    private TextView buyView;
    private Journal journal;
    private BitmapTransformer journalCoverTransformer;
    private Drawable downloadedThumbnailLayer;
    private OnClickListener downloadedListener;
    /**
     * When true, the states leave the label's text and listener alone, and the free state also
     * sets no thumbnail listener.
     */
    private boolean buyViewWillBeHandledByProgrammer;
    /**
     * Run from LockedThumbnailState.showView; null means no hook.
     */
    private Command onLockedState;

    private final TasksManager tasksManager = new TasksManager();
    private Context context;
    /**
     * One-shot flag read by the downloaded state's tap handler and cleared when that handler
     * forces a download.
     */
    private boolean forceEditionXmlRedownload;
    /**
     * Default observer for deliveries. When the bundle is ready, it parses the edition XML and
     * starts the grabber with it, then opens the edition and switches to the downloaded state. Any
     * failure during parsing or setup is logged and the cover falls back to the free state.
     */
    private final DownloadObserverAdapter downloadListener = new DownloadObserverAdapter() {

        @Override
        public void downloadFinished(File epub) {
            try {
                SunflowerGrabber.init(Edition.fromXml(journal.editionXml()));
                // Posted to the view's queue so the open and the transition run on the view's
                // thread after the grabber is set up.
                post(new Runnable() {
                    @Override
                    public void run() {
                        downloadedListener.onClick(null);
                        execute(downloadedState);
                    }
                });
            } catch (Throwable errorCopingFiles) {
                LogU.e(LOG_TAG, errorCopingFiles);
                execute(freeThumbnailState);
            }
        }
    };

    /**
     * Inflates the cover layout into this flipper and then finds its children; buyView starts as
     * the inflated label, but setBuyView may replace it.
     */
    public DefaultCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        );
        layoutInflater.inflate(R.layout.cover, this, true);
        thumbnail = (ImageView) findViewById(R.id.thumbnail);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        failedJournalDownloadAlert = Toast.makeText(context, R.string.lb_download_failed, Toast.LENGTH_LONG);
        journalDownloadDialog = new JournalDownloadDialog(findViewById(R.id.downloadProgressView));
        // Defaults that callers may replace later through these setters.
        setSelectedThumbnailLayer(context.getResources().getDrawable(R.drawable.downloaded_thumbnail_layer));
        setDownloadedBitmapTransformation(JournalCoverTransformerFactory.getCoverBypassTransformer());
        buyView = (TextView) findViewById(R.id.buy);
        // Registers with the notifier current at construction; a notifier created later by
        // reinitExecutor does not know this cover.
        cancelNotifier.addObserver(new Observer() {
            @Override
            public void reactTo(Event e) {
                stopDownloadingJournal();
            }
        });
    }

    /**
     * Routes to the thumbnail, so the effect is whatever listener the current state installed.
     */
    public void goAction(){
    	thumbnail.performClick();
    }

    // Cancels running downloads in every cover and replaces the thumbnail executor.
    public static void reinitExecutor(){
    	// Each registered cover's observer calls stopDownloadingJournal; the event passed is null.
    	cancelNotifier.notify(null);
    	// The fresh notifier has no observers, so covers built before this call are not reached by
    	// later calls.
    	cancelNotifier = new CancelableObservable();
    	// shutdownNow returns the queued tasks that never started; they are resubmitted to the new
    	// three-thread pool below, so those covers still get their thumbnails.
    	List<Runnable> pendingTasks = PRESENT_THUMBNAIL_EXECUTOR.shutdownNow();
    	PRESENT_THUMBNAIL_EXECUTOR = Executors.newFixedThreadPool(3);
    	for (Runnable pending : pendingTasks) {
    		PRESENT_THUMBNAIL_EXECUTOR.execute(pending);
    	}
    }

    /**
     * Requires setJournal to have been called first.
     */
    public long getEditionId() {
    	return journal.id();
    }

    @Override
    public void journalAvailableForDownloadAgain() {
        // Reruns presentation; ignored while the previous presentation task is unfinished.
        tasksManager.presentThumbnailAtNewsstand();
    }

    @Override
    public boolean performClick(){
        return thumbnail.performClick();
    }

    @Override
    public void setJournal(Journal journal, Observer downloadObserver) {
        // Both arguments must be non-null; the presentation task then picks the first visible
        // state.
        Validate.notNull(journal, "journal cannot be null");
        Validate.notNull(downloadObserver, "downloadObserver cannot be null");
        this.downloadObserver = downloadObserver;
        this.journal = journal;
        tasksManager.presentThumbnailAtNewsstand();
    }

    @Override
    public void downloadJournal(DownloadObserver downloadObserver) {
        if (journal == null) {
            throw new IllegalStateException("cannot download a null journal");
        }
        // Moves to the free state first so the delivery may enter the in-progress state from it;
        // if the cover is already free, this step is rejected and logged, and the delivery is
        // still requested. A null observer means the default downloadListener.
        execute(freeThumbnailState);
        tasksManager.downloadJournalBundle(downloadObserver == null
            ? downloadListener
            : downloadObserver
        );
    }

    @Override
    public void stopDownloadingJournal() {
        // Drops to the free state only from in-progress; the cancel below then moves again to free
        // or locked according to the lock, and a repeated free is rejected and logged.
        if (currentState == downloadInProgressState) {
            execute(freeThumbnailState);
        }
        tasksManager.stopDownloadingJournalBundle();
    }

    /**
     * Example: with currentState the locked state, execute(downloadInProgressState) passes
     * canChangeFrom, runs the locked teardown (listener removed, thumbnail disabled), then shows
     * the dialog; execute(downloadedState) from the locked state fails and is only logged.
     */
    public void execute(ViewState newState) {
        if (newState.canChangeFrom(currentState)) {
            if (currentState != null) {
                currentState.doBeforeStateTransition();
            }
            currentState = newState;
            currentState.showView();
        } else {
            LogU.w(LOG_TAG, "Cannot change from " + currentState + " to " + newState);
        }
    }

    private void enableThumbView() {
        thumbnail.setClickable(true);
        thumbnail.setEnabled(true);
    }

    private void disableThumbView() {
        thumbnail.setClickable(false);
        thumbnail.setEnabled(false);
        thumbnail.destroyDrawingCache();
    }

    public void removeDownloadJournalListener() {
        thumbnail.setOnClickListener(null);
    }

    /**
     * Picks free or locked per journal through LockedContent; cancelled and finished deliveries
     * return to whichever it picks.
     */
    public ViewState getThumbnailState() {
    	LockedContent lockedContent = LockedContent.newInstance();
        return lockedContent.isContentUnlockedFor(journal) ? freeThumbnailState : lockedThumbnailState;
    }

    public TextView getBuyView() {
    	return this.buyView;
    }

    public Observer getDownloadObserver(){
    	return this.downloadObserver;
    }

    public ImageView getThumbnail() {
    	return thumbnail;
    }

    public boolean isLockedThumbnailState() {
    	// Asks LockedContent afresh instead of reading currentState.
    	ViewState vs = getThumbnailState();
		return vs instanceof LockedThumbnailState;
	}

    public Context getContextT(){
    	return context;
    }

    public void setThumbnailListener(OnClickListener l){
    	thumbnail.setOnClickListener(l);
    }

    private void showSignDialog() {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getContext());

        alertDialog.setMessage(R.string.lb_resctricted);


        // The positive button, labelled cancel, only dismisses; the negative one emits
        // ask_to_login to the download observer without a journal.
        alertDialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNegativeButton(R.string.lb_subscriber, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Event event = new Event("event_name", "ask_to_login");
                downloadObserver.reactTo(event);
            }
        });

        alertDialog.show();
    }

    public OnClickListener getFreeDownloadListener() {
        return freeDownload;
    }

    public void freeJournalPurchased() {
        // Shows the label with the free text and makes both views start a download, without
        // changing currentState.
        buyView.setVisibility(View.VISIBLE);
        buyView.setText(getContext().getResources().getString(R.string.free_description));
        buyView.setOnClickListener(freeDownload);
        thumbnail.setOnClickListener(freeDownload);
    }

    public void setDownloadedBitmapTransformation(BitmapTransformer journalCoverTransformer) {
        // Null is rejected; the constructor installs the bypass transformer as the default.
        Validate.notNull(journalCoverTransformer, "journalCoverTransformer cannot be null");
        this.journalCoverTransformer = journalCoverTransformer;
    }

    public void setDownloadedClickListener(final OnClickListener downloadedListener) {
        this.downloadedListener = downloadedListener;
    }

    public void setBuyView(TextView buy) {
        // Hides the inflated label before switching to the caller's view, so only the new one is
        // driven by the states.
        buyView.setVisibility(View.GONE);
        buyView = buy;
    }

    public TextView buyView() {
        return buyView;
    }

    public void setSelectedThumbnailLayer(Drawable selectedThumbnailLayer) {
        this.downloadedThumbnailLayer = selectedThumbnailLayer;
    }

    public Drawable downloadedThumbnailLayer() {
        return downloadedThumbnailLayer;
    }

    @Override
    public DefaultCoverView cover() {
        return this;
    }

    @Override
    public Journal journal() {
        return journal;
    }

    public void buyViewWillBeHandledByProgrammer() {
        // One-way switch; nothing in this class sets it back to false.
        buyViewWillBeHandledByProgrammer = true;
    }

    public void onLockedState(Command onLockedState) {
        this.onLockedState = onLockedState;
    }

    /**
     * Owns this cover's two tasks and refuses to start either while an earlier one is still
     * pending or running.
     */
    public class TasksManager {
        private PresentThumbnailAtNewsstandTask presentThumbnailAtNewsstandTask;
        private DeliveryJournalTask deliveryJournalTask;

        void presentThumbnailAtNewsstand() {
            // A pending or running presentation task turns the request into a logged no-op.
            if (presentThumbnailAtNewsstandTask == null || presentThumbnailAtNewsstandTask.getStatus() == AsyncTask.Status.FINISHED) {
            	presentThumbnailAtNewsstandTask = new PresentThumbnailAtNewsstandTask();
            	presentThumbnailAtNewsstandTask.executeOnExecutor(PRESENT_THUMBNAIL_EXECUTOR);
            } else {
                LogU.w(LOG_TAG, "Ignoring demand to delivery", journal, "at newsstand: the task is", presentThumbnailAtNewsstandTask.getStatus());
            }
        }

        /**
         * The parameter shadows the field downloadListener, so a caller's observer receives
         * downloadFinished. If the static currentTask is delivering the same journal (by equals),
         * this cover adopts it, points its callbacks here and shows progress; otherwise a new task
         * is queued.
         */
        void downloadJournalBundle(DownloadObserver downloadListener) {
            if (deliveryJournalTask == null || deliveryJournalTask.getStatus() == AsyncTask.Status.FINISHED || deliveryJournalTask.isCancelled()) {
                if (currentTask != null && currentTask.journal.equals(journal)) {
                    deliveryJournalTask = currentTask;
                    deliveryJournalTask.setView(DefaultCoverView.this);
                    execute(downloadInProgressState);
                } else {
                    deliveryJournalTask = new DeliveryJournalTask(journal, DefaultCoverView.this, downloadListener);
                    deliveryJournalTask.executeOnExecutor(DELIVERY_CONTENT_EXECUTOR);
                }
            } else {
                LogU.w(LOG_TAG, "Ignoring demand to download bundle of", journal, ": the task is", deliveryJournalTask.getStatus());
            }
        }

        /**
         * Same as the overload, but it always uses the default downloadListener.
         */
        public void downloadJournalBundle() {
            if (deliveryJournalTask == null || deliveryJournalTask.getStatus() == AsyncTask.Status.FINISHED || deliveryJournalTask.isCancelled()) {
                if (currentTask != null && currentTask.journal.equals(journal)) {
                    deliveryJournalTask = currentTask;
                    deliveryJournalTask.setView(DefaultCoverView.this);
                    execute(downloadInProgressState);
                } else {
                    deliveryJournalTask = new DeliveryJournalTask(journal, DefaultCoverView.this, downloadListener);
                    deliveryJournalTask.executeOnExecutor(DELIVERY_CONTENT_EXECUTOR);
                }
            } else {
                LogU.w(LOG_TAG, "Ignoring demand to download bundle of", journal, ": the task is", deliveryJournalTask.getStatus());
            }
        }

        void stopDownloadingJournalBundle() {
            if (canCancel()) {
                // The task's onCancelled also moves the cover back to a thumbnail state.
                deliveryJournalTask.cancel(true);
                execute(getThumbnailState());
            }
        }

        /**
         * True for a pending or running task, including one already cancelled.
         */
        private boolean canCancel() {
            if (deliveryJournalTask == null || deliveryJournalTask.getStatus() == AsyncTask.Status.FINISHED) {
                LogU.d(LOG_TAG, "Attempt to stop a unstarted or finished download of", journal);
                return false;
            }
            return true;
        }
    }

    /**
     * Same guard as the free state's tap handler, exposed for callers and used by
     * freeJournalPurchased.
     */
    public OnClickListener freeDownload = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentTask == null) {
                tasksManager.downloadJournalBundle(downloadListener);
            }
        }
    };

    public void forceEditionXmlRedownload(boolean doIt) {
    	forceEditionXmlRedownload = doIt;
	}

    /**
     * Fetches the thumbnail, then picks the cover's first real state from whether the journal was
     * delivered and whether a delivery for it is running.
     */
    private class PresentThumbnailAtNewsstandTask extends AsyncTask<Void, Void, Void> {
        private ProgressBar progressBar;
		private TextView progressDescription;

		@Override
		protected void onPreExecute() {
			// Accepted only on this cover's first run, since loading must follow null.
			DefaultCoverView.this.execute(loadingThumbState);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Skipped for an empty URI; any error is swallowed so that it never leaves the
                // task.
                if (!StringUtils.isEmpty(journal.thumbUri())) {
                    journal.grabThumbnail(cancelNotifier);
                }
            } catch (Throwable ignored) {
            }
            return null;
        }

		@Override
        protected void onPostExecute(Void nothing) {
            if (journal.wasDelivered()) {
            	// Delivered journals go straight to the downloaded state, which may follow
            	// loading.
            	DefaultCoverView.this.execute(downloadedState);

            	// Looked up once per task; these are the progress panel's bar and text, distinct
            	// from the cover's spinner.
            	if (progressBar == null) {
					progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            		progressDescription = (TextView) findViewById(R.id.progress_description);
            	}

            	SunflowerGrabber grabber = SunflowerGrabber.instance();

            	if (grabber != null) {
					// The panel is shown and followed only when the running grabber belongs to
					// this edition and the bar is below 100.
					if (grabber.isRunning()  && grabber.editionId() == journal.id()
							&& progressBar.getProgress() < 100) {
						findViewById(R.id.prog_view).setVisibility(View.VISIBLE);

						DownloadObserverAdapter downloadObserver = new DownloadObserverAdapter() {
							// Remembers the last percentage, so repeats such as 40 then 40 post
							// only one update.
							private int previousProgress;

							@Override
							public void downloadProgress(final int progress,
									float speed) {
								if (progressBar.getProgress() != 100
										&& progress != previousProgress) {
									previousProgress = progress;
									post(new Runnable() {
										@Override
										public void run() {
											progressBar.setProgress(progress);
											progressDescription
													.setText("Baixado "
															+ progress + "%");
											// At 100 the panel hides through downloadFinished.
											if (progress == 100)
												downloadFinished(null);
										}
									});
								}
							}

							@Override
							public void downloadFinished(File file) {
								findViewById(R.id.prog_view).setVisibility(
										View.INVISIBLE);
							}

							@Override
							public void downloadError(Throwable t) {
								downloadFinished(null);
							}
						};

						// Clears the earlier observers first so only this cover's panel follows
						// the grabber.
						grabber.RemoveAllEditionObserver();
						grabber.RegisterEditionObserver(downloadObserver);
					}

					// Set only when a grabber exists, unlike in the not-delivered branch.
					isPresentThumbnail = true;
				}
			} else {
				// Two steps are needed because in-progress cannot follow loading: first free or
				// locked, then in-progress, while the adopted task reports to this cover.
				if (currentTask != null && currentTask.journal.equals(journal)) {
					tasksManager.deliveryJournalTask = currentTask;
					tasksManager.deliveryJournalTask.setView(DefaultCoverView.this);
					DefaultCoverView.this.execute(getThumbnailState());
					DefaultCoverView.this.execute(downloadInProgressState);
				} else {
					DefaultCoverView.this.execute(getThumbnailState());
				}

				isPresentThumbnail = true;
			}
        }
    }

    /**
     * Static so it does not pin one cover. coverView can be swapped with setView when another cover
     * for the same journal takes over. downloadObserver is captured from the cover at
     * construction.
     */
    private static class DeliveryJournalTask extends AsyncTask<Void, Integer, DeliveryResult> {
        private final Journal journal;
        private DefaultCoverView coverView;
        private final DownloadObserver observer;
        private final Observer downloadObserver;

        public DeliveryJournalTask(
            Journal journal,
            DefaultCoverView coverView,
            DownloadObserver observer
        ) {
            this.journal = journal;
            this.coverView = coverView;
            this.observer = observer;
            this.downloadObserver = coverView.downloadObserver;
        }

        public void setView(DefaultCoverView coverView) {
            this.coverView = coverView;
        }

        @Override
        public void onCancelled() {
            // Returns the current cover to free or locked, frees the global slot and closes the
            // loading screen; the cover's context must be an Activity.
            coverView.execute(coverView.getThumbnailState());
            currentTask = null;
            LoadingActivity.closeFrom((Activity) coverView.getContext());
        }

        @Override
        protected void onPreExecute() {
            LoadingActivity.openFor((Activity) coverView.getContext(), "Abrindo edi\u00e7\u00e3o...", true);

            // Takes the global slot, so every cover's tap handler ignores taps from here on.
            currentTask = this;
            // Drops the previous grabber; downloadListener starts a new one when the delivery
            // succeeds.
            SunflowerGrabber.destroy();
            coverView.execute(coverView.downloadInProgressState);
            Event event = new Event("event_name", "journal_download_started");
            event.put("journal_key", journal);
            downloadObserver.reactTo(event);
        }

        @Override
        protected DeliveryResult doInBackground(Void... args) {
            // NetworkException maps to OFFLINE, any other error is logged and maps to CANCELLED,
            // and otherwise the result is SUCCESS.
            try {
                journal.grabEditionXml();
                journal.toXml();
            } catch (NetworkException offline) {
                return DeliveryResult.OFFLINE;
            } catch (Throwable error) {
                LogU.e(LOG_TAG, error);
                return DeliveryResult.CANCELLED;
            }
            return DeliveryResult.SUCCESS;
        }

        @Override
        protected void onPostExecute(DeliveryResult result) {
            // The events and the observer's downloadFinished are only sent for SUCCESS.
            if (result == DeliveryResult.SUCCESS) {
                Event event = new Event("event_name", "journal_downloaded_event");
                event.put("journal_key", journal);
                downloadObserver.reactTo(event);
                observer.downloadFinished(null);
            }

            // Whatever the result, the final state follows journal.wasDelivered().
            if (!journal.wasDelivered()) {
                coverView.execute(coverView.getThumbnailState());
            } else {
                coverView.execute(coverView.downloadedState);
            }
            if (result == DeliveryResult.OFFLINE) {
                coverView.failedJournalDownloadAlert.show();
            }
            // Frees the slot so any cover may start a delivery, then closes the loading screen and
            // releases the shared bitmap cache.
            currentTask = null;
            LoadingActivity.closeFrom((Activity) coverView.getContext());
            BitmapInMemoryCache.get().release();
        }

        @Override
        public int hashCode() {
            // Hashes by journal, so tasks for the same journal share a hash; equals is not
            // overridden here.
            return journal.hashCode();
        }
    }

    /**
     * Shared by all covers and replaced by reinitExecutor.
     */
    private static Observable cancelNotifier = new CancelableObservable();

    private static class CancelableObservable implements Observable {
        /**
         * Keeps observers in insertion order; none are ever removed.
         */
        private final List<Observer> observers = new ArrayList<Observer>();
        @Override
        public void addObserver(Observer observer) {
            observers.add(observer);
        }
        @Override
        public void notify(Event eventArgs) {
            // Iterates over a copy, so an observer added during notification is not called this
            // round and does not break the loop.
            for (Observer observer : new ArrayList<Observer>(observers)) {
                observer.reactTo(eventArgs);
            }
        }
    }
}
