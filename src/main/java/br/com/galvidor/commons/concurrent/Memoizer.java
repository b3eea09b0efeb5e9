/*
 * Computes one value per argument and caches it, so that threads asking for the same argument
 * share a single computation. Each argument maps to a Computable, registered through
 * compute(Computable, A), and to a Future in the cache. The first caller to install a FutureTask
 * runs it on its own thread, while the other callers block on that Future. Cancelled or failed
 * results are evicted, so a later call computes again.
 */
package br.com.galvidor.commons.concurrent;

import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Validate;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class Memoizer <A, V> implements Computable<A, V> {

    private static final String LOG_TAG = "Memoizer";
    
    private final ConcurrentMap<A, Future<V>> cache = new ConcurrentHashMap<A, Future<V>>();
    private final ConcurrentMap<A, Computable<A, V>> computables = new ConcurrentHashMap<A, Computable<A, V>>();

    public void clear() {
        cache.clear();
        computables.clear();
    }
    
    /**
     * If arg already has a cached result, that result is returned and this computable is never run
     * for it.
     */
    public V compute(Computable<A, V> computable, final A arg) throws InterruptedException {
        computables.put(arg, computable);
        return compute(arg);
    }

    @Override
    public V compute(final A arg) throws InterruptedException {
        Validate.notNull(arg, "arg cannot be null");

        LogU.i(LOG_TAG, arg, "Requested");
        while (true) {
            Future<V> f = cache.get(arg);
            if (f == null) {
                Callable<V> eval = new Callable<V>() {
                    @Override
                    public V call() throws InterruptedException {
                        // The computable is looked up only when the task runs, so an unregistered
                        // argument throws NullPointerException, which reaches the caller as an
                        // ExecutionException.
                        return computables.get(arg).compute(arg);
                    }
                };
                FutureTask<V> ft = new FutureTask<V>(eval);
                // putIfAbsent settles the race: only the thread whose task was stored runs it, and
                // every other thread gets the winner's Future.
                f = cache.putIfAbsent(arg, ft);                
                if (f == null) {
                    f = ft; 
                    LogU.i(LOG_TAG, "Computing", arg);
                    ft.run();
                    LogU.i(LOG_TAG, "Computed", arg);
                }
            }
            try {
                return f.get();
            } catch (CancellationException ce)  {
                LogU.i(LOG_TAG, "Removed task", arg);
                LogU.d(LOG_TAG, "Task cancelled:", ce.getMessage());
                // The two-argument remove evicts only this exact Future, so an entry that another
                // thread just installed survives; the loop then retries.
                cache.remove(arg, f);
            } catch (ExecutionException e) {
                LogU.i(LOG_TAG, "Removed task", arg);
                LogU.i(LOG_TAG, e, "Task error for", arg);
                cache.remove(arg, f);
                throw new ApplicationException(e);
            }
        }
    }

}
