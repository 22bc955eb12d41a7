/*
 * Callback that receives the new absolute path after Util renames a file.
 */
package com.tallator.pdf.reader.util;

public interface OnRenameDoneListener {
    void onDone(String path);
}
