/*
 * Checks the behaviour of Util's file helpers and of RecyclerViewEmptySupport's empty view,
 * running on the Robolectric-backed AppCase base. The empty-view test drives one live adapter
 * through insert, remove and full-change notifications and checks which of the list and the empty
 * view is visible after each. The file tests create real files through storage() and check what
 * Util removes, saves under a Paper key, or prints.
 */
package com.tallator.pdf.reader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tallator.pdf.reader.AppCase;
import com.tallator.pdf.reader.view.RecyclerViewEmptySupport;

import io.paperdb.Paper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class UtilTest extends AppCase {

    @Test
    public void emptyViewShowsWhileTheAdapterHasNoItems() {
        ArrayList<String> items = new ArrayList<>();
        // The adapter reads items live, so each change to items only shows once the matching
        // notify call runs.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull android.view.ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        RecyclerViewEmptySupport list = new RecyclerViewEmptySupport(RuntimeEnvironment.getApplication(), null);
        View empty = new View(RuntimeEnvironment.getApplication());
        list.setEmptyView(empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        list.setAdapter(adapter);
        // Attaching an adapter with zero items hides the list itself, while the empty view stays
        // visible.
        assertEquals(View.GONE, list.getVisibility());

        items.add("a");
        adapter.notifyItemInserted(0);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        items.clear();
        // Each of the three notification kinds (inserted, removed, whole set changed) is checked,
        // so every path that refreshes the empty view is covered.
        adapter.notifyItemRemoved(0);
        assertEquals(View.VISIBLE, empty.getVisibility());
        items.add("b");
        adapter.notifyDataSetChanged();
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void removedNonExistFilesKeepsExistingInOrderAndSavesOnlyOnChange() throws Exception {
        File a = storage("a.pdf");
        File b = storage("b.pdf");
        Files.write(a.toPath(), new byte[1]);
        Files.write(b.toPath(), new byte[1]);
        // The null entry and the missing path must be dropped, while b stays ahead of a.
        ArrayList<String> list = new ArrayList<>(Arrays.asList(b.getPath(), null, "/gone.pdf", a.getPath()));
        Util.removedNonExistFiles(list, "key");
        assertEquals(Arrays.asList(b.getPath(), a.getPath()), list);
        assertEquals(list, Paper.book().read("key"));

        // Nothing is removed on this call, so nothing may be written under the new key.
        Util.removedNonExistFiles(list, "other");
        assertFalse(Paper.book().contains("other"));
    }

    @Test
    public void fileExtensionIsTakenFromTheLastPathSegmentOnly() {
        assertEquals("PDF", Util.getFileExtension("a/b.PDF"));
        assertEquals("gz", Util.getFileExtension("a.tar.gz"));
        // A dot in a directory name is not an extension, whichever separator is used.
        assertEquals("", Util.getFileExtension("dir.v2/file"));
        assertEquals("", Util.getFileExtension("dir.v2\\file"));
        assertEquals("a.tar", Util.stripExtension("a.tar.gz"));
        assertNull(Util.stripExtension(null));
    }

    @Test
    public void sizeIsShownInKbBelowOneMbThenMbAndGb() throws Exception {
        assertEquals("0.50 Kb", size(512));
        // 1023 * 1024 = 1047552 bytes is still below 1024 * 1024, so it stays in Kb: 1047552 /
        // 1024 = 1023.00.
        assertEquals("1023.00 Kb", size(1023 * 1024));
        assertEquals("1.00 Mb", size(1024 * 1024));
        // 1536000 / 1048576 = 1.4648..., which is printed to two places as 1.46.
        assertEquals("1.46 Mb", size(1536000));
        assertEquals("2.00 Gb", size(2L * 1024 * 1024 * 1024));
        // A missing file reports a length of 0.
        assertEquals("0.00 Kb", Util.getStringSizeLengthFile(new File("/missing")));
    }

    /**
     * Reuses one file and sets its exact length without writing any content, so gigabyte sizes
     * cost no data.
     */
    private static String size(long length) throws Exception {
        File file = storage("sized");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        return Util.getStringSizeLengthFile(file);
    }
}
