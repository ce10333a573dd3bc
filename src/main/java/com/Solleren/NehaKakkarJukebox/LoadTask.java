package com.Solleren.NehaKakkarJukebox;

import android.os.AsyncTask;

/**
 * The common base of the track info tasks: loads one value off the main thread and tells its
 * listener on the main thread. A cancelled task tells nobody.
 */
public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /** Told on the main thread how a load ended. */
    public interface Listener<Result> {
        void onLoaded(Result result);

        void onFailed();
    }

    private final Listener<Result> listener;

    protected LoadTask(Listener<Result> listener) {
        this.listener = listener;
    }

    /** Loads the value for one parameter; null or an exception counts as a failure. */
    protected abstract Result load(Params param) throws Exception;

    @Override
    protected final Result doInBackground(Params... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        try {
            return load(params[0]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        if (listener == null) {
            return;
        }
        if (result != null) {
            listener.onLoaded(result);
        } else {
            listener.onFailed();
        }
    }
}
