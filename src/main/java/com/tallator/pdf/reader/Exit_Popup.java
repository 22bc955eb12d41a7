/*
 * Shows an exit confirmation dialog for the activity passed in, with a native ad loaded into its
 * banner frame. "Yes" closes the dialog and finishes that activity, "No" only closes the dialog,
 * and "Rate app" closes it and hands the activity to Util.reviewApp. The activity is kept so the
 * buttons can act on it after the dialog is gone.
 */
package com.tallator.pdf.reader;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallator.pdf.reader.Ads.Full_Screen_Ads;
import com.tallator.pdf.reader.util.Util;

public class Exit_Popup extends Dialog implements View.OnClickListener {

    public RelativeLayout ad_bottom;
    TextView tv_yes, tv_no, rate_app;
    FrameLayout frameLayout;
    RelativeLayout ad_lay;
    private final Activity context;

    public Exit_Popup(Activity context) {
        super(context);
        this.context = context;

        setContentView(R.layout.exit_dailog);

        initView();
    }

    private void initView() {
        ad_bottom = findViewById(R.id.ad_bottom);

        FrameLayout bannerLayout = findViewById(R.id.fb_banner);
        // The ad is requested while the view is built, so it loads each time a new popup is
        // created.
        Full_Screen_Ads.refreshAd(context, bannerLayout, 220);

        tv_yes = findViewById(R.id.tv_yes);
        tv_no = findViewById(R.id.tv_no);
        rate_app = findViewById(R.id.rate_app);

        tv_yes.setOnClickListener(this);
        tv_no.setOnClickListener(this);
        rate_app.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_yes:
                // Dismissing before finish removes the dialog window while its activity is still
                // alive.
                dismiss();
                context.finish();
                break;
            case R.id.tv_no:
                dismiss();
                break;
            case R.id.rate_app:
                dismiss();
                Util.reviewApp(context);
                break;
        }
    }


}
