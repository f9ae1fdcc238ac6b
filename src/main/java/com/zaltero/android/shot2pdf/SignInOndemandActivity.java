/*
 * Entry screen that offers signing in or creating an account. It launches SignInActivity with
 * request code 1 and CreateAccountActivity with request code 0, and onActivityResult tells the two
 * apart by that code. A successful sign-in has its email and signed-in flag copied into a new
 * result, which is passed back to this activity's own caller before it finishes. A successful
 * account creation opens a browser on a URL built from the returned email value.
 */
package com.zaltero.android.shot2pdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class SignInOndemandActivity extends Activity {
	
	private Button signInBTN;
	private Button createAccBTN;
	private TextView urlText;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ondemandaccount);

		signInBTN = (Button) findViewById(R.id.signInAccoutBTN);
		signInBTN.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SignInOndemandActivity.this, SignInActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		createAccBTN = (Button) findViewById(R.id.createAccoutBTN);
		createAccBTN.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SignInOndemandActivity.this, CreateAccountActivity.class);
				startActivityForResult(intent, 0);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// get intent email
			Bundle showBundle = data.getExtras();
			String email = "http://" + showBundle.getString(getString(R.string.emailString));
			// open browser
			Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.browser");
			if (intent == null) {
				// stock browser not installed, let the system pick a viewer
				intent = new Intent();
			}
			Uri uri = Uri.parse(email);
			// The action, category and data are set whether the intent came from the package
			// manager or was created empty, so either way it views the URI.
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(uri);
			startActivity(intent);
		} else if (requestCode == 1 && resultCode == RESULT_OK) {
			Bundle showBundle = data.getExtras();
			String email = showBundle.getString(getString(R.string.emailString)); 
			boolean bLogin = showBundle.getBoolean(getString(R.string.isSignInString));
			
			// A fresh result carries only the two fields onward, so this activity's caller
			// receives the same keys that SignInActivity returned.
			Intent backIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putBoolean(getString(R.string.isSignInString), bLogin);
			bundle.putString(getString(R.string.emailString), email);
			backIntent.putExtras(bundle);
			SignInOndemandActivity.this.setResult(RESULT_OK, backIntent);
			SignInOndemandActivity.this.finish();
		}
	}

}
