/*
 * Shows a five-star rating dialog over an activity and, from either button, ends that activity
 * with a result. Tapping a star stores its rank in star_number, and setStarBar repaints all five
 * stars from that value. Submit opens the app's store page before finishing. The rating itself is
 * never stored or sent: prefs and ratingBar are looked up but not used afterwards.
 */
package com.tallator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallator.pdf.reader.R;
import com.tallator.pdf.reader.util.Key;

/**
 * Rating dialog. The stars only change the picture and the submit label; both buttons close the
 * owning activity with result code Key.RESULT_READING.
 */
public class RateUS_Dialog extends Dialog implements View.OnClickListener {
    SharedPreferences prefs;
    private final Activity context;
    private ViewGroup ratingBar;
    private TextView tvSubmit;
    private ImageView iv_star_1, iv_star_2,iv_star_3,iv_star_4,iv_star_5;
    private TextView tvLater;
    /**
     * Slot i holds star i+1, so setStarBar can fill the first star_number entries; initView must
     * fill every slot before the first star tap, or setStarBar hits a null view.
     */
    private ImageView[] imageViewStars = new ImageView[5];
    /**
     * Ranges from 0, meaning nothing picked yet, to 5; each star tap overwrites it with that
     * star's rank.
     */
    private int star_number = 0;

    public RateUS_Dialog(Activity context) {
        // Uses the platform Holo dialog theme without an action bar instead of the activity's
        // theme.
        super(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
        this.context = context;
        setContentView(R.layout.dialog_rateus);
        initView();
        star_number = 0;
    }

    private void initView() {
        tvSubmit = findViewById(R.id.tv_submit);
        tvLater = findViewById(R.id.tv_later);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ratingBar = findViewById(R.id.scaleRatingBar);

        tvSubmit.setOnClickListener(this);
        tvLater.setOnClickListener(this);
        iv_star_1=findViewById(R.id.star_1);
        iv_star_2=findViewById(R.id.star_2);
        iv_star_3=findViewById(R.id.star_3);
        iv_star_4=findViewById(R.id.star_4);
        iv_star_5=findViewById(R.id.star_5);
        iv_star_1.setOnClickListener(this);
        iv_star_2.setOnClickListener(this);
        iv_star_3.setOnClickListener(this);
        iv_star_4.setOnClickListener(this);
        iv_star_5.setOnClickListener(this);

        // Order matters: setStarBar treats array position as star rank, so swapping two entries
        // would light the wrong stars.
        imageViewStars[0]=iv_star_1;
        imageViewStars[1]=iv_star_2;
        imageViewStars[2]=iv_star_3;
        imageViewStars[3]=iv_star_4;
        imageViewStars[4]=iv_star_5;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                // The store link is built from the running package name, e.g. a package "a.b"
                // gives ".../details?id=a.b", so it follows whichever build shows the dialog.
                String appPackage = context.getPackageName();
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
                // The result is set before finish so the caller receives it when the activity
                // closes.
                context.setResult(Key.RESULT_READING);
                context.finish();
                dismiss();
                break;
            case R.id.tv_later:
                context.setResult(Key.RESULT_READING);
                context.finish();
                dismiss();
                break;
            case R.id.star_1:
                star_number = 1;
                setStarBar();
                break;
            case R.id.star_2:
                star_number = 2;
                setStarBar();
                break;
            case R.id.star_3:
                star_number = 3;
                setStarBar();
                break;
            case R.id.star_4:
                star_number = 4;
                setStarBar();
                break;
            case R.id.star_5:
                star_number = 5;
                setStarBar();
                break;
        }
    }

    /**
     * Example: star_number 3 gives the filled image at indices 0, 1 and 2 and the blurred image at
     * indices 3 and 4; with 0 every star is blurred.
     */
    private void setStarBar() {
        for (int i = 0; i < imageViewStars.length; i++) {
            if(i<star_number){
                imageViewStars[i].setImageResource(R.drawable.ic_star11);
            }else {
                imageViewStars[i].setImageResource(R.drawable.ic_star_blur);
            }
        }

        // Only ratings of 4 or 5 change the submit text; a lower tap afterwards leaves the text
        // already set.
        if(star_number >= 4) {
            tvSubmit.setText(R.string.rating_dialog_submit);
        }

    }
}
