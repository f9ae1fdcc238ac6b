/*
 * Serves as the home screen: it builds a three-button control, sends the user to the camera, an
 * image picker or an on-demand list, and hands the chosen image's file path to
 * PictureToPDFActivity. Each button starts an activity for result, and onActivityResult resolves
 * and checks the returned file before forwarding it under the filePathString key. The camera path
 * is stored in the static mCameraPicPath before the camera starts and read back when it returns,
 * with onSaveInstanceState and onCreate carrying it over a restart. Shared preference flags, reset
 * in onCreate and read in onResume, show or hide the banner and its cancel button.
 */
package com.zaltero.android.shot2pdf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zaltero.android.shot2pdf.pdfview.HomeControlView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;

public class PDF_CameraActivity extends Activity {

	private static final String TAG = "PDF_CameraActivity";
	
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private static boolean mIsFirstLogin = true;
	private static final int REQUEST_CAMERA = 0;
	private static final int REQUEST_ALBUM = 1;
	private static final int REQUEST_ONDEMAND = 2;

	private String mSelectPicPath;
	private ImageButton mAdCancelBTN;
	private RelativeLayout mAdRelativeLayout;
	/**
	 * Static, so the pending photo path outlives a recreated instance of this activity while the
	 * process lives; the saved instance state carries it over a restart of the process.
	 */
	public static String mCameraPicPath;
	private boolean mShowAD = true;
	
	private HomeControlView mControlView;
	
	/**
	 * IDs given to each HomeControlView.HomeButtonItem and handed back to onHomeButtonClick, which
	 * compares them to pick the activity to start.
	 */
	private static final int CAMERABUTTONID = 0;
	private static final int ALBUMBUTTONID = 1;
	private static final int ONDEMANDBUTTONID = 2;

	/**
	 * Chooses the banner link in the banner click handler: 0 and 1 both open creatorLinkString,
	 * and any other value keeps readerLinkString.
	 */
	private int mADSelectIndex = 0;
	private static int MSG_UPDATE_AD = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Fills the path only when the static field is empty, which is the case after the process
		// was restarted; within one process the static value wins.
		if (savedInstanceState != null && mCameraPicPath == null) {
			mCameraPicPath = savedInstanceState.getString(getString(R.string.filePathString));
		}

		mControlView = (HomeControlView)findViewById(R.id.homeSelectView);
		mControlView.setViewTipText(getString(R.string.pdfSpaceCameraString));
		
		mControlView.addButtonItem(new HomeControlView.HomeButtonItem(CAMERABUTTONID, getString(R.string.cameraString), R.drawable.camera_sel, R.drawable.camera_unsel));
		mControlView.addButtonItem(new HomeControlView.HomeButtonItem(ALBUMBUTTONID, getString(R.string.selPhotoString), R.drawable.photo_sel, R.drawable.photo_unsel));
		mControlView.addButtonItem(new HomeControlView.HomeButtonItem(ONDEMANDBUTTONID, getString(R.string.onDemandString), R.drawable.ondemand_sel, R.drawable.ondemand_unsel));
		
		mControlView.setOnHomeButtonClickListener(new HomeControlView.OnHomeButtonClickListener(){
			public void onHomeButtonClick(int itemID) {
				if (itemID == CAMERABUTTONID)
				{
					// Shots go to appName/picDir under external storage when it is mounted,
					// otherwise to the app's private files directory; mkdirs is attempted only
					// when the folder is missing.
					String dirName = getString(R.string.appNameString) + "/" + getString(R.string.picDirString);
					String dirPath;
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						File sdCardDir = Environment.getExternalStorageDirectory();

						File appDir = new File(sdCardDir.getAbsolutePath() + "/" + dirName);
						if (!appDir.exists()) {
							appDir.mkdirs();
						}
						dirPath = appDir.getPath();
					} else {
						dirPath = getFilesDir().getPath();
					}
					// Names the file from the current time to the second, so two shots taken
					// within the same second map to one path.
					String newname = DateFormat.format("yyyy-MM-dd kk.mm.ss", System.currentTimeMillis()).toString() + ".jpg";
					String filePath = dirPath + "/" + newname;

					// Set before the camera starts so onActivityResult can find the file the
					// camera writes.
					mCameraPicPath = filePath;

					Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					getImageByCamera.putExtra("camerasensorttype", 1);
					getImageByCamera.putExtra("autofocus", true);
					getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraPicPath)));
					try {
						// If no activity handles the intent or starting it throws, the catch shows
						// the open-camera-failed toast instead.
						startActivityForResult(getImageByCamera, REQUEST_CAMERA);
						return;
					}catch (Exception e) {
						Toast.makeText(PDF_CameraActivity.this, getString(R.string.openCameraFailString), Toast.LENGTH_SHORT).show();
					}
				}
				else if (itemID == ALBUMBUTTONID)
				{
					// Asks any openable image source; the returned URI is turned into a file path
					// in the REQUEST_ALBUM branch of onActivityResult.
					Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);  
					getImage.addCategory(Intent.CATEGORY_OPENABLE);
					getImage.setType("image/*"); 
					

					startActivityForResult(getImage, REQUEST_ALBUM);
					return;
				}
				else if (itemID == ONDEMANDBUTTONID)
				{
					startActivityForResult(new Intent(PDF_CameraActivity.this, OnDemandListViewActivity.class), REQUEST_ONDEMAND);
				}
			}
		});
		
		mControlView.setOnHomePDFListClickListener(new HomeControlView.OnHomePDFListClickListener(){
			public void onHomePDFListClick() {
				Intent intent = new Intent(PDF_CameraActivity.this, PDFListViewActivity.class);
				startActivity(intent);
			}
		});

		mControlView.setOnHomeAboutClickListener(new HomeControlView.OnHomeAboutClickListener(){
			
			public void onHomeAboutClick() {
				Intent intent = new Intent(PDF_CameraActivity.this, AboutViewActivity.class);
				startActivity(intent);
			}
		});

		mAdCancelBTN = (ImageButton) findViewById(R.id.homeAdCancelBtn);
		mAdCancelBTN.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Hides the banner and stores isCloseAD as true so onResume keeps it hidden;
				// onCreate writes the flag back to false, so this holds only until the next
				// create.
				mAdRelativeLayout.setVisibility(View.INVISIBLE);
				SharedPreferences perfer = getSharedPreferences(
						getString(R.string.shareFileString), Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = perfer.edit();
				editor.putBoolean(getString(R.string.isCloseADString), true);
				editor.commit();
				mShowAD = false;
			}
		});

		mAdRelativeLayout = (RelativeLayout) findViewById(R.id.homeAdImageView);
		mAdRelativeLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String urlString = getString(R.string.readerLinkString); 
				if (mADSelectIndex == 0)
				{
					urlString = getString(R.string.creatorLinkString); 
				}
				else
				if (mADSelectIndex == 1)
				{
					urlString = getString(R.string.creatorLinkString); 
				}
				
				// When that package is absent any browser opens the link; with none the exception
				// is caught and the failure toast shown.
				Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.browser");
				if (intent == null) intent = new Intent();
				try
				{
					Uri uri = Uri.parse(urlString);
					intent.setAction(Intent.ACTION_VIEW); 
					intent.addCategory(Intent.CATEGORY_DEFAULT); 
					intent.setData(uri); 
					startActivity(intent);
				}catch (Exception e) {
					Toast.makeText(PDF_CameraActivity.this, getString(R.string.openLinkFailString), Toast.LENGTH_SHORT).show();
				}
			}
		});

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		int controlViewW = 400;
		int controlViewH = 550;
		if (controlViewW > screenWidth || controlViewH > screenHeight)
		{
			// On a 360-pixel-wide screen the width becomes 320 and the height 320/3*4 = 106*4 =
			// 424, because the integer division truncates before multiplying.
			controlViewW = screenWidth-40;
			controlViewH = controlViewW/3*4;
			mControlView.setHeightScreen(false);
		}

		// Centers horizontally and sets the top a third of the free height down; a 720x1280 screen
		// keeps 400x550, giving startX 160 and startY 730/3 = 243.
		int startX = (screenWidth-controlViewW)/2;
		int startY = (screenHeight-controlViewH)/3;
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(controlViewW, controlViewH);
		layoutParams.setMargins(startX, startY, 0, 0);
		mControlView.setLayoutParams(layoutParams);
		
		Bitmap adBitmap;
		// Screens wider than 500 pixels get the larger banner image.
		if (screenWidth > 500)
		{
			adBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.h_ad2);
		}
		else
		{

			adBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.ad2);
		}
		mAdRelativeLayout.setBackgroundDrawable(new BitmapDrawable(adBitmap));
		
		// load login info.
		SharedPreferences perfer = getSharedPreferences(getString(R.string.shareFileString),Activity.MODE_PRIVATE);
		// When hasUsedString is false the help screen opens on top of this one.
		boolean isLoad = perfer.getBoolean(getString(R.string.hasUsedString), false);
		boolean isCloseAD = perfer.getBoolean(getString(R.string.isCloseADString), false);
		SharedPreferences.Editor editor = perfer.edit();

		// Both flags are written false on every create, so onResume hides the cancel button and
		// shows the banner unless something sets them true after this point.
		editor.putBoolean(getString(R.string.isCloseADString), false);
		editor.putBoolean(getString(R.string.isSignInString), false);
		editor.commit();
		mIsFirstLogin = false;
		if (!isLoad) {
			startActivity(new Intent(this, HelpViewActivity.class));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "onActivityResult");
		ContentResolver resolver = getContentResolver();
		// Runs for any resultCode. A shot counts only if the camera wrote the file at
		// mCameraPicPath, since EXTRA_OUTPUT sends the image there instead of into data; the
		// platform may leave an empty file there when no shot is taken.
		if (requestCode == REQUEST_CAMERA) {
			try {
				super.onActivityResult(requestCode, resultCode, data);
				File file = new File(mCameraPicPath);
				if (file.length() > 0) {
					mSelectPicPath = file.getPath();

					// Broadcasting a media scan lets gallery apps list the new photo; the PDF
					// screen then opens with its path.
					Uri localUri = Uri.fromFile(file);
					Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
					sendBroadcast(localIntent);
					
					Intent intent = new Intent(this, PictureToPDFActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString(getString(R.string.filePathString), mSelectPicPath);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else
		if (requestCode == REQUEST_ALBUM && resultCode == Activity.RESULT_OK)
		{
			try {
				// If data or its URI is null, the outer catch shows the open-failed toast.
				Uri originalUri = data.getData();
				String filePathString = originalUri.toString();
				try {
					// The query maps a media-store URI to its file path; if it throws, the URI
					// string itself is kept as the path and the checks below decide.
					String[] proj = { MediaStore.Images.Media.DATA };
					// 好像是android多媒体数据库的封装接口，具体的看Android文档 
					Cursor cursor = managedQuery(originalUri, proj, null, null, null); 
					// column index of the file path
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
					// 将光标移至开头 ，这个很重要，不小心很容易引起越界 
					cursor.moveToFirst(); // 最后根据索引值获取图片路径 
					filePathString = cursor.getString(column_index);
				}catch (Exception e) {
					e.printStackTrace();
				}

				// A path that does not exist but holds a % is taken as URL-encoded and decoded as
				// UTF-8, so a%20b.jpg becomes a b.jpg.
				if (!new File(filePathString).exists() && (filePathString.indexOf("%") != -1))
				{//decode a URL-encoded path
					mSelectPicPath = URLDecoder.decode(filePathString, "utf-8");
				}
				else
				{
					mSelectPicPath = filePathString;
				}
				
				if (mSelectPicPath.indexOf("/") != -1)
				{
					mSelectPicPath = mSelectPicPath.substring(mSelectPicPath.indexOf("/"), mSelectPicPath.length());
				}


				// With no dot, lastIndexOf gives -1, so the whole path becomes the extension. The
				// test below is a substring search in picFormString, so any extension that appears
				// anywhere in that string passes.
				String exSting = mSelectPicPath.substring(mSelectPicPath.lastIndexOf(".")+1, mSelectPicPath.length()).toLowerCase();//file extension
				String picFormat = getString(R.string.picFormString).toLowerCase();
				if (picFormat.indexOf(exSting) == -1)
				{
					Toast.makeText(this, getString(R.string.fileFormatErrorString), Toast.LENGTH_SHORT).show();
				}
				else
				{
					if (new File(mSelectPicPath).exists())
					{//check file header code if it is pic file
						try {
							FileInputStream inputStream = new FileInputStream(mSelectPicPath);
							// Joins the decimal values of the first two bytes as text and parses
							// the result; bytes 0x12 and 0x05 give 18 and 5, so 185, which is not
							// among the accepted values.
							byte[]    b    =    new    byte[2];  
							String    filecode="";  
							// An empty file makes read return -1, which skips the header test and
							// still forwards the file; I/O errors below are only logged, and the
							// file is forwarded as well.
							if(inputStream.read(b)    !=    -1){
								for    (int    i    =    0;    i    <    b.length;    i    ++    )    {  
									filecode    =    filecode    +    Integer.toString(b[i]    &    0xFF    );  
								}
								int type = Integer.parseInt(filecode);
								if(type != 255216 && type != 7173 && type != 6677 && type != 13780){
									inputStream.close();
									Toast.makeText(this, getString(R.string.openFaildString), Toast.LENGTH_SHORT).show();
									return;
								}
							}
							inputStream.close();

						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						Intent intent = new Intent(this, PictureToPDFActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString(getString(R.string.filePathString), mSelectPicPath);
						intent.putExtras(bundle);
						startActivity(intent);
					}
					else
					{
						Toast.makeText(this, getString(R.string.openFaildString), Toast.LENGTH_SHORT).show();
					}
				}

			}catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.openFaildString), Toast.LENGTH_SHORT).show();
			}
		}else
		if (requestCode == REQUEST_ONDEMAND && resultCode == Activity.RESULT_OK)
		{//download remote file info
			// Only an existing file at the returned path is forwarded; a missing one is passed
			// over without a message.
			Bundle showBundle = data.getExtras();
			boolean result = showBundle.getBoolean(getString(R.string.downloadSuccessString));
			mSelectPicPath = showBundle.getString(getString(R.string.filePathString));
			if (new File(mSelectPicPath).exists())
			{
				Intent intent = new Intent(this, PictureToPDFActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString(getString(R.string.filePathString), mSelectPicPath);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pending camera path so onCreate can restore it if the process is killed while
		// the camera runs.
		outState.putString(getString(R.string.filePathString), mCameraPicPath);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");

		SharedPreferences perfer = getSharedPreferences(getString(R.string.shareFileString),Activity.MODE_PRIVATE);
		// The isSignIn flag decides whether the banner's cancel button is visible.
		boolean isLoad = perfer.getBoolean(getString(R.string.isSignInString), false);
		if (!isLoad) {
			mAdCancelBTN.setVisibility(View.INVISIBLE);
		}
		else
		{
			mAdCancelBTN.setVisibility(View.VISIBLE);
		}

		boolean isCloseAD = perfer.getBoolean(getString(R.string.isCloseADString), false);
		// A banner closed earlier stays hidden when this screen comes back.
		if (isCloseAD) {
			mAdRelativeLayout.setVisibility(View.INVISIBLE);
			mShowAD = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mShowAD = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press ends the whole process rather than finishing only this activity,
		// which also drops static state such as mCameraPicPath.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			System.exit(0);
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
