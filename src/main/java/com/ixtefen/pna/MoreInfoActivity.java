/*
 * Shows the more-info screen by inflating its layout and does nothing else.
 */
package com.ixtefen.pna;

import android.app.Activity;
import android.os.Bundle;

public class MoreInfoActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_info);
    }
}
