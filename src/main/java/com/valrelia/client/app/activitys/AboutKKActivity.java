/*
 * Shows the static about screen: it inflates the about layout, sets the title text in code and
 * makes the top-left button behave like the system back key.
 */
package com.valrelia.client.app.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valrelia.client.app.R;
import com.valrelia.client.app.base.BaseActivity;

public class AboutKKActivity extends BaseActivity {
    private TextView titleTV;
    private ImageButton menuBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        menuBtn = (ImageButton) findViewById(R.id.leftBtn);
        menuBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Takes the same path as the hardware back key.
                onBackPressed();

            }
        });

        titleTV = (TextView) findViewById(R.id.title);
        titleTV.setText("关于KK拼车");

    }


}
