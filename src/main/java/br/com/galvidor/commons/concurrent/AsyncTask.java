package br.com.galvidor.commons.concurrent;

/**
 * The platform's AsyncTask under the project's name: results and progress are posted on the main thread,
 * and executeOnExecutor runs the work on the executor that the caller gives.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
