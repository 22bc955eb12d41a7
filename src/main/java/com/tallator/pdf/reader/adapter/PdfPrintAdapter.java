/*
 * Sends an existing PDF file to the Android print framework without re-rendering it. onLayout
 * reports a document with an unknown page count, and onWrite streams the file's bytes unchanged
 * into the destination. The framework calls onLayout before onWrite, so the path given to the
 * constructor must stay readable until writing ends.
 */
package com.tallator.pdf.reader.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PdfPrintAdapter extends PrintDocumentAdapter {
    String pathName = "";
    Context context = null;

    public PdfPrintAdapter(Context ctx, String path) {

        this.context = ctx;
        pathName = path;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
        // A cancelled layout is reported as cancelled, and no document info is built.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(" file name");

        builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();
        PrintDocumentInfo info =  builder.build();

        // The second argument is true only when the attributes changed, which tells the framework
        // the layout changed and content must be written again.
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));


    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // copy the PDF file as is into the print destination

        InputStream input = null;
        OutputStream output = null;

        try {
            // The requested page ranges are ignored; the whole file is copied, and ALL_PAGES is
            // reported when it is done.
            input = new FileInputStream(new File(pathName));
            output = new FileOutputStream(destination.getFileDescriptor());

            // Data is copied in 16 KB chunks until end of file or cancellation.
            byte[] buf = new byte[16384];
            int bytesRead;

            // read returns -1 at end of file. Cancellation is checked after each read, so a chunk
            // read just before a cancel is not written.
            while ((bytesRead = input.read(buf)) >= 0 && !cancellationSignal.isCanceled()) {
                output.write(buf, 0, bytesRead);

            }
            if (cancellationSignal.isCanceled())
                callback.onWriteCancelled();
            else
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception e) {


            e.printStackTrace();

            // The failure is reported to the framework with the exception's message.
            callback.onWriteFailed(e.getMessage());
           Log.e("ffff",e.getMessage());

        } finally {
            // Both streams are closed whether the copy finished, was cancelled or failed.
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ffff",e.getMessage());

            }
        }


    }
}
