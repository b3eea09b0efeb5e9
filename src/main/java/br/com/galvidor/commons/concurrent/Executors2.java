/*
 * Factory for a CancellingExecutor with a fixed number of threads.
 */
package br.com.galvidor.commons.concurrent;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

public final class Executors2 {

    private Executors2() {
        
    }
    
    public static ExecutorService newCancellingExecutor(int nThreads) {
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past nThreads and extra tasks wait in the queue.
        return new CancellingExecutor(nThreads, nThreads,
                                      0L, TimeUnit.MILLISECONDS,
                                      new LinkedBlockingQueue());
    }
}
