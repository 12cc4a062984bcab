/*
 * Runs onTask on AsyncTask's shared thread pool, then hands the result to onSuccess on the main
 * thread, or a thrown exception to onFailure. Both handlers do nothing by default. Every execute
 * call starts a new task.
 */
package com.renvibex.sdk.api;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.View;

public abstract class TaskExecutor<T> {

    public abstract T onTask() throws Exception;

    public void execute() {
        new Task().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onSuccess(T response) {
    }

    public void onFailure(Exception reason) {
    }

    @SuppressLint("StaticFieldLeak")
    class Task extends AsyncTask<Void, View, Object> {

        @Override
        protected Object doInBackground(Void... voids) {
            try {
                return onTask();
            } catch (Exception ex) {
                return ex;
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(Object r) {
            if (r instanceof Exception) {
                onFailure((Exception) r);
            } else {
                onSuccess((T) r);
            }
        }
    }
}
