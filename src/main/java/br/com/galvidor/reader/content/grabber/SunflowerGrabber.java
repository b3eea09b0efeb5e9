/*
 * Downloads an edition's page-set packs and page thumbs in the background and passes their
 * progress on to registered observers. init makes one static instance per edition; its constructor
 * queues every page set with the first one on top, then starts the search database download.
 * VerifyQueue moves page sets from the pageSetQueue stack to pageSetDownloading and keeps at most
 * two running; after repeated failures a page set lands on pageSetError. Each finished or failed
 * pack download calls back into VerifyQueue, so the queue drains itself. Callers get callbacks
 * through observer lists kept per page set uid, per thumb path and per edition, which an internal
 * adapter for each running task reads and clears. Downloading stops for good once shutdown runs,
 * either from destroy or when free storage drops under 100 MB.
 */
package br.com.galvidor.reader.content.grabber;

import android.os.Environment;
import android.os.StatFs;

import br.com.galvidor.commons.concurrent.AsyncTask;
import br.com.galvidor.commons.device.ConnectivityInfo;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.math.ProgressCalculator;
import br.com.galvidor.reader.content.Edition;
import br.com.galvidor.reader.content.PageInfo;
import br.com.galvidor.reader.content.PageSet;
import br.com.galvidor.reader.content.integrator.Greenhouse;
import br.com.galvidor.reader.content.tasks.GrabPageThumbTask;
import br.com.galvidor.reader.content.tasks.GrabSearchDatabaseTask;
import br.com.galvidor.renderer.factory.DownloadObserver;
import br.com.galvidor.renderer.factory.DownloadObserverAdapter;
import br.com.galvidor.renderer.factory.SunflowerCatcher2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Controlador de Download Asíncrono de RichPack & Thumbs
 * */
public class SunflowerGrabber extends SunflowerCatcher2 {
    
    private static final String TAG = "SunflowerGrabber";
    /**
     * Set by init and cleared by destroy, so instance() returns null before init and after
     * destroy.
     */
    private static SunflowerGrabber instance;
    
    public static SunflowerGrabber instance() {
        return instance;
    }
    
    
    /**
     * Keeps the current instance when given the same Edition object, compared by reference and not
     * by id; any other edition shuts the old instance down first. A terminated instance for the
     * same edition is kept as it is, so it stays stopped.
     */
    public static void init(Edition edition) {
        if (instance != null) {
            if (edition == instance.edition) {
                return;
            } else {
                SunflowerGrabber.destroy();
            }
        }
        
        instance = new SunflowerGrabber(edition);
        set(instance);
    }
    
    /**
     * Stops the instance and drops the static reference; with no instance this does nothing.
     */
    public static void destroy() {
        if (instance != null) {
            instance.shutdown();
            instance = null;
        }
    }
    
    /**
     * Compares by edition id, so a different Edition object with the same id still counts.
     */
    public static boolean isDownloading(Edition edition) {
        // isRunning turns false once shutdown ran or nothing is left queued or downloading.
        return instance != null && instance.editionId() == edition.id() && instance.isRunning();
    }
    
    /**
     * Upper bound on pack downloads running at once, checked in VerifyQueue; thumb tasks are not
     * counted against it.
     */
    private final int THREAD_POOL_SIZE = 2;
    private final boolean GrabberStopped = false;
    
    private final Edition edition;
    
    /**
     * Page sets given up on after five failed attempts. They still count as remaining work in
     * editionProgress and are taken out whenever the same page set is requested again.
     */
    private final Stack<PageSet> pageSetError;
    /**
     * Waiting page sets. The top, last pushed, is the next one popped, so pushing is how a page
     * set gets priority.
     */
    private final Stack<PageSet> pageSetQueue;
    /**
     * Page sets whose pack task has been started; its size is compared with THREAD_POOL_SIZE.
     */
    private final Stack<PageSet> pageSetDownloading;
    
    private final ProgressCalculator progressCalculator;
    private final DownloadObserver editionObserver;
    
    /**
     * Keyed by page set uid, with one adapter per running pack task; a present key means a task is
     * already running for that uid.
     */
    private final HashMap<String, DownloadObserver> internalRichPackObservers; 
    /**
     * Same role as internalRichPackObservers for thumbs, keyed by thumb file path.
     */
    private final HashMap<String, DownloadObserver> internalThumbsObservers; 
    /**
     * Failed attempts per page set uid, raised in the pack adapter's downloadError and removed on
     * success.
     */
    private final HashMap<String, Integer> richPackFail; 
    private final HashMap<DownloadObserver, Object> downloads;
    /**
     * Caller observers per page set uid; the pack adapter notifies them and drops the whole list
     * when its task ends.
     */
    private final HashMap<String, ArrayList<DownloadObserver>> richPackObservers;
    /**
     * Caller observers per thumb file path; the thumb adapter reads this live list.
     */
    private final HashMap<String, ArrayList<DownloadObserver>> thumbsObservers;
    
    private final ArrayList<DownloadObserver> editionObservers;
    
    /**
     * Set once the search database task starts, so a second DownloadEditionDatabase call does
     * nothing.
     */
    private DownloadGenericTask databaseTask; 
    
    private SunflowerGrabber(Edition edition){
        
        this.edition = edition;   
        
        pageSetError = new Stack<PageSet>();
        pageSetQueue = new Stack<PageSet>();
        pageSetDownloading = new Stack<PageSet>();   
        
        // The total count of page sets, which editionProgress measures the remaining count
        // against.
        progressCalculator = new ProgressCalculator(edition.allPageSets().size());
        editionObserver = SetupEditionObserver(edition);
        internalRichPackObservers = new HashMap<String, DownloadObserver>();
        internalThumbsObservers = new HashMap<String, DownloadObserver>();
        richPackFail = new HashMap<String, Integer>();
        
        downloads = new HashMap<DownloadObserver, Object>();
        richPackObservers = new HashMap<String, ArrayList<DownloadObserver>>();
        thumbsObservers = new HashMap<String, ArrayList<DownloadObserver>>();
        editionObservers = new ArrayList<DownloadObserver>();
        
        // Needs every collection and editionObserver built above, since it pushes page sets,
        // registers observers and runs VerifyQueue, which reports progress and starts tasks.
        ProcessPageSets();
        
        DownloadEditionDatabase();
    }
    
    /**
     * Clears queued and running state and every observer map, then marks the instance terminated;
     * pageSetError, richPackFail and downloads are left as they are. Tasks already started are not
     * touched, so their callbacks still run and call VerifyQueue, which starts nothing once
     * terminated is set.
     */
    private void shutdown() {
        pageSetQueue.clear();
        pageSetDownloading.clear();
        internalRichPackObservers.clear();
        internalThumbsObservers.clear();
        richPackObservers.clear();
        thumbsObservers.clear();
        editionObservers.clear();
        terminated = true;
    }
    
    /**
     * Runs only when the edition has a search uri and no database task has started yet; the grab
     * runs in the background and a RuntimeException from it is only logged.
     */
    private void DownloadEditionDatabase() {
        String searchUri = edition.searchUri();
        if (searchUri != null && databaseTask == null) {
            
            final GrabSearchDatabaseTask grabber = new GrabSearchDatabaseTask(searchUri, edition);
            Runnable start = new Runnable(){
                @Override
                public void run() {
                    try {
                        grabber.call();
                    } catch (RuntimeException e) {
                        LogU.e(TAG, e);
                    }
                }
            };
            
            // Assigned before execute, so the null check above blocks a second start.
            databaseTask = new DownloadGenericTask(start);
            databaseTask.execute();
        }
    }
    
    /**
     * The list is reversed because the stack pops the last page set pushed: for page sets A, B, C
     * the pushes go C, B, A, so A is on top and is downloaded first. initialized is set only after
     * this, so isRunning reports false while the first pushes happen.
     */
    private void ProcessPageSets() {
        List<PageSet> list = new ArrayList<PageSet>(edition.allPageSets());
        Collections.reverse(list);
        DownloadPageSet(list, null);
        initialized = true;
    }   
    
    private boolean initialized;
    private boolean terminated;
    
    /**
     * True only between ProcessPageSets and shutdown, and only while some page set is waiting or
     * downloading.
     */
    public boolean isRunning(){
        return initialized && !terminated
                && (!pageSetQueue.isEmpty() || !pageSetDownloading.isEmpty());
    }
    
    public long editionId(){
        return edition.id();
    }
    
    /**
     * A pack already on disk is reported finished at once and never queued. A page set already
     * waiting moves to the top, one already downloading is left alone, and any other is pushed on
     * top. A page set in pageSetError is removed first, so asking again gives it another run.
     * VerifyQueue runs once after the loop, so the last page set in the list is popped first.
     */
    public void DownloadPageSet(List<PageSet> pageSets, DownloadObserver observer) {      
        for (PageSet pageSet : pageSets) {    
            // Pacote Rico ja esta em disco          
            File file = Greenhouse.sunflowerOf(pageSet);           
            RemovePageSets(pageSet.id(), pageSetError);
            
            // The observer gets downloadFinished here and is not registered, since no task will
            // run for this page set.
            if( file != null && file.exists()){
                LogU.d(TAG, "PageSet solicitado já esta em disco: " + pageSet.id());
                if (observer != null){
                    observer.downloadFinished(file);
                }
                continue;
            }
            
            boolean inQueue = HasPageSet(pageSet.id(), pageSetQueue);
            boolean downloading = HasPageSet(pageSet.id(), pageSetDownloading);
                        
            // For an existing entry the observer gets downloadStarted right away, or
            // downloadError(null) when offline. It is still registered below either way, so it
            // also gets the task's later callbacks.
            if (inQueue || downloading) {     
                if (inQueue) {
                    LogU.d(TAG, "PageSet já esta na fila movendo para inicio: "+ pageSet.id());
                    
                    synchronized (this.pageSetQueue) {
                        // Remove da posição atual e adiciona no inicio
                        this.pageSetQueue.remove(pageSet);
                        this.pageSetQueue.push(pageSet);
                    }
                } else {
                    LogU.d(TAG, "PageSet já esta sendo baixado: "+ pageSet.id());
                }
                
                // Notifica o solicitante de download funcionou
                if (observer != null) {
                    if (ConnectivityInfo.isConnected()) {
                        observer.downloadStarted();
                    } else {
                        observer.downloadError(null);
                    }
                }
            } else {
                LogU.d(TAG, "Adicionando pageSet para download: "+ pageSet.id());
                
                synchronized (this.pageSetQueue) {
                    // Adiciona PageSet para fila de download
                    this.pageSetQueue.push(pageSet);
                }  
            }
            
            // Registra Observer para solicitantes (CALLBACKS)
            RegisterRichPackObserver(pageSet, observer);
        }
        
        VerifyQueue();
    }
    
    /**
     * Wraps a single page set in a list; a null page set does nothing.
     */
    public void DownloadPageSet(PageSet pageSet, DownloadObserver observer) {
        if(pageSet != null){
            List<PageSet> tempList = new ArrayList<PageSet>();
            tempList.add(pageSet);
            DownloadPageSet(tempList,observer);
        }
    }   

    /**
     * Looks the page set up by id in the edition; an id with no page set does nothing.
     */
    public void DownloadPageSet(Long pageSetId, DownloadObserver observer) {
        PageSet pageSet = edition.pageSetWithId(pageSetId);
        if(pageSet != null){
            List<PageSet> tempList = new ArrayList<PageSet>();
            tempList.add(pageSet);
            DownloadPageSet(tempList,observer);
        }
    }   
    
    /**
     * Linear scan that stops at the first page set whose id matches.
     */
    private boolean HasPageSet(Long pageSetId, Stack<PageSet> list) {
        boolean status = false;
        for (PageSet pageSet : list) {
            if (pageSet.id() == pageSetId) {
                status = true;
                break;
            }
        }
        return status;
    }
    
    /**
     * Removes every entry with the id, not only the first; the iterator allows removal during the
     * scan.
     */
    private void RemovePageSets(Long pageSetId, Stack<PageSet> objects) {
        Iterator<PageSet> iter = objects.iterator();
        while (iter.hasNext()) {
            PageSet p = iter.next();
            if (p.id() == pageSetId) {
                iter.remove();
            }
        }
    }

    /**
     * A new observer gets the current edition progress at once instead of waiting for the next
     * VerifyQueue. Adding the same observer twice does nothing, and no second report is sent.
     */
    public void RegisterEditionObserver(DownloadObserver observer) {
        if (observer != null) {
            synchronized (this.editionObservers) {
                if (!this.editionObservers.contains(observer)) {
                    this.editionObservers.add(observer);
                    int progress = editionProgress();
                    observer.downloadProgress(progress,0);
                }
            }
        }
    }
    
    public void RemoveAllEditionObserver(){
        synchronized (this.editionObservers) {
            editionObservers.clear();
        }
    }
    
    public void RemoveEditionObserver(DownloadObserver observer){
        synchronized (this.editionObservers) {
            editionObservers.remove(observer);
        }
    }

    /**
     * Creates the uid's list on first use and keeps each observer once per page set.
     */
    public void RegisterRichPackObserver( PageSet pageSet, DownloadObserver observer) { 
        if (observer != null) {
            synchronized (this.richPackObservers) {
                ArrayList<DownloadObserver> listObserver = this.richPackObservers.get(pageSet.uid());
                if (listObserver == null) {
                    listObserver = new ArrayList<DownloadObserver>();
                    this.richPackObservers.put(pageSet.uid(), listObserver);
                } 
                
                if (!listObserver.contains(observer)) {
                    listObserver.add(observer);
                }
            }
        }
    }
    
    /**
     * Removes the observer from every page set uid's list, under the same lock the pack adapter
     * takes when it copies a list.
     */
    public void RemovePageObserver(Long pageSetId, DownloadObserver observer) { 
        synchronized (this.richPackObservers) {
            for(ArrayList<DownloadObserver> list : this.richPackObservers.values()){
                list.remove(observer);
            }
        }
    }    
    
    /**
     * Remaining work is queued, downloading and given-up page sets. With 10 page sets, 3 queued,
     * 2 downloading and 1 in error, the calculator receives 6.
     */
    private int editionProgress(){
        return progressCalculator.getRemainingPercent(pageSetQueue.size()
                + pageSetDownloading.size() + pageSetError.size());
    }
    
    /**
     * Reports progress on each call, then starts at most one pack download and calls itself, so
     * one call fills every free slot. With 5 queued and 0 running, two nested calls start two page
     * sets and the third call finds the slots full.
     */
    private void VerifyQueue() {
        LogU.d(TAG, "Verificando fila de download: " + this.pageSetQueue.size() + " na fila - "
                + this.pageSetDownloading.size() + " atual " + THREAD_POOL_SIZE + " total");

        int progress = editionProgress();
        editionObserver.downloadProgress(progress,0);
        
        if (this.pageSetQueue.size() != 0){
            // canDownload is checked last, only when a slot is free, and it may itself shut the
            // instance down.
            if ((this.pageSetDownloading.size() < THREAD_POOL_SIZE) && (canDownload())) {               
                PageSet pageSet = this.pageSetQueue.pop();
                // Added to pageSetDownloading before the tasks start, so the recursive call
                // already counts the slot as taken; its thumbs are requested with no observer.
                this.pageSetDownloading.add(pageSet);
                DownloadThumbs(pageSet, null);
                DownloadRichPack(pageSet, null);
                VerifyQueue();
            }
        }
    }
    
    /**
     * Builds the adapter each pack task reports to. It passes callbacks on to the uid's caller
     * observers, then on success or failure clears that uid's state.
     */
    private DownloadObserver SetupDownloadObserver(PageSet pageSet) {
        DownloadObserverAdapter observer = new DownloadObserverAdapter(){
            private PageSet pageSet(){
                return (PageSet) customObject;
            }
            
            // Ends with VerifyQueue, so every pack task that finishes or fails lets the next
            // queued page set start.
            private void RemoveReferences() {
                internalRichPackObservers.remove(pageSet().uid());
                richPackObservers.remove(pageSet().uid());
                pageSetError.remove(pageSet());
                RemovePageSets(pageSet().id(), pageSetDownloading);
                RemovePageSets(pageSet().id(), pageSetError);
                VerifyQueue();
            }       
            
            /**
             * A copy, taken under the lock that registering and removing take: progress comes
             * from the download's thread while viewers come and go on the main thread.
             */
            private ArrayList<DownloadObserver>  ListObserves(){                
                synchronized (richPackObservers) {
                    ArrayList<DownloadObserver> list = richPackObservers.get(pageSet().uid());
                    if(list == null){
                        list = new ArrayList<DownloadObserver>();
                    } 
                    return new ArrayList<DownloadObserver>(list);
                }
            }
            
            @Override
            public void downloadProgress(int progress, float speed) {
                for (DownloadObserver download : ListObserves()) {
                    download.downloadProgress(progress, speed);
                }
            }

            @Override
            public void downloadRequested() {
                for (DownloadObserver download : ListObserves()) {
                    download.downloadRequested();
                }
            }

            @Override
            public void downloadStarted() {
                for (DownloadObserver download : ListObserves()) {
                    download.downloadStarted();
                }
            }

            @Override
            public void downloadError(Throwable t) {
                for (DownloadObserver download : ListObserves()) {
                    download.downloadError(t);
                }
                
                // RemoveReferences, called below after the external observers are notified, drops
                // their list for this uid. A retry therefore reports only to observers registered
                // again through DownloadPageSet.
                int fail = 0;
                Integer failObj = richPackFail.get(pageSet().uid());
                if (failObj != null) fail = failObj;

                // Attempts are counted from zero, so failures one to four are re-queued and the
                // fifth goes to pageSetError, five attempts in all. The count is not cleared on
                // that path, so a later request that fails again goes to pageSetError after a
                // single attempt.
                if (fail < 4) {
                    fail = fail + 1;
                    richPackFail.put(pageSet().uid(), fail);
                    // Stack.add at index size() puts the page set on top, so the retry is the next
                    // one popped. RemoveReferences runs VerifyQueue after this line, so the freed
                    // slot goes to the retry.
                    pageSetQueue.add(pageSetQueue.size(), pageSet());
                    RemoveReferences();
                    LogU.e(TAG, "RichPack falhou " + fail
                            + " vezes e esta sendo adicionando na fila novamente: "
                            + pageSet().id());
                } else {
                    LogU.e(TAG, "RichPack falhou mais de 4 vezes: " + pageSet().id());
                    // RemoveReferences clears this page set from pageSetError, so it must run
                    // before the add, or the page set would be removed right after being added.
                    RemoveReferences();
                    pageSetError.add(pageSet());
                }
            }

            @Override
            public void downloadFinished(File file) {
                for (DownloadObserver download : ListObserves()) {
                    download.downloadFinished(file);
                }
                
                // VerifyQueue inside RemoveReferences may start the next page set before the fail
                // counter is cleared.
                RemoveReferences();

                // Limpa o contador de falhas
                richPackFail.remove(pageSet().uid());
                LogU.d(TAG, "RichPack baixado com sucesso: " + pageSet().id());
            }
        };        
        observer.customObject = pageSet;
        return observer;       
    }
    
    /**
     * Thumb counterpart of the pack adapter, keyed by thumb file path; it has no retry and does
     * not call VerifyQueue.
     */
    private DownloadObserver SetupThumbDownloadObserver(PageInfo pageInfo) {
        DownloadObserverAdapter down = new DownloadObserverAdapter(){
            private PageInfo PageInfo(){
                return (PageInfo) customObject;
            }
            
            private void RemoveReferences() {
                internalThumbsObservers.remove(PageInfo().thumbFile().getPath());
                thumbsObservers.remove(PageInfo().thumbFile().getPath());
                downloads.remove(this);
            }       
            
            // Unlike the pack adapter, returns the live list without copying it or taking a lock.
            private ArrayList<DownloadObserver>  ListObserves(){                
                ArrayList<DownloadObserver> list = thumbsObservers.get(PageInfo().thumbFile().getPath());
                if(list == null){
                    list = new ArrayList<DownloadObserver>();
                } 
                return list;
            }
            
            @Override
            public void downloadError(Throwable t) {
                for (DownloadObserver download : ListObserves()) {
                    download.downloadError(t);
                }
                
                RemoveReferences();
            }

            @Override
            public void downloadFinished(File file) {
                for (DownloadObserver download : ListObserves()) {
                    download.downloadFinished(file);
                }
                
                RemoveReferences();
            }
        };               
        down.customObject = pageInfo;
        return down;       
    }
    
    /**
     * Passes VerifyQueue's edition progress on to editionObservers and skips repeated values. 100
     * counts as done and triggers downloadFinished, which notifies and then drops every edition
     * observer.
     */
    private DownloadObserver SetupEditionObserver(Edition edition) {       
        DownloadObserverAdapter down = new DownloadObserverAdapter(){
            
            private ArrayList<DownloadObserver>  ListObserves(){                
                return editionObservers;
            }
            
            // Starts at 0, so a first report of 0 is dropped as a repeat.
            int currentProgress = 0;
            @Override
            public void downloadError(Throwable t) {
                for (DownloadObserver download : ListObserves()) {
                    download.downloadError(t);
                }
            }

            @Override
            public void downloadFinished(File file) {
                for (DownloadObserver download : ListObserves()) {
                    download.downloadFinished(file);
                }
                
                // Observers registered after this still get the immediate report from
                // RegisterEditionObserver, but further reports of 100 are not sent, since
                // currentProgress stays at 100.
                synchronized (editionObservers){
                    editionObservers.clear();
                }
            }
            
            @Override
            public void downloadProgress(int progress, float speed) {
                if(currentProgress != progress){
                    currentProgress = progress;
                    
                    for (DownloadObserver download : ListObserves()) {
                        download.downloadProgress(progress, speed);
                    }
                   
                    if(currentProgress == 100){
                        downloadFinished(null);
                    }
                    
                }
            }
        }; 
        
        return down;
    }
    
    /**
     * Makes sure the uid has an observer list, then starts a task only if none is running for that
     * uid, so repeated calls only add observers. The adapter is stored before execute, so a call
     * that arrives while the task runs finds it.
     */
    private void DownloadRichPack(PageSet pageSet, DownloadObserver observer){
        ArrayList<DownloadObserver> listObserver = richPackObservers.get(pageSet.uid());
        
        if(listObserver == null){        
            listObserver = new ArrayList<DownloadObserver>();
            richPackObservers.put(pageSet.uid(), listObserver);
        } 
        
        if (observer != null && !listObserver.contains(observer)) {
            listObserver.add(observer);
        }
            
        if (internalRichPackObservers.containsKey(pageSet.uid())) {
            LogU.d(TAG, "RichPack já esta sendo baixado: " + pageSet.id());
        } else {                    
            
            DownloadObserver down = SetupDownloadObserver(pageSet);
            DownloadTask task = new DownloadTask(pageSet, down);
            internalRichPackObservers.put(pageSet.uid(), down);
            
            RegisterDownload(down, task);
            
            LogU.d(TAG, "DownloadRichPack|Solicitando download da página: "
                    + pageSet.id());
            task.execute();
        }
    }
        
    /**
     * Runs one pack grab. The grab's progress passes through internalObserver, which drops
     * repeated values and forwards to the pack adapter. The grab's own finished and error calls
     * are not forwarded; onPostExecute sends the final result instead, judged by whether the
     * returned file exists.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, File> {   
        
        public final PageSet pageSet;
        public final DownloadObserver observer;
        public DownloadObserverAdapter internalObserver;
        private Throwable error;
      
        private DownloadTask(PageSet pageSet, DownloadObserver observer) {
            this.pageSet = pageSet;
            this.observer = observer;
            
            CreateInternalObserver();
        }  
        
        /**
         * The null check means the forwarding adapter is built once. Its customObject holds the
         * pack adapter, and each forward checks that for null.
         */
        private void CreateInternalObserver(){
            if(internalObserver == null){
                DownloadObserverAdapter newObserver = new DownloadObserverAdapter(){
                    public DownloadObserverAdapter Reference(){ 
                        return (DownloadObserverAdapter)customObject;
                    }
                    @Override
                    public void downloadStarted() {
                       if(Reference() != null)
                            Reference().downloadStarted();                    
                    }
                    
                    @Override
                    public void downloadRequested() {                   
                        if(Reference() != null)
                            Reference().downloadRequested();
                    }
                    
                    // Starts at 0, so a first progress of 0 is not forwarded.
                    int lastProgress = 0;
                    @Override
                    public void downloadProgress(int progress, float speed) {
                        if(lastProgress != progress){
                            lastProgress = progress;
                            if(Reference() != null)
                                Reference().downloadProgress(progress, speed);   
                        }
                    }
                    
                    @Override
                    public void downloadFinished(File file) {
                    }
                    
                    // Kept for onPostExecute; an exception caught later in doInBackground
                    // overwrites it.
                    @Override
                    public void downloadError(Throwable t) {                    
                        error = t;
                    }
                };
                newObserver.customObject = observer;
                
                internalObserver = newObserver;
            }
        }
        
        @Override
        protected void onPreExecute() {
            // Sends downloadStarted to the pack adapter, which passes it on to the caller
            // observers registered for this uid.
            internalObserver.downloadStarted();          
        }

        @Override
        protected File doInBackground(Void... params) {
            File file = null;           
            try {                
                // Any exception is kept and logged and null is returned, so onPostExecute reports
                // it as an error.
                file = Greenhouse.grabSunflowerOf(pageSet, internalObserver);
            } catch (Exception e) {
                error = e;
                LogU.e(TAG, e.toString());
            }
            return file;
        }

        @Override
        protected void onPostExecute(File result) {
            if (observer != null) {
               
                // A null or missing file counts as a failure even when no error was recorded;
                // downloadError then receives null.
                if (result != null && result.exists()) {
                    ((DownloadObserverAdapter)observer).downloadFinished(result);
                } else {
                    ((DownloadObserverAdapter)observer).downloadError(error);
                }               
            } 
        }
    }
    
    /**
     * Names each thumb thread with a counter that starts at 1.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * With one core thread and a work queue of 150, a second thread starts only once 150 tasks are
     * waiting. Past 150 threads and 150 queued tasks, the executor's default policy throws
     * RejectedExecutionException.
     */
    private final static int CORE_POOL_SIZE = 1;
    private final static int MAXIMUM_POOL_SIZE = 150;
    /**
     * Seconds a thread above the core one stays idle before it ends.
     */
    private final static int KEEP_ALIVE = 10;

    private static final BlockingQueue<Runnable> sWorkQueue =
            new LinkedBlockingQueue<Runnable>(MAXIMUM_POOL_SIZE);    

    private final static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sWorkQueue, sThreadFactory);

    /**
     * Requests the thumb of each orientation the page set has; with neither, nothing is requested.
     */
    public void DownloadThumbs(PageSet pageSet, DownloadObserver observer) {
        if (pageSet.hasPortraitPage()) {
            DownloadPageThumb(pageSet.portraitPage(), observer);
        }

        if (pageSet.hasLandscapePage()) {
            DownloadPageThumb(pageSet.landscapePage(), observer);
        }
    }

    /**
     * The on-disk shortcut needs an observer to report to and a non-empty file. Calls without an
     * observer go on to the offline check and may start a task.
     */
    public void DownloadPageThumb(PageInfo pageInfo, DownloadObserver observer) {        
        File file = pageInfo.thumbFile(); 
        
        if (observer != null && file.exists() && file.length() > 0) {
            observer.downloadFinished(file);
        } else {

            // When offline, no task starts and the observer is not registered.
            if (ConnectivityInfo.isOffline()) {
                if (observer != null) {
                    observer.downloadError(null);
                }
            } else {              
                
                ArrayList<DownloadObserver> listObserver = thumbsObservers.get(file.getPath());         
                
                if(listObserver == null){        
                    listObserver = new ArrayList<DownloadObserver>();
                    thumbsObservers.put(file.getPath(), listObserver);
                } 
                
                if (observer != null && !listObserver.contains(observer)) {
                    listObserver.add(observer);
                }
                    
                // Only one thumb task per thumb file runs at a time. Observers added meanwhile
                // are notified when that task ends.
                if (internalThumbsObservers.containsKey(file.getPath())) {
                    LogU.d(TAG, "Thumb já esta sendo baixado: " + pageInfo.thumbUri());
                } else {            
                    
                    DownloadObserver down = SetupThumbDownloadObserver(pageInfo);
                    DownloadThumbTask task = new DownloadThumbTask(pageInfo, down);
                    internalThumbsObservers.put(file.getPath(), down);
                    
                    RegisterDownload(down, task);
                    
                    LogU.d("DownloadPageThumb", "Solicitando download de thumb: " + pageInfo.pageSetUid());
                    
                    // Thumbs run on sExecutor, while packs use the plain execute.
                    task.executeOnExecutor(sExecutor);
                }
            }
        }        
    }
    
    /**
     * Runs the page's own thumb grabber. The result is judged afterwards by whether the grabber's
     * thumbFile exists, whatever was thrown, since exceptions are only logged.
     */
    private class DownloadThumbTask extends AsyncTask<Void, PageInfo, Void> {         
        private static final String TAG = "SunflowerGrabber.DownloadThumbTask";
        
        private final PageInfo page;
        private final DownloadObserver observer;
        private final GrabPageThumbTask grabber;

        public DownloadThumbTask(PageInfo page, DownloadObserver observer) {
            this.page = page;
            this.observer = observer;
            // Taken at construction, so each task holds its own grabber.
            this.grabber = page.getGrabThumbnailTask();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                grabber.call();
            } catch (Exception e) {
                LogU.d("DownloadThumbTask", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {            
            // Only existence is checked here, not length; a failure reports downloadError(null)
            // with no cause.
            if (grabber.thumbFile() != null && grabber.thumbFile().exists()) {
                observer.downloadFinished(grabber.thumbFile());
            } else {
                observer.downloadError(null);
            }
        }
    }
    
    /**
     * Runs the given action in doInBackground and skips a null action.
     */
    private class DownloadGenericTask extends AsyncTask<Void, Void, Runnable> {

        private final Runnable backgroundAction;

        public DownloadGenericTask(Runnable action) {
            this.backgroundAction = action;
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected void onPostExecute(Runnable result) { 
            if (result != null) {
                result.run();
            }
        }

        @Override
        protected Runnable doInBackground(Void... params) {
            if (backgroundAction != null) {
                backgroundAction.run();
            }
            return null;
        }
    }
    
    /**
     * Keeps the first task stored for an adapter and ignores later registrations of the same
     * adapter.
     */
    private void RegisterDownload(DownloadObserver download, Object object) {
        if (!this.downloads.containsKey(download)) {
            this.downloads.put(download, object);
        }
    }   
        
    /**
     * Computes free external storage in whole megabytes. 25,600 available blocks of 4096 bytes
     * give 104,857,600 bytes, exactly 100 MB, so downloads go on; 25,599 blocks give 99.996,
     * truncated to 99, so shutdown runs.
     */
    private boolean canDownload() {
        boolean result = false;

        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize();
        long sizeMB = (long) (sdAvailSize / 1048576);

        // Menos de 100 MB livres encerra os downloads
        if (sizeMB < (long) 100) {
            // shutdown sets terminated for good, so the check below fails now and every later
            // canDownload returns false too.
            shutdown();
        }

        result = (!terminated && !ConnectivityInfo.isOffline());
        
        return result;
    }
}
