/*
 * A thread pool that lets a CancellableTask supply its own RunnableFuture, so the Future a
 * submitter gets back is whatever newTask builds. Other Callables get the pool's default wrapper.
 * shutdownNow only adds a debug log before delegating.
 */
package br.com.galvidor.commons.concurrent;

import br.com.galvidor.commons.log.LogU;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.RunnableFuture;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.util.List;

public class CancellingExecutor extends ThreadPoolExecutor {

    private static final String LOG_TAG = "CancellingExecutor";

    public CancellingExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected RunnableFuture newTaskFor(Callable c) {
        // Only this check routes a task to newTask, so a cancellable task must implement
        // CancellableTask to get its own Future.
        return c instanceof CancellableTask ? ((CancellableTask) c).newTask() : super.newTaskFor(c);
    }
    
    @Override
    public List<Runnable> shutdownNow() {
        LogU.d(LOG_TAG, "Shuting down now!");
        return super.shutdownNow();
    }
}
