/*
 * Wraps AsyncTask with final lifecycle callbacks that keep inProgress and executed flags.
 * Subclasses get three hooks: preTaskUI and postTaskUI run on the UI thread around asyncTask,
 * which runs in the background.
 */
package com.caldato.baseapp.http;

import android.os.AsyncTask;

public abstract class MyAsyncTask<ResponseT> extends AsyncTask<Void, Void, ResponseT> {

    private boolean inProgress;
    private boolean executed;

    @Override
    protected final void onPreExecute() {
        executed = false;
        inProgress = true;
        preTaskUI();
    }

    @Override
    protected final ResponseT doInBackground(Void... voids) {
        return asyncTask();
    }

    @Override
    protected final void onPostExecute(ResponseT value) {
        executed = true;
        inProgress = false;
        postTaskUI(value);
    }

    @Override
    protected final void onCancelled() {
        // On cancellation AsyncTask calls this instead of onPostExecute, so postTaskUI is skipped
        // and both flags end false.
        super.onCancelled();
        executed = false;
        inProgress = false;
    }
    /*
    Abstract zone

     */

    protected abstract void preTaskUI();

    protected abstract ResponseT asyncTask();

    protected abstract void postTaskUI(ResponseT value);

    /*
    Getter/Setter zone

     */
    public final boolean isInProgress() {
        return inProgress;
    }

    public final boolean isExecuted() {
        return executed;
    }
}
