/*
 * On click, runs a throwaway AsyncTask that only logs each stage (pre-execute, background,
 * post-execute), so the order of AsyncTask callbacks shows in the log.
 */
package app.ui.screens;

import android.os.AsyncTask;
import android.view.View;

import app.support.Logger;

public class AsyncTestClickListener implements View.OnClickListener {
    public AsyncTestClickListener(final AboutFragment fragment) {}

    @Override
    public void onClick(View view) {
        Logger.debug("AboutFragment", "User clicked to test Async");
        // A new task is built on each click because an AsyncTask instance can be executed only
        // once. doInBackground does no work and returns null, which onPostExecute receives and
        // ignores.
        new AsyncTask() {

            @Override
            public void onPreExecute() {
                Logger.debug("AboutFragment", "async onPreExecute");
                super.onPreExecute();
            }

            @Override
            public Object doInBackground(Object[] params) {
                Logger.debug("AboutFragment", "async doInBackground");
                return null;
            }

            @Override
            public void onPostExecute(Object result) {
                Logger.debug("AboutFragment", "async onPostExecute");
            }
        }.execute(new Void[0]);
    }
}
