/*
 * Shows the about screen by inflating the aboutview layout, with no other behavior.
 */
package com.zaltero.android.shot2pdf;

import android.app.Activity;
import android.os.Bundle;

public class AboutViewActivity extends Activity {

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aboutview);
	}
	
	
}
