/*
 * Shows a station's PDF page by page. The file lives in the app cache directory under the URL's
 * last path segment; onCreateView opens it if present, otherwise it starts PdfDownloadTask. The
 * task streams the bytes on a thread pool and reports percentage progress. On success it records
 * the URL in a five-slot preference list and has openPdf hand the file to a PdfRenderer. showPage
 * renders one page into a bitmap, and updateNavigation sets the previous and next buttons from the
 * current index. The descriptor, renderer and open page are shared fields and are closed in
 * onDetach.
 */
package app.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import n.a.a.analytics.Analytics;
import app.support.Logger;
import uk.co.teldera.isubway.ui.TouchImageView;
import uk.co.teldera.tokyometro.R;

/**
 * Displays a PDF in the Station view. The PDF is cached so it can be shown offline.
 */

public class StationPdfFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Read-only descriptor of the cached file. The renderer reads from it, so it stays open until
     * onDetach.
     */
    public ParcelFileDescriptor pdfDescriptor;
    public PdfRenderer pdfRenderer;
    /**
     * Holds the single open page. showPage closes it before opening another, and onClick reads its
     * index to step between pages.
     */
    public PdfRenderer.Page currentPage;
    public TouchImageView pageImage;
    public Button previousButton;
    public Button nextButton;
    public ProgressBar progressBar;
    public Button retryButton;
    public TextView errorMessage;
    /**
     * Taken from the "pdfUrl" argument. Its last path segment names the cache file.
     */
    public String pdfUrl;
    /**
     * Taken from the "station-id" argument and passed on when the accessibility screen is shown.
     */
    public int stationId;

    public StationPdfFragment() {
    }

    /**
     * Records pdfUrl as the newest of up to five remembered downloads, kept in the "pdfCache"
     * preferences from cacheFile1 (newest) to cacheFile5 (oldest). A URL already in any slot stays
     * where it is. Without an activity nothing is written.
     */
    public static void addToCache(StationPdfFragment pdfFragment, String pdfUrl) {
        Logger.debug("StationPdfFragment", "add cache entry for: " + pdfUrl);

        boolean alreadyCached = false;

        if (pdfFragment.getActivity() != null) {
            SharedPreferences sharedPreferences = pdfFragment.getActivity().getSharedPreferences("pdfCache", Context.MODE_PRIVATE);
            if (sharedPreferences.getString("cacheFile1", "").equals(pdfUrl) ||
                    sharedPreferences.getString("cacheFile2", "").equals(pdfUrl) ||
                    sharedPreferences.getString("cacheFile3", "").equals(pdfUrl) ||
                    sharedPreferences.getString("cacheFile4", "").equals(pdfUrl) ||
                    sharedPreferences.getString("cacheFile5", "").equals(pdfUrl)) {
                alreadyCached = true;
            }
        }

        // Example: with slots [a, b, c, d, e], adding f deletes e's cached file and shifts the
        // list to [-, a, b, c, d]. It then writes f into slot 1, giving [f, a, b, c, d]. Empty
        // slots shift along as empty strings.
        if (!alreadyCached && pdfFragment.getActivity() != null) {
            SharedPreferences sharedPreferences = pdfFragment.getActivity().getSharedPreferences("pdfCache", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            String cacheFile5 = sharedPreferences.getString("cacheFile5", "");
            // Only a filled slot 5 evicts anything. Its file is found by the URL's last path
            // segment, the same name the download used.
            if (cacheFile5 != null && !cacheFile5.equals("")) {
                pdfFragment.removeFromCache(pdfFragment.fileNameFromUrl(cacheFile5));
            }

            /* Store a list of all the pdf cache URLs */
            editor.putString("cacheFile5", sharedPreferences.getString("cacheFile4", ""));
            editor.putString("cacheFile4", sharedPreferences.getString("cacheFile3", ""));
            editor.putString("cacheFile3", sharedPreferences.getString("cacheFile2", ""));
            editor.putString("cacheFile2", sharedPreferences.getString("cacheFile1", ""));
            editor.apply();

            // Slot 1 is written only after the shift has been applied, so the previous slot-1 URL
            // already sits in slot 2.
            editor = sharedPreferences.edit();
            editor.putString("cacheFile1", pdfUrl);
            editor.apply();
        } else {
            Logger.debug("StationPdfFragment", "already cached, won't add again");
        }
    }

    @Override
    public boolean allowsIndexing() {
        // Calling this also navigates: the accessibility screen for this station opens before true
        // is returned.
        showMapFragment();
        return true;
    }

    @Override
    public void showMapFragment() {
        // The station id travels in a Bundle under "station-id" to the "AccessibilityFragment"
        // screen. The base class's own handling runs afterwards.
        Bundle bundle = new Bundle();
        bundle.putInt("station-id", stationId);
        getHomeActivity().showFragment("AccessibilityFragment", bundle, null);
        super.showMapFragment();
    }

    /* Asynchronously downloads and caches the Pdf file. */
    public final void startDownload() {
        Logger.debug("StationPdfFragment", "Begin download task");
        // The progress bar is also shown in the task's onPreExecute. Using the thread pool
        // executor lets this download run alongside other AsyncTasks instead of queueing on the
        // default serial executor.
        progressBar.setVisibility(View.VISIBLE);

        PdfDownloadTask downloadTask = new PdfDownloadTask(getContext());
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pdfUrl);
    }

    public final void showError() {
        // This only reveals the message and the retry button. updateNavigation hides both again
        // whenever a page is shown.
        errorMessage.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    public final void openPdf(String pdfName) {
        Logger.debug("StationPdfFragment", "Open PDF: " + pdfName);
        try {
            openRenderer(getHomeActivity(), pdfName);
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }

        // Page 0 is requested whether or not opening succeeded. showPage catches any exception and
        // shows the error.
        showPage(0);
    }

    /**
     * Only the last path segment of pdfName is used to find the file in the home activity's cache
     * directory, so it must match the name the download wrote. If the file is missing, the error
     * is shown and pdfRenderer is not replaced. Other failures, such as the renderer rejecting the
     * file, propagate to openPdf.
     */
    public final void openRenderer(Context context, String pdfName) throws Exception {
        /* Open the file in the PdfRenderer so we can navigate it. */
        File file = new File(context.getCacheDir(), pdfName);
        Uri uri = Uri.fromFile(file);
        file = new File(getHomeActivity().getCacheDir(), uri.getLastPathSegment());

        pdfDescriptor = null;
        try {
            pdfDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            showError();
        }

        if (pdfDescriptor != null) {
            pdfRenderer = new PdfRenderer(pdfDescriptor);
        }
    }

    /* Get the file name of the PDF using the URL */
    public final String fileNameFromUrl(String pdfUrl) {
        // Example: a URL ending in /maps/station12.pdf yields station12.pdf.
        Uri uri = Uri.parse(pdfUrl);
        return uri.getLastPathSegment();
    }

    public final void removeFromCache(String pdfName) {
        Logger.debug("StationPdfFragment", "remove File from cache: " + pdfName);
        File file = new File(getHomeActivity().getCacheDir(), pdfName);
        // A file that does not exist is skipped, and a failed delete is not reported.
        if (file.exists()) {
            file.delete();
        }
    }

    public final void showPage(int index) {
        Logger.debug("StationPdfFragment", "Show PDF page " + index);
        try {
            // An index at or past the page count is ignored and the current page stays shown.
            // Negative indices are not checked here; updateNavigation disables previous on index
            // 0.
            if (pdfRenderer.getPageCount() <= index) {
                return;
            }

            // PdfRenderer allows only one open page at a time, so the previous page must be closed
            // before openPage is called.
            if (currentPage != null) {
                currentPage.close();
            }

            // Use `openPage` to open a specific page in PDF.
            currentPage = pdfRenderer.openPage(index);

            // Important: the destination bitmap must be ARGB (not RGB).
            Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
            /*
             *  Here, we render the page onto the Bitmap.
             *
             *  To render a portion of the page, use the second and third parameter. Pass nulls
             *  to get the default result.
             *
             *  Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
             */
            currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // We are ready to show the Bitmap to user.
            pageImage.setImageBitmap(bitmap);
            // Each newly shown page is fitted centred, reset to zoom 1 and allowed up to 10x zoom.
            pageImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageImage.setZoom(1);
            pageImage.setMaxZoom(10);

            // Showing a page also hides any earlier error message and retry button.
            updateNavigation();
        } catch (Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * With no renderer, no open page or only one page, both buttons are hidden. With several pages
     * both are shown; previous is enabled unless the index is 0, and next unless the page is the
     * last. Example: with 3 pages at index 2, previous is enabled and next is disabled, since 3 <
     * 3 is false.
     */
    public final void updateNavigation() {
        if (currentPage == null || pdfRenderer == null) {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        } else {
            int pageCount = 0;
            try {
                pageCount = pdfRenderer.getPageCount();
            } catch (Exception e) {
                // A failing count leaves pageCount at 0, which hides both buttons.
                e.printStackTrace();
            }

            if (pageCount > 1) {
                int index = currentPage.getIndex();
                int pageCount1 = pdfRenderer.getPageCount();

                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                previousButton.setEnabled(index != 0);
                nextButton.setEnabled(index + 1 < pageCount1);
            }  else {
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
            }
        }

        // Runs in every branch, so each call clears the error UI, including the call in
        // onCreateView before any loading starts.
        errorMessage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Previous and next use the open page's index. Those buttons stay hidden until showPage
        // has opened a page.
        switch (v.getId()) {
            case R.id.previous:
                showPage(currentPage.getIndex() - 1);
                break;
            case R.id.next:
                showPage(currentPage.getIndex() + 1);
                break;
            case R.id.pdf_retry:
                // Retry hides itself and downloads again. The error message stays until a page is
                // shown.
                retryButton.setVisibility(View.GONE);
                startDownload();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The menu is disabled and the toolbar refreshed before the arguments are read.
        getHomeActivity().setMenuEnabled(false);
        getHomeActivity().updateToolbar();
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, pdfUrl stays null and stationId stays 0.
            pdfUrl = args.getString("pdfUrl");
            stationId = args.getInt("station-id");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, so this screen shows none.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * onCreateView is an overridden method to set and return the view where the fragment will be loaded and displayed
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf, container, false);

        // ensure the content is set under the header in the layout
        view.setPadding(view.getPaddingStart(), getHomeActivity().headerView.getHeight(),
                view.getPaddingEnd(), view.getPaddingBottom());

        // This makes onCreateOptionsMenu run, which clears the menu.
        setHasOptionsMenu(true);

        pageImage = (TouchImageView) view.findViewById(R.id.image);

        previousButton = (Button) view.findViewById(R.id.previous);
        nextButton = (Button) view.findViewById(R.id.next);
        retryButton = (Button) view.findViewById(R.id.pdf_retry);
        errorMessage = (TextView) view.findViewById(R.id.pdf_error_message);

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.pdf_progress_bar);

        // No page exists yet, so this hides the navigation buttons and the error UI.
        updateNavigation();

        String pdfUrl = this.pdfUrl;
        File file = new File(getHomeActivity().getCacheDir(), fileNameFromUrl(pdfUrl));

        // The only cache test is whether the file exists; the preference list kept by addToCache
        // is not consulted here.
        if (file.exists()) {
            Logger.debug("StationPdfFragment", "Pdf already cached, download unnecessary");
            openPdf(fileNameFromUrl(this.pdfUrl));
        } else {
            startDownload();
        }

        return view;
    }

    @Override
    public void onDetach() {
        // Closing follows dependency order: the page before the renderer that opened it, and the
        // renderer before the descriptor it reads. An IOException while closing is logged and
        // skipped.
        try {
            if (currentPage != null) {
                currentPage.close();
            }

            if (pdfRenderer != null) {
                pdfRenderer.close();
            }

            if (pdfDescriptor != null) {
                pdfDescriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logScreenView(this, "Station - 3D Map Screen");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /* Class used to asynchronously download the Pdf without blocking the UI Thread */
    public class PdfDownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Context whose cache directory receives the downloaded file.
         */
        public final Context context;

        public PdfDownloadTask(final Context context) {
            this.context = context;
        }

        @Override
        public String doInBackground(String... sUrl) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // Only the first URL is used. The method returns null on success or cancellation
                // and a text description on any failure; onPostExecute turns that description into
                // the error state.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any status other than 200 stops here, before a file is created, so an error
                    // response is never saved.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // The file name is the URL's last path segment, the same name onCreateView and
                // openRenderer look up.
                File file = new File(context.getCacheDir(), fileNameFromUrl(sUrl[0]));
                output = new FileOutputStream(file);

                byte data[] = new byte[4096];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        // Returning on cancel makes AsyncTask call onCancelled instead of
                        // onPostExecute, so no cache entry is made.
                        input.close();
                        return null;
                    }

                    total += count;

                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                    {
                        // total is a long, so total * 100 does not overflow on large files.
                        // Example: 2048 of 8192 bytes gives 25. When the length is -1, no progress
                        // is published.
                        publishProgress((int) (total * 100 / fileLength));
                    }

                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a write failure, becomes the returned message.
                // onPostExecute then deletes the partly written file.
                return e.toString();
            } finally {
                // The streams are closed whether the loop finished, returned early or failed.
                // Close errors are ignored, and the connection is released afterwards.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }

                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            Logger.debug("StationPdfFragment", "Pdf download preExecute");
            // Runs on the UI thread before the background work starts.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            Logger.debug("StationPdfFragment", "Pdf download progress " + values[0]);

            // if we get here, length is known, now set indeterminate to false and set max value
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(values[0]);
        }

        @Override
        public void onPostExecute(String result) {
            Logger.debug("StationPdfFragment", "Pdf download postExecute");

            Activity activity = getActivity();
            // Once the fragment has left its activity, no view is touched and no cache entry is
            // made.
            if (activity == null) {
                return;
            }

            progressBar.setVisibility(View.GONE);
            if (result != null) {
                // A non-null result means the download failed.
                showError();

                /* Remove the file so it will be downloaded again */
                removeFromCache(fileNameFromUrl(pdfUrl));
            } else {
                try {
                    // The URL is listed only after a complete download, and then the file is
                    // opened. Exceptions here are logged and otherwise ignored.
                    StationPdfFragment.addToCache(StationPdfFragment.this, pdfUrl);
                    openPdf(fileNameFromUrl(pdfUrl));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
