/*
 * Common base for the PDF list fragments: onCreate stores the host activity and application, and
 * the other methods are empty hooks for view mode, reload, search and purchase events that
 * subclasses override.
 */
package com.tallator.pdf.reader.pdfui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.tallator.pdf.reader.BaseActivity;
import com.tallator.pdf.reader.MainApplication;

public class BaseFragment extends Fragment {
    public BaseActivity activity;

    protected View rootView;
    private MainApplication mApp;

    public void loadNativeAd() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the host is not a BaseActivity; activity stays null until
        // onCreate.
        activity = (BaseActivity) getActivity();
        mApp = (MainApplication) activity.getApplication();
    }

    public void updateViewList(boolean isGrid) {
    }

    public void loadData() {
    }

    public void searchText(String text) {
    }


    public void purchaseProDone() {

    }

}
