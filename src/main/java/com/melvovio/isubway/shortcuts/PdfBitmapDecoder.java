/*
 * Renders one page of a local PDF file into a single full bitmap for the subsampling image view's
 * decoder interface. The page comes from a static number set through setCurrentPage and shared by
 * all instances, so it must be set before decode runs. Each call opens the file, renders, and
 * closes everything again, keeping no state between calls.
 */
package com.melvovio.isubway.shortcuts;

import logging.AppLog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.davemorrissey.labs.subscaleview.decoder.ImageDecoder;

import java.io.File;

public class PdfBitmapDecoder implements ImageDecoder {
    private static final String TAG = "PdfBitmapDecoder";
    /**
     * Read on each decode; a number at or past the page count falls back to page 0.
     */
    private static int currentPageNumber ;

    public static void setCurrentPage(int pageNumber) {
        currentPageNumber = pageNumber;
    }


    @NonNull
    @Override
    public Bitmap decode(Context context, Uri uri) throws Exception {
        AppLog.info(TAG, "Decoding PDF bitmap for page " + currentPageNumber + ": " + uri);
        // The URI's path is read as a local file path.
        File pdfFile = new File(uri.getPath());
        if (!pdfFile.exists()) {
            throw new Exception("PDF file not found: " + pdfFile.getAbsolutePath());
        }

        ParcelFileDescriptor fileDescriptor = null;
        PdfRenderer pdfRenderer = null;
        PdfRenderer.Page pdfPage = null;

        try {
            fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);

            if (pdfRenderer.getPageCount() == 0) {
                throw new Exception("PDF has no pages");
            }

            int pageToRender = currentPageNumber;
            if (pageToRender >= pdfRenderer.getPageCount()) {
                pageToRender = 0;
            }

            pdfPage = pdfRenderer.openPage(pageToRender);

            // The scale fits the page's longer side to 2048 px but is kept between 1 and 3: a 512
            // x 256 page gives min(4, 8) = 4, capped to 3, so 1536 x 768; a 4096 x 2048 page gives
            // 0.5, raised to 1, so 4096 x 2048.
            int maxDimension = 2048;
            int width = pdfPage.getWidth();
            int height = pdfPage.getHeight();
            float scaleX = (float) maxDimension / width;
            float scaleY = (float) maxDimension / height;
            float scaleFactor = Math.max(Math.min(scaleX, scaleY), 1.0f);
            scaleFactor = Math.min(scaleFactor, 3.0f);

            int bitmapWidth = (int) (width * scaleFactor);
            int bitmapHeight = (int) (height * scaleFactor);

            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            // With no clip and no transform, the renderer scales the whole page to fill the
            // bitmap.
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            AppLog.info(TAG, "Successfully decoded PDF page " + pageToRender);
            return bitmap;

        } finally {
            // Closes page, renderer and descriptor in reverse order of opening; close failures are
            // ignored so they never replace the returned bitmap or an exception already thrown.
            if (pdfPage != null) {
                try {
                    pdfPage.close();
                } catch (Exception e) {
                    // ignored
                }
            }
            if (pdfRenderer != null) {
                try {
                    pdfRenderer.close();
                } catch (Exception e) {
                    // ignored
                }
            }
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

}
