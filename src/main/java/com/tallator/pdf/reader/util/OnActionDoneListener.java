/*
 * Callback run once an action succeeds; Util calls it after deleting a file.
 */
package com.tallator.pdf.reader.util;

public interface OnActionDoneListener {
    void onDone();
}
