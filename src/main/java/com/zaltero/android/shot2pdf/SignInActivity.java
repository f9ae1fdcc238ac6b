/*
 * Collects an email and password, checks them on the UI thread, then runs the sign-in call on a
 * background thread and passes the outcome back to the UI thread through a Handler. The click
 * listener sets mDoSignIn before any check. It clears the flag on every early return or when the
 * worker ends, so a second tap during a request only shows a toast. On success runnableUi stores
 * the credentials in private preferences. It then shows a dialog whose OK button returns the email
 * and a signed-in flag to the caller and finishes the activity.
 */
package com.zaltero.android.shot2pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zaltero.android.shot2pdf.ondemand.OnDemandHandler;

public class SignInActivity extends Activity {
	// signin view
	private EditText mEmailEdit;
	private EditText mPasswordEdit;
	
	private String mEmail;
	private String mPassword;
	
	private String mLastErrorMsg;
	
	/**
	 * Set by the sign-in thread before it posts runnableUi, which reads it to choose the success
	 * or failure dialog.
	 */
	private boolean mSignInSuccess;
	
	private Handler mHandler = null;

	/**
	 * The check uses <=, so a password needs at least five characters.
	 */
	private static int mPassWordLength = 4;
	
	private ProgressBar mProgressBar;
	private boolean mShowProgress;
	
	private CheckBox showPwdCheck;
	private Button signInBTN;
	
	/**
	 * Guards against overlapping requests: true from a tap until a check fails or the worker
	 * thread finishes.
	 */
	private boolean mDoSignIn;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signinaccount);
		
		// Created on the UI thread in onCreate, so runnableUi posted through it runs where the
		// views may be touched.
		mHandler = new Handler();
		
		mEmailEdit = (EditText) findViewById(R.id.signinEmail);
		mPasswordEdit = (EditText) findViewById(R.id.signinPassword);
		
		mProgressBar = (ProgressBar) findViewById(R.id.signInProgress);
		mProgressBar.setVisibility(View.INVISIBLE);
		
		signInBTN = (Button) findViewById(R.id.signIn);
		signInBTN.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				if (mDoSignIn) {
					Toast.makeText(SignInActivity.this, getString(R.string.doSignInString), Toast.LENGTH_SHORT).show();
					return;
				}
				
				// check user info and login cloud
				// get email and password
				mEmail = mEmailEdit.getText().toString();
				mPassword = mPasswordEdit.getText().toString();
				
				mDoSignIn = true;
				
				mProgressBar.setVisibility(View.VISIBLE);
				
				// 0. check net work
				if (!OnDemandHandler.IsConnectInternet(SignInActivity.this)) {
					// no net work
					showAlertDialog(getString(R.string.errorString), getString(R.string.noNetworkString), false);
					mProgressBar.setVisibility(View.INVISIBLE);
					mDoSignIn = false;
					return;
				}
				
				if (mEmail.length() == 0 || mPassword.length() == 0) {
					showAlertDialog(getString(R.string.errorString), getString(R.string.fillAllInfoString), false);
					mProgressBar.setVisibility(View.INVISIBLE);
					mDoSignIn = false;
					return;
				}
				
				// check email format
				if (!CheckEmailFormat(mEmail)) {
					// wrong format
					showAlertDialog(getString(R.string.errorString), getString(R.string.emailErrorString), false);
					mProgressBar.setVisibility(View.INVISIBLE);
					mDoSignIn = false;
					return;
				}
				
				// check password length
				if (mPassword.length() <= mPassWordLength) {
					// password is too short
					showAlertDialog(getString(R.string.errorString), getString(R.string.passwordLengthString), false);
					mProgressBar.setVisibility(View.INVISIBLE);
					mDoSignIn = false;
					return;
				}
				
				// query user information
				Thread sigInThread = new Thread() {
					// Any exception from the sign-in call becomes a failure carrying its message,
					// so runnableUi always has a result to show.
					public void run() {
						try {
							mSignInSuccess = OnDemandHandler.SignInOnDemand(mEmail, mPassword);
							mLastErrorMsg = OnDemandHandler.GetLastErrorMsg();
						} catch (Exception e) {
							e.printStackTrace();
							mSignInSuccess = false;
							mLastErrorMsg = e.getMessage();
						}

						// While the activity is finishing, the result is dropped and no UI update
						// is posted.
						if (SignInActivity.this.isFinishing()) {
							Log.v("SignInActivity", "isFinishing false");
						} else {
							Log.v("SignInActivity", "isFinishing true");
							mDoSignIn = false;
							mShowProgress = false;
							mHandler.post(runnableUi);
						}
					};
				};
				sigInThread.start();
			}
		});
		
		showPwdCheck = (CheckBox) findViewById(R.id.signinShowPwdCheck);
		showPwdCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The caret position is read before the input type changes and is put back
				// afterwards, so the cursor stays where the user left it.
				int index = mPasswordEdit.getSelectionStart();
				if (showPwdCheck.isChecked()) {
					// show
					mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					Selection.setSelection(mPasswordEdit.getText(), index);
				} else {
					// hide
					mPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					Selection.setSelection(mPasswordEdit.getText(), index);
				}
			}
		});
	}
	
	/**
	 * When closeDialog is true, OK returns RESULT_OK with the email and a true signed-in flag and
	 * finishes the activity. When it is false, OK only dismisses the dialog.
	 */
	private void showAlertDialog(String hite, String content, final boolean closeDialog) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SignInActivity.this);
		builder.setTitle(hite);
		builder.setMessage(content);
		builder.setInverseBackgroundForced(true);
		
		builder.setPositiveButton(R.string.okString, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (closeDialog) {
					Intent backIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString(getString(R.string.emailString), mEmail);
					bundle.putBoolean(getString(R.string.isSignInString), true);
					backIntent.putExtras(bundle);
					SignInActivity.this.setResult(RESULT_OK, backIntent);
					SignInActivity.this.finish();
				}
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Runs on the UI thread through mHandler. The worker always sets mShowProgress to false before
	 * posting, so the bar is hidden here.
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			// update progress and text
			if (mShowProgress) {
				mProgressBar.setVisibility(View.VISIBLE);
			} else {
				mProgressBar.setVisibility(View.INVISIBLE);
			}

			if (mSignInSuccess) {
				// save sign-in info to shared data
				SharedPreferences uiState = getSharedPreferences(getString(R.string.shareFileString), MODE_PRIVATE);
				SharedPreferences.Editor editor = uiState.edit();
				editor.putString(getString(R.string.emailString), mEmail);
				editor.putString(getString(R.string.passwordString), mPassword);
				editor.putBoolean(getString(R.string.isSignInString), true);
				// commit writes synchronously, so the saved sign-in state is in place before the
				// dialog can close the activity.
				editor.commit();
				
				// show sign-in success
				showAlertDialog(getString(R.string.successString), getString(R.string.signInSuccessString), true);
			} else {
				// Falls back to the generic failure text when neither the handler nor the
				// exception supplied a message.
				if (mLastErrorMsg == null || mLastErrorMsg.length() == 0) {
					showAlertDialog(getString(R.string.errorString), getString(R.string.signInFailString), false);
				} else {
					showAlertDialog(getString(R.string.errorString), mLastErrorMsg, false);
				}
			}
		}
	};	
	
	private boolean CheckEmailFormat(String email) {
		boolean good = false;

		int index_a = email.indexOf("@"); // index_a
		int index_s = email.indexOf("@", index_a + 1);
		if (index_a == -1 || index_a == 0 || index_s != -1) {
			// email has no @ or the first character of email is @, or email
			// has more than one @
			return good;
		}
		int index_p = email.indexOf(".", 0); // index_p
		if (index_p == -1 || index_a > index_p || index_p - index_a == 1
				|| index_p == email.length() - 1) {
			// index_a is behiand the index_p or there is no dot or
			// index_a's next is the index_p or the last character of email is
			// dot
			return good;
		}
		int index_pE = email.lastIndexOf("."); // last direct
		if (index_pE == email.length() - 1) {
			// the last character of email is dot
			return good;
		}
		// Steps from each dot to the next. The loop ends when indexOf returns -1, and a gap of
		// exactly 1 between two dots means they are adjacent.
		for (int index_pT = index_p; index_pT != -1;) {
			int index_pN = email.indexOf(".", index_pT + 1);
			if (index_pN - index_pT == 1) {
				// two dots in a row
				return good;
			}
			index_pT = index_pN;
		}

		String emailName = email.substring(0, index_a);
		for (int index = 0; index < emailName.length(); index++) {
			if (!Character.isLetterOrDigit(emailName.charAt(index))
					&& emailName.charAt(index) != '_')
				return good;
		}

		String emailAddress = email.substring(index_a + 1, index_p);
		for (int index = 0; index < emailAddress.length(); index++) {
			if (!Character.isLetterOrDigit(emailAddress.charAt(index))
					&& emailAddress.charAt(index) != '_'
					&& emailAddress.charAt(index) != '.')
				return good;
		}

		// Everything after the first dot, such as "co.uk", so further dots are allowed in this
		// part.
		String emailUrl = email.substring(index_p + 1, email.length());
		for (int index = 0; index < emailUrl.length(); index++) {
			if (!Character.isLetterOrDigit(emailUrl.charAt(index))
					&& emailUrl.charAt(index) != '_'
					&& emailUrl.charAt(index) != '.')
				return good;
		}
		good = true;
		return good;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
