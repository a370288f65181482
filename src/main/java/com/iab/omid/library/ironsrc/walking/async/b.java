/*
 * An abstract AsyncTask base whose subclasses supply the background work, sharing a data source
 * that can hand out and accept a JSONObject. Callers set an optional listener, then start the task
 * on their own ThreadPoolExecutor, and the listener receives the finished task.
 */
package com.iab.omid.library.ironsrc.walking.async;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class b extends AsyncTask<Object, Void, String> {
    protected final b_2 b;

    private a a;

    public interface b_2 {
        void a(JSONObject json);

        JSONObject a();
    }

    public interface a {
        void a(b task);
    }

    public b(b_2 dataSource) {
        this.b = dataSource;
    }

    public void a(a listener) {
        this.a = listener;
    }

    @Override
    public void onPostExecute(String result) {
        // The listener is read once into a local, so the null check and the call use the same
        // reference.
        a listener = this.a;
        if (listener != null) {
            listener.a(this);
        }
    }

    public void a(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }
}
