/*
 * A Callable that can be cancelled and that builds the RunnableFuture an executor such as
 * CancellingExecutor runs for it.
 */
package br.com.galvidor.commons.concurrent;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;
import edu.emory.mathcs.backport.java.util.concurrent.RunnableFuture;

public interface CancellableTask extends Callable {

    void cancel();
    
    RunnableFuture newTask();
}
