/*
 * Runs PDFOpenActivity end to end on AppCase's Robolectric setup. Each test writes a PDF with
 * pdf() and opens it through Util.viewPDF, then checks the drawn pixels, the Paper entries, the
 * menu actions, the password dialog, printing or the back-press dialog. Drawing happens off the
 * main thread, so firstPage keeps the main looper running until the first row holds a bitmap.
 * resetStatics sets the ad spacing to 4 before each test, which fixes the expected positions.
 */
package com.tallator.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tallator.RateUS_Dialog;
import com.tallator.pdf.reader.util.Key;
import com.tallator.pdf.reader.util.Util;

import io.paperdb.Paper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class PDFOpenActivityTest extends AppCase {

    /** Opens the file as the lists do, through Util.viewPDF from the main screen. */
    private static PDFOpenActivity open(File file) {
        // The main activity is only created, which is enough to start an intent. The intent that
        // viewPDF started is then run through setup, so the reader is resumed and its list laid
        // out.
        StartActivity main = Robolectric.buildActivity(StartActivity.class).create().get();
        Util.viewPDF(main, file.getPath());
        return Robolectric.buildActivity(PDFOpenActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static Bitmap firstPage(PDFOpenActivity reader) {
        Bitmap[] page = new Bitmap[1];
        // Lambdas cannot assign locals, so the condition saves the bitmap into the one-element
        // array as a side effect.
        waitFor(() -> ((ImageView) reader.listPages.getChildAt(0)).getDrawable() instanceof BitmapDrawable
                && (page[0] = ((BitmapDrawable) ((ImageView) reader.listPages.getChildAt(0)).getDrawable()).getBitmap()) != null);
        return page[0];
    }

    private static void menu(PDFOpenActivity reader, int id) {
        // Calls the handler with the item from the toolbar's inflated menu, as a tap would.
        reader.onOptionsItemSelected(((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().findItem(id));
    }

    @Test
    public void readerDrawsPagesAtListWidthAndPutsThePathFirstInHistory() throws Exception {
        File file = pdf(storage("book.pdf"), 2, null);
        // The file is placed second so the check below shows it moved to the front without being
        // duplicated.
        Paper.book().write(Key.KEY_LIST_HISTORY, new ArrayList<>(Arrays.asList("/other.pdf", file.getPath())));
        PDFOpenActivity reader = open(file);
        assertEquals("book.pdf", ((Toolbar) reader.findViewById(R.id.toolbar)).getTitle());
        // 2 rows and no ad, because with 4 pages per block the first slot would be at position 4.
        assertEquals(2, reader.listPages.getAdapter().getItemCount());
        Bitmap page = firstPage(reader);
        assertEquals(reader.listPages.getWidth(), page.getWidth());
        // A6's height is about 1.414 times its width; the delta allows 2 pixels of rounding.
        assertEquals(page.getWidth() * 1.414, page.getHeight(), 2);
        // pdf() fills the quarter at the PDF origin, which is the bottom-left corner, so the
        // bitmap is dark near its lower left and white near its upper right.
        assertTrue((page.getPixel(2, page.getHeight() - 3) & 0xFFFFFF) < 0x303030);
        assertEquals(0xFFFFFFFF, page.getPixel(page.getWidth() - 3, 2));
        assertEquals(Arrays.asList(file.getPath(), "/other.pdf"), Paper.book().read(Key.KEY_LIST_HISTORY));
    }

    @Test
    public void pageReachedIsBookmarkedWithProgressAndReopened() throws Exception {
        File file = pdf(storage("long book.pdf"), 10, null);
        PDFOpenActivity reader = open(file);
        // With 4 pages per block, positions 0 to 3 hold pages 0 to 3, position 4 is an ad, and
        // position 8 is page 7. That gives bookmark 7 and (7 + 1) * 100 / 10 = 80 percent.
        reader.layoutManager.scrollToPositionWithOffset(8, 0);
        waitFor(() -> reader.layoutManager.findFirstVisibleItemPosition() == 8);
        assertEquals(7, (int) Paper.book().read(Util.normalizeString("long book.pdf")));
        assertEquals(80, (int) Paper.book().read(Util.getKeyReadingProgress("long book.pdf")));
        assertEquals(80, (int) ((MainApplication) reader.getApplication()).mapReadingProgress.get(file.getPath()));

        // A second reader of the same file reads bookmark 7 and scrolls back to position 8.
        PDFOpenActivity again = open(file);
        assertEquals(8, again.layoutManager.findFirstVisibleItemPosition());
    }

    @Test
    public void adSlotFollowsEachBlockOfPagesExceptForPro() throws Exception {
        // With 2 pages per block, positions 2 and 5 are ads, so 5 pages take 7 rows.
        BaseActivity.numAdBetweenPage = 2;
        File file = pdf(storage("book.pdf"), 5, null);
        PDFOpenActivity reader = open(file);
        RecyclerView.Adapter adapter = reader.listPages.getAdapter();
        assertEquals(7, adapter.getItemCount());
        assertEquals(0, Util.getPageCountWithAd(reader, 0));
        RecyclerView.ViewHolder ad = adapter.createViewHolder(reader.listPages, adapter.getItemViewType(5));
        // The ad frame's first child is expected to be a TextView reading "Ad".
        assertEquals("Ad", ((TextView) ((FrameLayout) ad.itemView).getChildAt(0)).getText());
        RecyclerView.ViewHolder page = adapter.createViewHolder(reader.listPages, adapter.getItemViewType(6));
        adapter.bindViewHolder(page, 6);
        // drawPage tags the view with its page index, which shows position 6 maps to page 4.
        assertEquals(4, page.itemView.getTag());
        assertTrue(adapter.getItemViewType(2) == adapter.getItemViewType(5) && adapter.getItemViewType(3) != adapter.getItemViewType(2));

        // After the purchase a newly opened reader has no slots: 5 rows for 5 pages.
        reader.purchaseProDone();
        assertEquals(5, open(file).listPages.getAdapter().getItemCount());
    }

    @Test
    public void favoriteMenuTogglesTheFileOnTheFavoriteTab() throws Exception {
        File file = pdf(storage("book.pdf"), 1, null);
        PDFOpenActivity reader = open(file);
        menu(reader, R.id.favorite);
        assertTrue(Util.isFavorite(file.getPath()));
        // Running the looper lets the menu rebuilt by invalidateOptionsMenu show the new title.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(reader.getString(R.string.reader_remove_favorite),
                ((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().findItem(R.id.favorite).getTitle());

        StartActivity main = startMain();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_favorite);
        RecyclerView list = main.getCurrentFragment().getView().findViewById(R.id.list_pdf);
        waitFor(() -> list.getChildCount() == 1);

        // A second press removes the file from the favorites again.
        menu(reader, R.id.favorite);
        assertFalse(Util.isFavorite(file.getPath()));
    }

    @Test
    public void outlineMenuListsTheChapters() throws Exception {
        PDFOpenActivity reader = open(pdf(storage("book.pdf"), 3, null));
        menu(reader, R.id.outline);
        // The dialog's view is the RecyclerView that the outline menu passed to setView.
        RecyclerView outline = (RecyclerView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        waitFor(() -> outline.getChildCount() == 3);
        ViewGroup second = (ViewGroup) outline.getChildAt(1);
        assertEquals("Chapter 2", ((TextView) second.findViewById(R.id.outline_item_title)).getText());
        // Chapter 2 points at the second page, and the row shows it as "2", counting from one.
        assertEquals("2", ((TextView) second.findViewById(R.id.outline_item_page)).getText());
    }

    /** The print service: takes the document that the app hands to PrintManager. */
    @Implements(PrintManager.class)
    public static class ShadowPrintService {
        /**
         * Static, so the test can reach the adapter that the menu action handed over.
         */
        static PrintDocumentAdapter document;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            document = adapter;
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowPrintService.class)
    public void printMenuHandsThePdfToThePrintServiceOnlyForPdf() throws Exception {
        File file = pdf(storage("book.pdf"), 1, null);
        PDFOpenActivity reader = open(file);
        menu(reader, R.id.print);
        File printed = storage("printed");
        boolean[] finished = new boolean[1];
        // Drives the adapter as the print framework would, with a callback that records that the
        // write finished.
        ShadowPrintService.document.onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_WRITE_ONLY),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        finished[0] = true;
                    }
                });
        assertTrue(finished[0]);
        // The bytes written must match the source file exactly.
        assertTrue(Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(printed.toPath())));

        // Over 16384 reads of 16 KB, through a pipe so that nothing is kept on disk.
        File big = storage("big.pdf");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // 257 << 20 is 269,484,032 bytes, 257 MiB, which is more than 16384 reads of 16 KB
            // (256 MiB).
            raf.setLength(257L << 20);
        }
        File pipe = storage("pipe");
        // mkfifo makes a named pipe; the writer blocks until a reader opens it, which the thread
        // below does.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        long[] received = new long[1];
        Thread service = new Thread(() -> {
            try (FileInputStream in = new FileInputStream(pipe)) {
                byte[] buf = new byte[1 << 16];
                // Counts every byte until end of stream, which comes when the writer closes its
                // end.
                for (int n; (n = in.read(buf)) > 0; ) {
                    received[0] += n;
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        service.start();
        Util.printDocument(reader, big.getPath());
        ShadowPrintService.document.onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(pipe, ParcelFileDescriptor.MODE_WRITE_ONLY),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                });
        // Joining waits for that end of stream, so received holds the full total.
        service.join();
        assertEquals(big.length(), received[0]);

        // A path ending in .epub is refused with a toast, not handed to the print service.
        Util.printDocument(reader, storage("book.epub").getPath());
        assertEquals(reader.getString(R.string.cannot_print_document), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invertMenuRedrawsInvertedAndHoldsForTheNextDocument() throws Exception {
        File file = pdf(storage("book.pdf"), 1, null);
        PDFOpenActivity reader = open(file);
        // The top-left corner is white before inverting and black after; the redraw happens off
        // the main thread, so the check waits for it.
        assertEquals(0xFFFFFFFF, firstPage(reader).getPixel(2, 2));
        menu(reader, R.id.invert);
        waitFor(() -> firstPage(reader).getPixel(2, 2) == 0xFF000000);
        assertTrue(Paper.book().read(Key.KEY_INVERT_COLOR, false));
        // A new reader reads the stored setting and draws inverted from the start.
        assertEquals(0xFF000000, firstPage(open(file)).getPixel(2, 2));
    }

    @Test
    public void passwordIsAskedAgainWhenWrongAndCancelCloses() throws Exception {
        // The locked PDF has 3 pages, and opening it brings up the password dialog.
        File file = pdf(storage("locked.pdf"), 3, "secret");
        PDFOpenActivity reader = open(file);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("wrong");
        // A wrong password gives a toast and a new dialog, which getLatestAlertDialog then
        // returns.
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertEquals(reader.getString(R.string.reader_wrong_password), ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(again).getView()).setText("secret");
        click(again, AlertDialog.BUTTON_POSITIVE);
        // 3 rows once unlocked: too few pages to reach the first ad slot at position 4.
        assertEquals(3, reader.listPages.getAdapter().getItemCount());

        PDFOpenActivity cancelled = open(file);
        // Cancel in the password dialog finishes the reader.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());

        // A missing file makes the constructor fail, so a toast is shown and the reader finishes.
        PDFOpenActivity broken = open(storage("missing.pdf"));
        assertEquals(broken.getString(R.string.reader_cannot_open), ShadowToast.getTextOfLatestToast());
        assertTrue(broken.isFinishing());
    }

    @Test
    public void backAsksForARatingUnlessRatedAndClosesWith9999() throws Exception {
        File file = pdf(storage("book.pdf"), 1, null);
        PDFOpenActivity reader = open(file);
        reader.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateUS_Dialog);
        // Tapping star 4 fills stars up to it and leaves star 5 blurred.
        rate.findViewById(R.id.star_4).performClick();
        assertEquals(R.drawable.ic_star11, shadowOf(((ImageView) rate.findViewById(R.id.star_4)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_star_blur, shadowOf(((ImageView) rate.findViewById(R.id.star_5)).getDrawable()).getCreatedFromResId());
        assertEquals(reader.getString(R.string.rating_dialog_submit), ((TextView) rate.findViewById(R.id.tv_submit)).getText());
        rate.findViewById(R.id.tv_submit).performClick();
        // Submitting opens a link ending in the package id, sets the result code and finishes the
        // reader.
        assertTrue(shadowOf(reader).getNextStartedActivity().getDataString().endsWith("id=com.tallator.pdf.reader"));
        assertEquals(Key.RESULT_READING, shadowOf(reader).getResultCode());
        assertTrue(reader.isFinishing());

        // With "rate" stored, back closes the reader directly, so the latest dialog is still the
        // earlier one.
        reader.getSharedPreferences(reader.getPackageName(), 0).edit().putBoolean("rate", true).commit();
        PDFOpenActivity rated = open(file);
        rated.onBackPressed();
        assertTrue(rated.isFinishing());
        assertEquals(rate, ShadowDialog.getLatestDialog());
    }
}
