// Stand-in for the selection callback of the file picker library (not served by any registry).
package com.developer.filepicker.controller;

public interface DialogSelectionListener {
    void onSelectedFilePaths(String[] files);
}
