/*
 * Lists the files stored for the signed-in account on a remote service and lets the user open,
 * rename or delete them, with sign-in and sign-out kept in shared preferences. onCreate either
 * starts the sign-in activity for a result or loads the saved credentials and calls initListView.
 * Every remote call runs on a new Thread, which writes its outcome into mFileInfo, mFileData and
 * mLastErrorMsg and then posts runnableUi through mHandler. Each action sets mCurHandle (and
 * usually mCurSelectIndex) before starting its thread, and runnableUi branches on that value and
 * resets it, so these fields describe one operation at a time.
 */
package com.zaltero.android.shot2pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltero.android.shot2pdf.ondemand.OnDemandHandler;
import com.zaltero.android.shot2pdf.ondemand.OnDemandHandler.FILEINFO;
import com.zaltero.android.shot2pdf.pdfview.pdfadapter.FileListAdapter;
import com.zaltero.android.shot2pdf.pdfview.pdfadapter.FileListAdapter.ListItemData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class OnDemandListViewActivity extends Activity  
{
	/**
	 * Bytes of the last downloaded file, read by runnableUi's item branch to write the local copy.
	 */
	private byte[] 										mFileData;
	private TextView                                    mEmailText;
	private ListView                              		mListView;
	private ImageButton									mHomeBTN;
	private String										mEmail;
	private String										mPassword;
	/**
	 * Set by initListView; onActivityResult uses it so that a cancelled sign-in closes the
	 * activity only when no list has been loaded yet.
	 */
	private boolean										bHasInit;
	/**
	 * Filled by the worker threads; a non-empty value makes runnableUi show an error dialog
	 * instead of the success path.
	 */
	private String										mLastErrorMsg;
	/**
	 * Row the current download, rename or delete refers to; -1 when none.
	 */
	private int											mCurSelectIndex;
	private ProgressBar 								mProgressBar;
	/**
	 * Modal progress dialog for download, rename and delete, dismissed by the worker thread just
	 * before it posts runnableUi.
	 */
	ProgressDialog 										mDialog;
	private ArrayList<FILEINFO>							mFileInfo;
	/**
	 * Created in onCreate on the main thread, so runnableUi posted from worker threads runs on the
	 * UI thread.
	 */
	private Handler										mHandler;
	/**
	 * Which UIHANDLE_ value the next runnableUi run should handle.
	 */
	private int											mCurHandle;
	private final int									UIHANDLE_NULL = 0;
	private final int									UIHANDLE_INIT = 1;
	private final int									UIHANDLE_ITEM = 2;
	private final int									UIHANDLE_RENAME = 3;
	private final int									UIHANDLE_DELETE = 4;
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	private final int									ONDEMAND_ACTIVITY = 0;
	private final int                                   PICTOPDF_ACTIVITY = 1;
    
	public OnDemandListViewActivity( )
	{
		mCurHandle = UIHANDLE_NULL;
		mCurSelectIndex = -1;
		mHandler = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ondemandlistview);
		mHandler = new Handler();
		mFileInfo = new ArrayList<FILEINFO>();

		mProgressBar = (ProgressBar)this.findViewById(R.id.onDemandProgress);
		mProgressBar.setVisibility(View.INVISIBLE);
		
		mEmailText = (TextView)this.findViewById(R.id.onDemandTitleView);
		// Tapping the account name offers switching user, which reopens sign-in for a result, or
		// signing out.
		mEmailText.setOnClickListener( new android.view.View.OnClickListener(){
			public void onClick(View v){
				CharSequence[] items ={getString(R.string.swithUserString),getString(R.string.signOutString)};
	            AlertDialog.Builder builder = new AlertDialog.Builder(OnDemandListViewActivity.this);
	            builder.setTitle(R.string.onDemandCMString)
	            .setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
					    switch(which)
					    {
					        case 0:
					        {
					        	Intent intent = new Intent( OnDemandListViewActivity.this, SignInOndemandActivity.class );
								startActivityForResult( intent, ONDEMAND_ACTIVITY );
					            break;
					        }
	
					        case 1:
					        {
					        	 SharedPreferences uiState = getSharedPreferences( getString( R.string.shareFileString ), MODE_PRIVATE );
					        	 SharedPreferences.Editor editor = uiState.edit( );
								 editor.putString( getString( R.string.emailString ), "" );
								 editor.putString( getString( R.string.passwordString ), "" );
								 editor.putBoolean( getString( R.string.isSignInString ), false );
					      	     // The cleared email, password and sign-in flag are written before
					      	     // finish, so the next launch sees the user as signed out and goes
					      	     // to sign-in.
					      	     editor.commit( );
					      	   finish();
					            break;
					        }
					    }
					}
				});
	           
	            builder.show();
			}
		});
		
		mHomeBTN = (ImageButton)findViewById( R.id.ondemandHomeButton );
		mHomeBTN.setOnClickListener( new android.view.View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent( OnDemandListViewActivity.this, PDF_CameraActivity.class);		
				// FLAG_ACTIVITY_CLEAR_TOP brings back an existing camera activity and finishes the
				// activities above it, including this one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
				startActivity(intent);
			}
		});
		
		mListView = (ListView)this.findViewById( R.id.onDemandListView );
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener( ){

			public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
			{
				mDialog = ProgressDialog.show(OnDemandListViewActivity.this, "Please wait..." , "Downloading a file.", true );
				mCurSelectIndex = position;
				mCurHandle = UIHANDLE_ITEM;
				
                // The id is read on the UI thread, while position still matches mFileInfo.
                final String fileId = mFileInfo.get(position).getFileId();
                
				new Thread()
				{
					@Override
					public void run( )
					{
						try
						{
                            mFileData = OnDemandHandler.FileDownload(mEmail, mPassword, fileId, "1", "0");
                            mLastErrorMsg = OnDemandHandler.GetLastErrorMsg();
						}
						catch (Exception e)
						{
							e.printStackTrace( );
							// Falls back to toString when the exception has no message, so
							// runnableUi's non-empty check still reports the failure.
							mLastErrorMsg = e.getMessage( ) != null ? e.getMessage( ) : e.toString( );
						}

						// When the activity is finishing, nothing is dismissed or posted, so
						// runnableUi never touches a closing window.
						if ( isFinishing( ) )
						{
							Log.v( "OnDemandListViewActivity", "isFinishing false" );
						}
						else
						{
							mDialog.dismiss();
							mHandler.post(runnableUi);
						}
					}
				}.start();

			}
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener( ){

			public boolean onItemLongClick(AdapterView< ? > parent, final View view, final int position, long id)
			{
				final FILEINFO listItem = mFileInfo.get(position);
	            CharSequence[] items ={getString(R.string.renameString),getString(R.string.deleteString)};
	            // The dialog title is only the last path segment of the entry's path.
	            String fileName = mFileInfo.get(position).getFilePath();
	            File file = new File( fileName );
	            AlertDialog.Builder builder = new AlertDialog.Builder(OnDemandListViewActivity.this);
	            builder.setTitle(file.getName())
	            .setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
					    switch(which)
					    {
					        case 0:
					        {
					        	renameFile( listItem, view, position );
					            break;
					        }
	
					        case 1:
					        {
					        	deleteFile( listItem, position );
					            break;
					        }
					    }
					}
				});
	           
	            builder.show();
				// Returning true consumes the long press so the plain item click does not also
				// start a download.
				return true;
			}
		});
		
        // The stored sign-in flag decides between the sign-in flow and loading the list directly.
        SharedPreferences uiState = getSharedPreferences( getString( R.string.shareFileString ), MODE_PRIVATE );
        boolean bLogin = uiState.getBoolean( getString( R.string.isSignInString ), false );
		if ( !bLogin )
		{
			Intent intent = new Intent( OnDemandListViewActivity.this, SignInOndemandActivity.class );
			startActivityForResult( intent, ONDEMAND_ACTIVITY );
		}
		else
		{
			mEmail = uiState.getString( getString( R.string.emailString ), "" );
			mPassword = uiState.getString( getString( R.string.passwordString ), "" );
			mEmailText.setText( Html.fromHtml("<u>" + mEmail + "</u>") );
			initListView( );
		}
	}
	
	/**
	 * Shows an edit dialog prefilled with the name without extension; on OK the trimmed name plus
	 * the original extension is shown in the row at once and sent to the server, and mFileInfo is
	 * updated only if the server accepts.
	 */
	void renameFile( final FILEINFO listItem, final View view, final int pos )
	{
		String okString = getString( R.string.okString ) ;
		String cancelString = getString( R.string.cancelString ) ;
		final EditText edit = new EditText(this) ;
		edit.addTextChangedListener( new TextWatcher( )
		{

			public void afterTextChanged(Editable s)
			{
				int length = s.length( );
				int select_start = edit.getSelectionStart( );
				
				// With the cursor at the start or an empty field, no filtering is done.
				if(select_start == 0 || length == 0)
					return;
				
				// drop characters that are not allowed in file names, wherever a paste put them
				char e;
				for( int i = 0; i < length; i++ )
				{
					e = s.charAt( i ); 
					if(e == '<'  || e == '>' || e == '/' || e == '\\' || 
					   e == '\"' || e == '|' || e == '?' || e == '*' || e == ':'  )
					{
						// Changing the Editable here re-enters afterTextChanged with the shorter
						// text, so several disallowed characters are removed one per call.
						s.delete( i, i + 1 );
						return;
					}
				}
				
				if(length> 50)
				{
					// Removes the character just before the cursor, normally the one just typed;
					// typing a 51st character at the end puts the cursor at 51 and deletes index
					// 50.
					s.delete( select_start - 1, select_start );
					return;
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
	
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		} );
		
		// The extension keeps its dot, so "/x/scan.jpg" gives ".jpg", and nameString gives "scan".
		final String exName = listItem.getFilePath( ).substring(listItem.getFilePath().lastIndexOf("."), listItem.getFilePath().length());
		File file = new File( listItem.getFilePath( ) );
		String nameString = file.getName().substring(0, file.getName().lastIndexOf("."));
		edit.setText( nameString );
		edit.setMaxLines(50);
		
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setTitle( R.string.renameString );
		builder.setView( edit );
		builder.setPositiveButton( okString, new DialogInterface.OnClickListener( )
		{

			public void onClick(DialogInterface dialog, int which)
			{
				String text = edit.getText( ).toString( );
	
				// Only spaces are trimmed, first leading then trailing; an all-space entry becomes
				// empty and the dialog closes without any request.
				while ( text.length( ) != 0 && text.charAt( 0 ) == ' ' )
				{
					text = text.substring( 1, text.length( ) );
				}
	
				while ( text.length( ) != 0 && text.charAt( text.length( ) - 1 ) == ' ' )
				{
					text = text.substring( 0, text.length( ) - 1 );
				}
	
				if ( text.length( ) != 0 )
				{
					mDialog = ProgressDialog.show(OnDemandListViewActivity.this, "Please wait..." , getString(R.string.updateFileNameString), true);
					mCurSelectIndex = pos;
					mCurHandle = UIHANDLE_RENAME;
					
					// For example "  my scan " becomes "my scan" and then "my scan.jpg".
					text = text + exName;
					TextView textView = (TextView)view.findViewById( R.id.child_text1 );
					textView.setText( text );
					String fileId = listItem.getFileId( );
					String filePath = listItem.getFilePath( );
					File oldFile = new File( filePath );
					File folder = oldFile.getParentFile( );

					String filePath_new;
					// Avoids a doubled slash: folder "/a" yields "/a/my scan.jpg", and a folder
					// path already ending in "/" is joined directly.
					if ( folder.getPath().lastIndexOf("/") == folder.getPath().length()-1 )
					{
						filePath_new = folder.getPath( ) + text;
					}
					else
					{
						filePath_new = folder.getPath( ) + "/" + text;
					}
					
					final String fileId2 = mFileInfo.get(pos).getFileId( );
					// The replacement entry keeps the id and size; only the path changes.
					final FILEINFO newListItem = new FILEINFO(listItem.getFileId( ), filePath_new, listItem.getFileSize( ) );
					final String fileName = text;
					new Thread( )
					{

						public void run( )
						{
							try
							{
								File file = new File( fileName );
								// The server receives the name without extension, "my scan" for
								// "my scan.jpg".
								String nameString = file.getName().substring( 0, file.getName().lastIndexOf(".") );
								if ( OnDemandHandler.RenameFile( mEmail, mPassword, "1", fileId2, nameString ) )
								{
									// On refusal the entry stays as it was, so the rebuild in
									// runnableUi puts back the old name over the row text set
									// above.
									mFileInfo.set( pos, newListItem );
								}
								mLastErrorMsg = OnDemandHandler.GetLastErrorMsg( );
							}
							catch ( Exception e )
							{
								e.printStackTrace( );
								mLastErrorMsg = e.getMessage( );
							}
							if ( isFinishing( ) )
							{
								Log.v( "OnDemandListViewActivity", "isFinishing false" );
							}
							else
							{
								mDialog.dismiss();
								mHandler.post(runnableUi);
							}
						}
					}
					.start( );
				}
			}
		} );
		
		builder.setNegativeButton( cancelString, new DialogInterface.OnClickListener( )
		{

			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss( );
			}
		} );

		Dialog dialog = builder.create( );
		dialog.show( );
	}
	
	/**
	 * Deletes the entry at pos on the server and removes it from mFileInfo only when the server
	 * reports success.
	 */
	void deleteFile( FILEINFO listItem, final int pos )
	{
		mDialog = ProgressDialog.show(OnDemandListViewActivity.this, "Please wait..." , getString(R.string.deleteFileString), true);
		mCurSelectIndex = pos;
		mCurHandle = UIHANDLE_DELETE;
		
		// Captured on the UI thread before the worker starts, like the download id.
		final String fileId = mFileInfo.get(pos).getFileId( );
		

		new Thread( ){

			public void run( )
			{
				try
				{
					if ( OnDemandHandler.DeleteFile( mEmail, mPassword, "1", fileId ) )
					{
						mFileInfo.remove( pos );
					}
					mLastErrorMsg = OnDemandHandler.GetLastErrorMsg( );
				}
				catch ( Exception e )
				{
					e.printStackTrace( );
					mLastErrorMsg = e.getMessage( );
				}
				if ( isFinishing( ) )
				{
					Log.v( "OnDemandListViewActivity", "isFinishing false" );
				}
				else
				{
					mDialog.dismiss();
					mHandler.post(runnableUi);
				}
			}
		}.start( );
	}

	/**
	 * Runs on the main thread through mHandler and finishes whichever operation mCurHandle names.
	 */
	Runnable runnableUi=new Runnable(){

	    @Override
	    public void run() {
	        //更新界面
	    	if(mCurHandle == UIHANDLE_INIT)
	    	{
	    		mProgressBar.setVisibility(View.INVISIBLE);
				// The list is rebuilt even when loading failed, showing whatever mFileInfo holds.
				initListData();
				// An error message takes precedence over the empty-list notice, so a failed load
				// never shows "list is empty".
				if(mLastErrorMsg != null &&  mLastErrorMsg.length() != 0 )
				{
					showAlertDialog( getString(R.string.errorString), mLastErrorMsg, false );
				}
				else if(mFileInfo.size()==0)
				{
					Toast.makeText(OnDemandListViewActivity.this, getString(R.string.listIsEmptyString), Toast.LENGTH_SHORT).show();
				}
	    	}
	    	else if(mCurHandle==UIHANDLE_RENAME || mCurHandle==UIHANDLE_DELETE )
			{
				// a refused rename or delete leaves mFileInfo as it was, so the rows are rebuilt either way
				initListData();
				if(mLastErrorMsg != null &&  mLastErrorMsg.length() != 0 )
				{
					showAlertDialog( getString(R.string.errorString), mLastErrorMsg, false );
				}
			}
			else if(mCurHandle==UIHANDLE_ITEM)
			{
				if(mLastErrorMsg != null &&  mLastErrorMsg.length() != 0 )
				{
					showAlertDialog( getString(R.string.errorString), mLastErrorMsg, false );
				}
				else if(mFileData != null)
				{
					// The copy goes to the app's picture folder on mounted external storage,
					// otherwise to the internal files directory.
					String pic_path=getString(R.string.appNameString)+"/"+getString(R.string.picDirString);
					String savePath; 
	        		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))    
	        		{
	        			File sdDir = Environment.getExternalStorageDirectory();
	        			File dir =new File(sdDir.getAbsolutePath()+"/"+pic_path);    
            			if(dir.exists()==false)
            			{
            				// mkdirs also creates the missing parent folder.
            				dir.mkdirs();
            			}
            			
	        			savePath = dir.getPath(); 
	        		} 
	        		else 
	        		{
	        			savePath = OnDemandListViewActivity.this.getFilesDir().getPath();
	        		}

	        		File file = new File( mFileInfo.get(mCurSelectIndex).getFilePath());
	        		// The local file keeps the last path segment of the remote entry's path.
	        		String pic = savePath+"/"+file.getName();

	        		FileOutputStream fos = null;
	        		try
	        		{
	        			fos = new FileOutputStream(pic);
	        			fos.write(mFileData);
	        			fos.close();
					    Intent intent = new Intent( OnDemandListViewActivity.this, PictureToPDFActivity.class);
						Bundle bundle = new Bundle();
	                    bundle.putString(getString(R.string.filePathString), pic);
	                    intent.putExtras(bundle);
				        // The saved local path is handed to the picture-to-PDF screen, whose
				        // result returns under PICTOPDF_ACTIVITY.
				        startActivityForResult(intent, PICTOPDF_ACTIVITY );
	        		}
	        		catch (IOException e)
	        		{
	        			e.printStackTrace();
	        			// The stream is closed on failure as well; a second error while closing is
	        			// ignored, and the user sees the save-failed message.
	        			try { if (fos != null) fos.close(); } catch (IOException e2) { }
	        			showAlertDialog( getString(R.string.errorString), getString(R.string.saveFailedString), false );
	        		}
				}
				
				// Cleared after every download result, whether it opened, failed or returned no
				// data.
				mCurSelectIndex = -1;
			}
			// Reset for every branch, so a later stray post does nothing.
			mCurHandle = UIHANDLE_NULL;	
			}
	};
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == ONDEMAND_ACTIVITY && resultCode==Activity.RESULT_OK)
		{
			Bundle showBundle = data.getExtras();
			// The email comes from the result extras, but the password is read back from the
			// shared preferences.
			mEmail = showBundle.getString(getString(R.string.emailString));
			mPassword = getSharedPreferences( getString( R.string.shareFileString ), MODE_PRIVATE ).getString( getString( R.string.passwordString ), "" );
			boolean bLogin = showBundle.getBoolean(getString(R.string.isSignInString));
			mEmailText.setText( Html.fromHtml("<u>" + mEmail + "</u>") );
			initListView( );
		}
		else if(requestCode == ONDEMAND_ACTIVITY && !bHasInit)
		{
			finish();
		}
		else if(requestCode == PICTOPDF_ACTIVITY && resultCode==Activity.RESULT_OK)
		{
			Bundle showBundle = data.getExtras();
			// The PDF screen can ask for a return home, which closes this activity as well.
			boolean bHome = showBundle.getBoolean(getString(R.string.isHomeString));	
			if(bHome)
				finish();
		}
    }
	
	/**
	 * Installing an empty adapter and clearing mFileInfo empties the rows at once; the progress
	 * bar stays visible until runnableUi hides it.
	 */
	private void initListView( )
	{
		FileListAdapter listAdapter = new FileListAdapter(this);
		mListView.setAdapter(listAdapter);
		bHasInit = true;
		mFileInfo.clear();
		mProgressBar.setVisibility(View.VISIBLE);
		
		mCurHandle = UIHANDLE_INIT;
		new Thread( )
		{

			public void run( )
			{
				try
				{
					// The returned list replaces mFileInfo entirely instead of being merged into
					// it.
					mFileInfo = OnDemandHandler.GetJPGFileList(mEmail, mPassword, "1", "0");
					mLastErrorMsg = OnDemandHandler.GetLastErrorMsg( );
				}
				catch ( Exception e )
				{
					e.printStackTrace( );
					mLastErrorMsg = e.getMessage( );
				}
				if ( isFinishing( ) )
				{
					Log.v( "OnDemandListViewActivity", "isFinishing false" );
				}
				else
				{
					mHandler.post(runnableUi);
				}
			}
		}
		.start( );
	}
	
	/**
	 * Builds a fresh adapter from mFileInfo, one row per entry with its path and a formatted size,
	 * and replaces the list's adapter.
	 */
	private void initListData()
	{
		FileListAdapter listAdapter = new FileListAdapter(this);
		double d;
		String dString;
		for (int i = 0; i < mFileInfo.size( ); i++ )
		{
			String filePath = mFileInfo.get( i ).getFilePath( );
			d = mFileInfo.get( i ).getFileSize( );
			dString = "Byte";
			
			// The size is divided by 1024 at most twice. For 1536 bytes, 1.5 exceeds 1.000001,
			// giving "1.50KByte", and 1.5/1024 stays in KByte; exactly 1024 bytes gives 1.0, which
			// stays "1024.00Byte".
			if(d/1024.0 > 1.000001)
			{
				d = d/1024.0;
				dString = "KByte";
			}
			
			if(d/1024.0 > 1.000001)
			{
				d = d/1024.0;
				dString = "MByte";
			}
			
			// String.format uses the default locale, so the decimal separator follows the device
			// settings.
			String t_string = String.format("%.2f", d);
			String fileSize = t_string + dString;
			ListItemData itemData = new ListItemData(filePath, fileSize, R.drawable.img, false, false, false );
			listAdapter.addListItemData( itemData );
		}
		
		mListView.setAdapter(listAdapter);
	}
	
	/**
	 * Shows a title and message with a single OK button that only dismisses the dialog.
	 */
	private void showAlertDialog( String title, String content, boolean closeDialog )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( OnDemandListViewActivity.this );
		builder.setTitle( title );
		builder.setMessage( content );
		builder.setInverseBackgroundForced( true );
		builder.setPositiveButton( R.string.okString, new DialogInterface.OnClickListener( ){

			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss( );
			}
		} );

		Dialog dialog = builder.create( );
		dialog.show( );
	}
}
