// Stand-in for the dialog settings of the file picker library (not served by any registry).
package com.developer.filepicker.model;

import java.io.File;

/**
 * Only root, extensions and show_hidden_files are used by the picker; the other fields are kept
 * for the callers that set them.
 */
public class PDFDialogProperties {
    public int selection_mode;
    public int selection_type;
    public File root;
    public File error_dir;
    public File offset;
    public String[] extensions;
    public boolean show_hidden_files;
}
