// Stand-in for the file picker dialog of the file picker library (not served by any registry).
package com.developer.filepicker.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.developer.filepicker.controller.DialogSelectionListener;
import com.developer.filepicker.model.PDFDialogProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists a ".." row (below root only), then the folders, then the files with a wanted extension,
 * each group sorted by name. Tapping a folder or ".." moves there; tapping a file picks it.
 */
public class PDFFilePickerDialog extends Dialog {
    private final PDFDialogProperties properties;
    private final ArrayAdapter<String> adapter;
    private final ArrayList<File> files = new ArrayList<>();
    private DialogSelectionListener listener;

    public PDFFilePickerDialog(Context context, PDFDialogProperties properties) {
        super(context);
        this.properties = properties;
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = files.get(position);
                if (file.isDirectory()) {
                    load(file);
                } else {
                    if (listener != null) {
                        listener.onSelectedFilePaths(new String[]{file.getAbsolutePath()});
                    }
                    dismiss();
                }
            }
        });
        setContentView(listView);
    }

    public void setDialogSelectionListener(DialogSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void show() {
        // Opens at root and ignores offset, selection_mode and selection_type, so one tap picks
        // exactly one file; the library's picker starts at offset when it lies under root and can
        // mark several files or folders before they are confirmed.
        load(properties.root);
        super.show();
    }

    private void load(File dir) {
        files.clear();
        adapter.clear();
        if (!dir.equals(properties.root)) {
            files.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] list = dir.listFiles();
        if (list == null) {
            list = new File[0];
        }
        Arrays.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        // Folders first, then files.
        for (int pass = 0; pass < 2; pass++) {
            for (File file : list) {
                if ((file.isHidden() && !properties.show_hidden_files) || file.isDirectory() != (pass == 0)) {
                    continue;
                }
                if (pass == 1 && !hasExtension(file.getName())) {
                    continue;
                }
                files.add(file);
                adapter.add(file.getName());
            }
        }
    }

    private boolean hasExtension(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        for (String e : properties.extensions) {
            if (ext.equalsIgnoreCase(e)) {
                return true;
            }
        }
        return false;
    }
}
