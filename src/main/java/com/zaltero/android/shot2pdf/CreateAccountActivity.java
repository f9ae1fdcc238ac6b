/*
 * Collects email, password and username for a new account, validates them on the UI thread, then
 * registers through OnDemandHandler on a background thread. The worker writes the outcome into
 * mRegSuccess and mLastErrorMsg and posts runnableUi through mHandler, which shows the result
 * dialog on the UI thread. mRegisting blocks a second submission while a request runs. On success,
 * confirming the dialog returns the email to the caller with RESULT_OK and finishes.
 */
package com.zaltero.android.shot2pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zaltero.android.shot2pdf.ondemand.OnDemandHandler;

public class CreateAccountActivity extends Activity 
{
	/**
	 * Passwords must be longer than this, so with 4 the shortest accepted password has five
	 * characters.
	 */
	private static int mPassWordLength = 4;
	private EditText mEmailEdit, mPasswordEdit, mUsernameEdit;
	private Button registerBTN;
	private CheckBox showPwdCheck;
	private ProgressBar mProgressBar;
	/**
	 * Created in onCreate on the UI thread, so runnables posted to it from the worker run on that
	 * thread.
	 */
	private Handler mHandler = null;
	/**
	 * Captured from the fields when the button is pressed; mEmail is later returned to the caller
	 * on success.
	 */
	private String mEmail, mPassword, mUsername, mLastErrorMsg;
	/**
	 * mRegisting is true from a submit until validation fails or the worker finishes, and makes
	 * further presses show a toast instead.
	 */
	private boolean mRegSuccess,mShowProgress, mRegisting;
	
	/**
	 * Runs on the UI thread after the worker sets the result fields; the worker clears
	 * mShowProgress first, so the bar is hidden before the dialog appears. A failure with no
	 * message falls back to the generic failure string.
	 */
	Runnable runnableUi=new Runnable(){  
        @Override  
        public void run() {  
        	if(mShowProgress){
        		mProgressBar.setVisibility(android.view.View.VISIBLE);
	        }else{
	        	mProgressBar.setVisibility(android.view.View.INVISIBLE);
	        }
        	if ( mRegSuccess ){
				showAlertDialog(getString(R.string.successString),
						getString(R.string.regSuccessString), true );
			}else{
				if ( mLastErrorMsg == null || mLastErrorMsg.length() == 0 )
					showAlertDialog(getString(R.string.errorString),
							getString(R.string.registerFailString), false);
				else 
					showAlertDialog(getString(R.string.errorString),
						mLastErrorMsg, false);
			}
        }  
  
    };  
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createaccount);
		
        mHandler=new Handler();
		
		mProgressBar = (ProgressBar)findViewById(R.id.regProgress);
		mProgressBar.setVisibility( View.INVISIBLE);
		
		mEmailEdit = (EditText)findViewById(R.id.createEmailEdit);
		mPasswordEdit = (EditText)findViewById(R.id.createPasswordEdit);
		mUsernameEdit = (EditText)findViewById(R.id.createUserEdit);
		
		registerBTN = (Button)findViewById(R.id.register);
		registerBTN.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Taps while a registration is pending only show a toast.
				if ( mRegisting ){
					Toast.makeText(CreateAccountActivity.this, getString(R.string.doRegisterString) ,
						Toast.LENGTH_SHORT).show();
				}else{
					mEmail = mEmailEdit.getText().toString();
					mPassword = mPasswordEdit.getText().toString();
					mUsername = mUsernameEdit.getText().toString();
					mRegisting = true;
					mProgressBar.setVisibility( View.VISIBLE );
					// Checks run in order (network, empty fields, email format, password length);
					// each failure shows an error, hides the bar and clears mRegisting so the
					// button works again.
					if ( OnDemandHandler.IsConnectInternet(CreateAccountActivity.this) == false ){
						showAlertDialog(getString(R.string.errorString),
								getString(R.string.noNetworkString), false);
						mProgressBar.setVisibility( View.INVISIBLE );
						mRegisting = false;
					}else if ( mEmail.length() == 0 || mPassword.length() == 0 || mUsername.length() == 0 ){
						showAlertDialog(getString(R.string.errorString), 
								getString(R.string.fillAllInfoString), false);
						mProgressBar.setVisibility( View.INVISIBLE );
						mRegisting = false;
					}else if ( !CheckEmailFormat( mEmail )){
						showAlertDialog(getString(R.string.errorString),
								getString(R.string.emailErrorString), false);
						mProgressBar.setVisibility( View.INVISIBLE );
						mRegisting = false;
					}else 	if (  mPassword.length() <= mPassWordLength ){
						showAlertDialog(getString(R.string.errorString),
								getString(R.string.passwordLengthString), false);
						mProgressBar.setVisibility( View.INVISIBLE );
						mRegisting = false;
					}else{
						// The network call runs off the UI thread; any exception is turned into a
						// failure with the exception message as the error text.
						new Thread(){
							public void run(){
								try{
									mRegSuccess = OnDemandHandler.RegisterOnDemand(mEmail, mPassword, mUsername, "235");
									mLastErrorMsg = OnDemandHandler.GetLastErrorMsg();
								}catch(Exception e){
									e.printStackTrace();
									mRegSuccess = false;
									mLastErrorMsg = e.getMessage();
								}
								// When the activity is finishing the worker returns without
								// posting, so no dialog is shown on it.
								if ( isFinishing() ){
									Log.v("CreateAccountActivity", "isFinishing false");
									return ;
								}
								mRegisting = false;
								mShowProgress = false;
								mHandler.post(runnableUi);  
							}
						}.start();
					}
				}
			}
		});
		
		showPwdCheck = (CheckBox)findViewById(R.id.createShowPwdCheck);
		showPwdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 // The cursor position is saved before switching the input type and set again
				 // afterwards, so toggling visibility leaves the caret where it was.
				 int index = mPasswordEdit.getSelectionStart( );   
		            if (showPwdCheck.isChecked( ) )   
		            {   
		            	mPasswordEdit.setInputType(
		            	                InputType.TYPE_CLASS_TEXT | 
		            	                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		                Selection.setSelection( mPasswordEdit.getText( ), index );   
		            }   
		            else   
		            {   
		            	mPasswordEdit.setInputType(
		            	                InputType.TYPE_CLASS_TEXT | 
		            	                InputType.TYPE_TEXT_VARIATION_PASSWORD);
		                Selection.setSelection( mPasswordEdit.getText( ), index );   
		            }   
			}
		});
	}
	
	/**
	 * Shows a one-button dialog; only the success path passes closeDialog true, which makes OK
	 * hand mEmail back under the key from R.string.emailString and close the activity.
	 */
	private void showAlertDialog( String hite, String content, final boolean closeDialog )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);   
		builder.setTitle(hite);   
		builder.setMessage(content);   
		builder.setInverseBackgroundForced(true);   
		builder.setPositiveButton(R.string.okString, new DialogInterface.OnClickListener(){   
			public void onClick (DialogInterface Dialog,int which) {   
				Dialog.dismiss();
				if ( closeDialog ){
					Intent backIntent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString(CreateAccountActivity.this.getString(R.string.emailString), mEmail);
					backIntent.putExtras(bundle);
					setResult(RESULT_OK, backIntent);
					CreateAccountActivity.this.finish();
				}
			}   
		});   

		Dialog dialog = builder.create();   
		dialog.show();
	}
	
	private boolean CheckEmailFormat( String email )
	{
		/* check the email style
		 *||head name@ ||name||@||address||next address
		 * head name check
		 */
		int index_a, index_a_t, index_p, index_p_t, index_pT, index_pE;
		
		index_a = email.indexOf("@");
		// Rejects a missing @ or one at the start, so the local part is never empty.
		if ( index_a == -1 || index_a == 0 ){
			return false;
		}
		// A second @ anywhere after the first fails.
		index_a_t = email.indexOf("@", index_a + 1 );
		if ( index_a_t != -1 ){
			return false;
		}
		/*
		 * ||head name@||name||@||address.end||next address
		 * address check
		 */
		index_p_t = 0;
		index_p = email.indexOf(".", index_p_t);
		if ( index_p == -1 || index_a > index_p || (index_p - index_a) == 1 
				|| index_p == email.length() - 1 ){
			return false;
		}
		index_pE = email.lastIndexOf(".");
		if ( index_pE == email.length() - 1 ){
			return false;
		}
		// reject two dots in a row anywhere after the first dot
		index_pT = index_p;
		// Walks each later dot and fails when two are adjacent, as in "a@b..com".
		do{
			int index_next = email.indexOf(".", index_pT + 1);
			if ( index_next == -1 ){
				break;
			}
			if ( ( index_next - index_pT) == 1 ){
				return false;
			}
			index_pT = index_next;
		}while ( true );
		/*
		 * check the head name.
		 */
		String emailName = email.substring(0, index_a);
		for (int index = 0; index < emailName.length(); index++){
			if ( !( Character.isLetterOrDigit(emailName.charAt(index))
                    || (emailName.charAt(index) == '_') ) ) {
				return false;
			}
		}
		
		// Text between the @ and the first dot, which therefore never contains a dot.
		String emailAddress = email.substring(index_a + 1, index_p);
		for (int index = 0; index < emailAddress.length(); index++){
			if ( !( Character.isLetterOrDigit(emailAddress.charAt(index))
                    || (emailAddress.charAt(index) == '_')
                    || (emailAddress.charAt(index) == '.')) ) {
				return false;
			}
		}
		// Everything after the first dot, which may hold further single dots such as "co.uk".
		String emailUrl = email.substring(index_p + 1, email.length());
		for (int index = 0; index < emailUrl.length(); index++){
			if ( !( Character.isLetterOrDigit(emailUrl.charAt(index))
                    || (emailUrl.charAt(index) == '_')
                    || (emailUrl.charAt(index) == '.')) ) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}
