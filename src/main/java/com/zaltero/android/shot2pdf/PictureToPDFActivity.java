/*
 * Shows one picture, given as a file path in the starting intent, and lets the user rotate it,
 * turn it into a single-page PDF, save it to the album as PNG or share it as JPEG. The decoded
 * original stays in myBitmap and the latest rotated copy in mTempBitmap, and every export reads
 * mTempBitmap first and falls back to myBitmap. PDF creation, album saving and upload run on plain
 * threads under a ProgressDialog and report back through runOnUiThread or mHandler posts. An
 * advertising banner can be hidden for good through a shared-preferences flag, which onResume and
 * setViewLayout read back to collapse it.
 */
package com.zaltero.android.shot2pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltero.android.shot2pdf.ondemand.OnDemandHandler;
import com.zaltero.android.shot2pdf.pdfview.TabButtonView;
import com.zaltero.android.shot2pdf.pdfview.pdfadapter.DialogListAdapter;
import com.zaltero.android.shot2pdf.picture2pdf.Picture2PDF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PictureToPDFActivity extends Activity {

    private static final String TAG			          = "PictureToPDFActivity";
    private static int         MSG_UPDATE_AD	          = 1;
    
    /**
     * Tab ids; InitTabButtonView registers these exact values and the click switch in onCreate
     * dispatches on them, so the two must change together.
     */
    private static final int TAB_TOPDF                = 0;
    private static final int TAB_RETROGRADE           = 1;
    private static final int TAB_PROGRADE             = 2;
    private static final int TAB_SHARE                = 3;
    
    private static final int       DIALOG           = 1;
    /**
     * Request codes for startActivityForResult; onActivityResult acts on SIGNIN_ACTIVITY and
     * PDFLIST_ACTIVITY, while results for SHARE_ACTIVITY fall through both branches.
     */
    private static final int       SIGNIN_ACTIVITY  = 1;
    private static final int       SHARE_ACTIVITY   = 2;
    private static final int       PDFLIST_ACTIVITY = 3;
    
    ProgressDialog                    mDialog;
    private ImageView                 mImageView;
    private TextView                  mTitleView;
    private TabButtonView             mTabButtonView;
    private ImageButton               mHomeButton;
    
    private ImageButton               mADCloseButton;
    private RelativeLayout            mADLayout;
    
    /**
     * Picture decoded from the source file; rotations are always rebuilt from it, so repeated
     * turns never stack resampling loss.
     */
    private Bitmap                    myBitmap        = null;
    /**
     * Rotated copy of myBitmap, or null while the picture has not been turned; every export checks
     * it first to decide which picture to write.
     */
    private Bitmap                    mTempBitmap     = null;
    /**
     * Total rotation in degrees: +90 per clockwise turn and −90 per counter-clockwise turn, with
     * no wrap-around, so it can be negative or above 360; Matrix.postRotate accepts any angle.
     */
    private int                       mRotate         = 0;
    private byte[]                    mContent        = null;
    /**
     * Path of the source picture file; its base name is reused for the PDF, PNG and JPEG outputs.
     */
    private String                    mTempBmpPath    = null;
    /**
     * Created on the UI thread in onCreate, so runnables posted to it from worker threads run on
     * the UI thread where toasts and dialogs may be shown.
     */
    private Handler                   mHandler        = null;
    private String                    mErrorMsg;
    /**
     * Result flags written by worker threads and read by uploadRunnableUi and saveRunnableUi after
     * the post.
     */
    private boolean                   mUploadSuccess  = false;
    private boolean                   mSaveSuccess    = false;
    private boolean                   mShowAD         = true;
    private int                       mADSelectIndex  = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

	setContentView(R.layout.picturetopdf);

	mImageView = (ImageView) findViewById(R.id.pictureView);
	mTitleView = (TextView)findViewById(R.id.titleTextView);
	mTabButtonView = (TabButtonView) findViewById(R.id.tabView);
	mHomeButton = (ImageButton)findViewById(R.id.homeButton);
	mADCloseButton = (ImageButton)findViewById(R.id.pdfAdCancelBtn);
	mADLayout = (RelativeLayout)findViewById(R.id.pdfAdImageView);
	// Needs to exist before any worker thread is started, since uploadPDFFile and onSaveToAlbum
	// post to it.
	mHandler = new Handler();
	  
	// Tabs are added before the listener so the ids it switches on are already registered.
	InitTabButtonView();
	mTabButtonView.setOnTabClickListener(new TabButtonView.OnTabClickListener()
	    {

		@Override
		public void onTabClick(int tabId)
		{
		    switch(tabId)
		{
		    case TAB_TOPDF:
			onPictureToPdf();
			break;
		    case TAB_RETROGRADE:
			onRetrograde();
			break;
		    case TAB_PROGRADE:
			onPrograde();
			break;
		    case TAB_SHARE:
			// The first call of showDialog builds the dialog through onCreateDialog; later calls
			// reuse that instance.
			showDialog(DIALOG);
			break;
		    default:
			break;
		}
		    
		}
	    });
	  
	mHomeButton.setOnClickListener(new View.OnClickListener()
	    {

		@Override
		public void onClick(View arg0)
		{
		    // Tells the caller to go home as well; onActivityResult below reads the same isHome
		    // flag from PDFListViewActivity and finishes this activity in turn, so the flag
		    // travels back along the whole chain.
		    Intent backIntent = new Intent();
		    Bundle bundle = new Bundle();
		    bundle.putBoolean(getString(R.string.isHomeString), true);
		    backIntent.putExtras(bundle);
		    setResult(Activity.RESULT_OK, backIntent);
		    finish();
		}
	    });
	  
	mADCloseButton.setOnClickListener(new View.OnClickListener()
	    {

		@Override
		public void onClick(View arg0)
		{
		    mADLayout.setVisibility(View.INVISIBLE);
		    // The close choice is persisted so onResume hides the banner again on later visits,
		    // not just for this instance.
		    SharedPreferences perfer = getSharedPreferences(getString(R.string.shareFileString), Activity.MODE_PRIVATE);
		    SharedPreferences.Editor editor = perfer.edit();
		    editor.putBoolean(getString(R.string.isCloseADString), true);
		    editor.commit();
		    // Registers the listener that collapses the banner height to zero; making it invisible
		    // alone would leave its empty space in the layout.
		    setViewLayout();
		    mShowAD = false;
		}
	    });
	  
	mADLayout.setOnClickListener(new View.OnClickListener()
	    {
		@Override
		public void onClick(View arg0)
		{
		    String urlString = getString(R.string.readerLinkString);
		    // Both branches pick the same link; any other index keeps the reader link.
		    if ( mADSelectIndex == 0 )
		    {
			urlString = getString(R.string.creatorLinkString);
		    }
		    else if ( mADSelectIndex == 1 )
		    {
			urlString = getString(R.string.creatorLinkString);
		    }
		 
		    // When that browser package is not installed, any browser opens the link; with none the
		    // exception is caught below and shows the fail toast.
		    Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.browser");
		    if (intent == null) intent = new Intent();
		    try
		    {
			Uri uri = Uri.parse(urlString);
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(uri);
			startActivity(intent);
		    }
		    catch(Exception e)
		    {
			Toast.makeText(PictureToPDFActivity.this, getString(R.string.openLinkFailString), Toast.LENGTH_SHORT).show();
		    }
		}
	    });
	 
	DisplayMetrics dm = new DisplayMetrics();   
	getWindowManager().getDefaultDisplay().getMetrics(dm);
	int screenWidth = dm.widthPixels;   
	int heightPixels = dm.heightPixels;
	 
	Bitmap adBitmap = null;
	// Screens wider than 500 pixels get the wider banner image; the 500 is compared against raw
	// pixels, not dp.
	if (screenWidth > 500)
	{
	  adBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.h_ad2); 
	}
	 
	else
	{
	  adBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ad2);
	}
	 
	mADLayout.setBackgroundDrawable(new BitmapDrawable(adBitmap));
	 
	// With no extras the activity closes at once; with extras but no path, or a path to a missing
	// file, it stays open with an empty image view.
	Bundle bundle = this.getIntent().getExtras();
	if (bundle != null)
	{
	    String filePath = bundle.getString(getString(R.string.filePathString));
	    if ( filePath != null )
	    {
		File file = new File(filePath);
		if ( file.exists() )
		{
		    try
		    {
			mTempBmpPath = filePath;
		    	BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		    	// Example: a 1.5 MB file gives fileLen ≈ 1.43, above the threshold, so a 4000×3000
		    	// photo decodes as 1000×750; a 900 KB file decodes at full size.
		    	bitmapOptions.inSampleSize = 1;
			 
		    	// files larger than about 1 MB are decoded at a quarter of their size
		    	double fileLen = file.length()/(1024.0*1024.0);
		    	if( fileLen > 1.000001 )
		    	{
		    	    bitmapOptions.inSampleSize = 4;
		    	}
			 
		    	// A file that exists but cannot be decoded yields null, and the activity closes
		    	// rather than show nothing.
		    	myBitmap = BitmapFactory.decodeFile(mTempBmpPath, bitmapOptions);
		    	if ( myBitmap == null )
		    	{
		    	    finish();
		    	}
		    	else
		    	{
		    	    mImageView.setImageBitmap(myBitmap);
		    	}
		    }
		    catch(Exception e)
		    {
			e.printStackTrace();
		    }
		 
		}
	    }
	}
	 
	else
	{
	    finish();
	}
    }

    @Override
    public void onStart() {
	super.onStart();
    }
    
    @Override
    public void onResume(){
	super.onResume();
	
	SharedPreferences perfer = getSharedPreferences(getString(R.string.shareFileString), Activity.MODE_PRIVATE);
	// The banner's close button is offered only to users whose sign-in flag is stored as true.
	boolean isLoad = perfer.getBoolean(getString(R.string.isSignInString), false);
	if(!isLoad)
	{
	    mADCloseButton.setVisibility(View.INVISIBLE);
	}
	else
	{
	    mADCloseButton.setVisibility(View.VISIBLE);
	}
	
	boolean isCloseAD = perfer.getBoolean(getString(R.string.isCloseADString), false);
	// Reapplies a close made earlier, including one from another instance of this activity.
	if (isCloseAD)
	{
	    mADLayout.setVisibility(View.INVISIBLE);
	    setViewLayout();
	    mShowAD = false;
	}
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// Bitmaps are recycled here because they are large; the isRecycled guard avoids recycling
	// twice.
	if ( myBitmap != null && !myBitmap.isRecycled() )
	{
	    myBitmap.recycle();
	}
	 
	if ( mTempBitmap != null && !mTempBitmap.isRecycled() )
	{
	    mTempBitmap.recycle();
	}
	mShowAD = false;
    }
    
    /**
     * Collapses the banner once its closed flag is stored, then puts the current picture back into
     * the image view so it can take the freed space. A new global-layout listener is added on each
     * call.
     */
    private void setViewLayout()
    {
	ViewTreeObserver viewTreeObserver = mADLayout.getViewTreeObserver();
	viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
	    @Override
	    public void onGlobalLayout()
	    {	
		SharedPreferences perfer = getSharedPreferences(getString(R.string.shareFileString), Activity.MODE_PRIVATE);
		boolean isCloseAD = perfer.getBoolean(getString(R.string.isCloseADString), false);
		// The height != 0 check matters: setLayoutParams triggers another layout pass, which fires
		// this listener again, and without the check it would keep resetting the params.
		if (isCloseAD && mADLayout.getLayoutParams().height != 0)
		{
		    ViewGroup.LayoutParams linearParams =  mADLayout.getLayoutParams(); 
		    linearParams.height = 0;
		    mADLayout.setLayoutParams(linearParams);
		}
	    }
	});
	
	// Shows the rotated copy when there is one so a collapse does not undo the user's rotation on
	// screen.
	if(mTempBitmap != null)
	{
	  mImageView.setImageBitmap(mTempBitmap);
	}
	else
	{
	  mImageView.setImageBitmap(myBitmap);
	}
 
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
	Dialog dialog = null;
	switch (id)
	{
	case DIALOG:
	    dialog = buildDialog(this);
	    break;
	default:
	    break;
	}
	return dialog;
    }

    /**
     * Builds the save/share chooser. The second item's own id is 2, but the click switch goes by
     * list position (which), so it arrives as 1; a new item inserted between them would shift the
     * positions.
     */
    private Dialog buildDialog(Context context)
    {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(R.string.saveandshareString);

	DialogListAdapter adapter = new DialogListAdapter();
	DialogListAdapter.DialogListItem listItem = new DialogListAdapter.DialogListItem(0, R.drawable.ablum,
		getString(R.string.saveToAlbumString));  
	DialogListAdapter.DialogListItem listItem3 = new DialogListAdapter.DialogListItem(2, R.drawable.other_share,
		getString(R.string.otherSharedString));
	adapter.addListItem(listItem);
 
	adapter.addListItem(listItem3);
	 
	builder.setAdapter(adapter, new DialogInterface.OnClickListener()
	{
	    public void onClick(DialogInterface dialog, int which)
	    {
		switch (which)
		{
		case 0:
		    onSaveToAlbum();
		    break;
		case 1:
		    onShareBitmap();
		    break;
		default:
		    break;
		}
	    }
	});

	Dialog dialog = builder.create();
	return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	super.onActivityResult(requestCode, resultCode, data);
	
	if(requestCode == SIGNIN_ACTIVITY && resultCode == Activity.RESULT_OK)
	{
	    // After a successful sign-in the upload resumes: the unrotated original is sent as-is,
	    // while a rotated picture is first written to the share folder as a quality-100 JPEG under
	    // the source file's name and that copy is sent.
	    if (mTempBitmap == null)
	    {
		uploadPDFFile(mTempBmpPath);
	    }
	    else
	    {
		String dirName = getString(R.string.appNameString)+ "/"+getString(R.string.shareFolderString);
		String dirPath;
		// Uses external storage when mounted, else the app's private files directory; the same
		// choice is repeated for each output folder in this class.
		if (Environment.getExternalStorageState().equals(
			Environment.MEDIA_MOUNTED))
		{
		    File sdCardDir = Environment.getExternalStorageDirectory();
		    File appDir = new File(sdCardDir.getAbsolutePath() + "/"
			    + dirName);
		    if (!appDir.exists())
		    {
			appDir.mkdirs();
		    }
		    dirPath = appDir.getPath();
		}
		else
		{
		    dirPath = getFilesDir().getPath();
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Only reached when mTempBitmap is non-null, so this check always picks the rotated copy
		// here.
		if (mTempBitmap != null)
		{
		    mTempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		}
		else
		{
		    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		}

		String jpgPath = null;
		// An empty or null source path falls back to the fixed name tempShare.jpg, which is
		// overwritten on each use.
		if (mTempBmpPath != null && mTempBmpPath.length() != 0)
		{
		    File file = new File(mTempBmpPath);
		    jpgPath = dirPath + "/" + file.getName();
		}
		else
		{
		    String jpgName = "tempShare.jpg";
		    jpgPath = dirPath + "/" + jpgName;
		}

		try
		{
		    FileOutputStream fos = new FileOutputStream(jpgPath);
		    try
		    {
			fos.write(baos.toByteArray());
			fos.close();
		    }
		    catch (IOException e)
		    {
			e.printStackTrace();
			fos.close();
			// On a write error the upload is skipped entirely rather than sending a partial file.
			return;
		    }
		}
		catch (IOException e)
		{
		    e.printStackTrace();
		    return;
		}
		uploadPDFFile(jpgPath);
	    }
	}
	else if(requestCode == PDFLIST_ACTIVITY && resultCode == Activity.RESULT_OK)
	{
	    if(data == null)
	    {
		return;
	    }
		
	    Bundle showBundle = data.getExtras();
	    if(showBundle == null)
	    {
		return;
	    }
		
	    // A missing key reads as false, so only an explicit home request closes this activity.
	    boolean bHome = showBundle.getBoolean(getString(R.string.isHomeString));
	    if(bHome)
	    {
		finish();
	    }
	}
	
    }
    
    /**
     * Each TabMember pairs a tab id with selected and unselected drawables; tabs appear in the
     * order added.
     */
    private void InitTabButtonView() {

	TabButtonView.TabMember tabMember = new TabButtonView.TabMember(TAB_TOPDF, null,
		R.drawable.pdf_sel, R.drawable.pdf_unsel);
	TabButtonView.TabMember tabMember2 = new TabButtonView.TabMember(TAB_RETROGRADE, null,
		R.drawable.retrograde_sel, R.drawable.retrograde_unsel);
	TabButtonView.TabMember tabMember3 = new TabButtonView.TabMember(TAB_PROGRADE, null,
		R.drawable.prograde_sel, R.drawable.prograde_unsel);
	TabButtonView.TabMember tabMember4 = new TabButtonView.TabMember(TAB_SHARE, null,
		R.drawable.save_sel, R.drawable.save_unsel);
	mTabButtonView.addTabMember(tabMember);
	mTabButtonView.addTabMember(tabMember2);
	mTabButtonView.addTabMember(tabMember3);
	mTabButtonView.addTabMember(tabMember4);
 
    }
    
    /**
     * Converts the current picture into a PDF on a worker thread, then opens PDFListViewActivity.
     * The progress dialog is dismissed in the finally block, so it closes on success, on each
     * early return and on any exception.
     */
    private void onPictureToPdf()
    {
	 mDialog = ProgressDialog.show(PictureToPDFActivity.this, getString(R.string.waitString),
		 getString(R.string.createPDFString), true);
	 new Thread(){
		 public void run()
		 {
		     try
		     {
			 String dirName = getString(R.string.appNameString)+ "/"+getString(R.string.pdfDirString);
			 String dirPath;
			 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			 {
			     File sdCardDir = Environment.getExternalStorageDirectory();
			     File appDir = new File(sdCardDir.getAbsolutePath()+"/"+dirName);
			     if ( !appDir.exists() )
			     {
				 appDir.mkdirs();
			     }
			     dirPath = appDir.getPath();
			 }
			 else
			 {
			     dirPath = getFilesDir().getPath();
			 }
			   
			 Bitmap desBitmap = null;
			 // The rotated copy is preferred so the PDF matches what the user sees.
			 if ( mTempBitmap != null )
			 {
			     // ToARGB8888Bitmap returns a new bitmap, so recycling desBitmap below never
			     // touches myBitmap or mTempBitmap.
			     desBitmap = ToARGB8888Bitmap(mTempBitmap);
			 }
			 else if ( myBitmap != null )
			 {
			     desBitmap = ToARGB8888Bitmap(myBitmap);
			 }
			   
	        	Picture2PDF  handler = new Picture2PDF();
	        	// On failure to add the picture, the handler's resources and the converted bitmap
	        	// are released before returning.
	        	if ( desBitmap != null && !handler.addPicture2PDF(desBitmap) )
	        	{
	        	    handler.releaseResource();
	        	    if ( !desBitmap.isRecycled() )
	        	    {
	        		desBitmap.recycle();
	        	    }
	        	    runOnUiThread(new Runnable() {
	        		public void run() {
	        		    Toast.makeText(PictureToPDFActivity.this, getString(R.string.createPDFFaildString), Toast.LENGTH_SHORT).show();
	        		}
	        	    });
	        	    return;
	        	}
	        	// The watermark link annotation is added after the picture and before the file is
	        	// written.
	        	handler.insertURLWaterAnnot(getString(R.string.waterString) , getString(R.string.mobileUrlString));
	        	if ( !desBitmap.isRecycled() )
	        	{
	        	    desBitmap.recycle();
	        	}
	        		 
	        	String newname;
	        	File file = new File(mTempBmpPath);
	        	if ( file.exists() )
	        	{
	        	    String jpgFullName = file.getName();
	        	    // Example: a source named IMG_01.jpg becomes IMG_01.pdf; the cut is at the
	        	    // last dot, so a.b.jpg becomes a.b.pdf.
	        	    String jpgName     = jpgFullName.substring( 0, jpgFullName.lastIndexOf(".") );
	        	    newname = jpgName + ".pdf";
	        	}
	        	else
	        	{
	        	    // Without a source file the name is the current time, e.g. "2014-03-05
	        	    // 14.07.09.pdf", where kk is the 1–24 hour.
	        	    newname = DateFormat.format("yyyy-MM-dd kk.mm.ss", System.currentTimeMillis()).toString();
	        	    newname = newname + ".pdf";
	        	}
	        	String filePath = dirPath + "/" + newname;
	        	// Avoids overwriting an earlier PDF of the same name by adding "(n)" when needed.
	        	filePath = getFilePath(filePath);
	        	Log.v(TAG, filePath);
	        	if ( !handler.createPDFFile(filePath) )
	        	{
	        	    handler.releaseResource();
	        	    runOnUiThread(new Runnable() {
	        		public void run() {
	        		    Toast.makeText(PictureToPDFActivity.this, getString(R.string.createPDFFaildString), Toast.LENGTH_SHORT).show();
	        		}
	        	    });
	        	    return;
	        	}
	        	handler.releaseResource();    
	        		 
			 File localFile = new File(filePath);
			 Uri localUri = Uri.fromFile(localFile);
			 // The media scanner broadcast makes the new file visible to other apps without
			 // waiting for a full rescan.
			 Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
			 sendBroadcast(localIntent);
	        	
			 Intent intent = new Intent(PictureToPDFActivity.this, PDFListViewActivity.class);
			 // Started for result so that a home request from the list comes back through
			 // onActivityResult and closes this activity too.
			 startActivityForResult(intent, PDFLIST_ACTIVITY);
		     }
		     catch(Exception e)
		     {
			 e.printStackTrace();
			 runOnUiThread(new Runnable() {
			     public void run() {
				 Toast.makeText(PictureToPDFActivity.this, getString(R.string.createPDFFaildString), Toast.LENGTH_SHORT).show();
			     }
			 });
		     }
		     finally
		     {
			 mDialog.dismiss();
		     }
		 }
	 }.start();
    }
    
    /**
     * Turns the picture 90° clockwise from the original, accumulating mRotate. The scale factor
     * comes from the unrotated bitmap and view sizes only, whatever the current angle. Example: a
     * 1500×3000 portrait bitmap in an 800×1200 view has width 1500 > 1200, so scale = 1200/1500 =
     * 0.8 and the turned image's height becomes 1500×0.8 = 1200; a 1000×2000 bitmap in the same
     * view keeps scale 1.
     */
    private void onPrograde()
    {
    	if ( myBitmap != null )
    	{
    	    mRotate += 90;
    	    int viewWidth = mImageView.getWidth();
    	    int viewHeight = mImageView.getHeight();
    	    int bitmapWidth = myBitmap.getWidth();
    	    int bitmapHeight = myBitmap.getHeight();
    	    float scaleW = 1.0f;
    	    float scaleH = 1.0f;
    	    if ( bitmapWidth < bitmapHeight && bitmapWidth > viewHeight )
    	    {
    		scaleW = (float)viewHeight/bitmapWidth;
    		scaleH = scaleW;
    	    }
    	    else if ( bitmapWidth >= bitmapHeight && bitmapHeight > viewWidth )
    	    {
    		scaleH = (float)viewWidth/bitmapHeight;
    		scaleW = scaleH;
    	    }
    	    Matrix mMatrix = new Matrix();
    	    mMatrix.postRotate(mRotate);
    	    // postScale after postRotate scales the already-rotated result; both factors are
    	    // equal, so the aspect ratio is kept.
    	    mMatrix.postScale(scaleW, scaleH);
    	    mTempBitmap = Bitmap.createBitmap( myBitmap, 0, 0,
    	    		                      myBitmap.getWidth(), myBitmap.getHeight(),
    	    		                      mMatrix, true);
    	    mImageView.setImageBitmap(mTempBitmap);
    	}
    }
    
    /**
     * Mirror of onPrograde with −90 per call; sizing follows the same rule, from the unrotated
     * size.
     */
    private void onRetrograde()
    {
    	if ( myBitmap != null )
    	{
    		
    	    mRotate -= 90;
    	    int viewWidth = mImageView.getWidth();
    	    int viewHeight = mImageView.getHeight();
    	    int bitmapWidth = myBitmap.getWidth();
    	    int bitmapHeight = myBitmap.getHeight();
    	    float scaleW = 1.0f;
    	    float scaleH = 1.0f;
    	    if ( bitmapWidth < bitmapHeight && bitmapWidth > viewHeight )
    	    {
    		scaleW = (float)viewHeight/bitmapWidth;
    		scaleH = scaleW;
    	    }
    	    else if ( bitmapWidth >= bitmapHeight && bitmapHeight > viewWidth )
    	    {
    		scaleH = (float)viewWidth/bitmapHeight;
    		scaleW = scaleH;
    	    }
    	    Matrix mMatrix = new Matrix();
    	    mMatrix.postRotate(mRotate);
    	    mMatrix.postScale(scaleW, scaleH);
    	    mTempBitmap = Bitmap.createBitmap( myBitmap, 0, 0,
    	                                      myBitmap.getWidth(), myBitmap.getHeight(),
    	                                      mMatrix, true);
    	    mImageView.setImageBitmap(mTempBitmap);
    	}
    }
    
    /**
     * Writes the current picture as a PNG into the picture folder on a worker thread. Does nothing
     * if no picture was decoded. The finally block dismisses the progress dialog and posts
     * saveRunnableUi, which reports mSaveSuccess.
     */
    private void onSaveToAlbum()
    {
    	if ( myBitmap != null )
    	{
    	    mDialog = ProgressDialog.show(PictureToPDFActivity.this, "Please wait...", "Saving picture to album!", true);
    	    new Thread(){
    		public void run()
    		{
    		    try
    		    {
    			File file = new File(mTempBmpPath);
    			String newname;
    			// The source file's base name is kept with a .png ending. A timestamp name is used
    			// only when the source file is gone.
    			if (file.exists() )
    			{
    			    newname = file.getName().substring(0, file.getName().lastIndexOf(".")) + ".png";
    			}
    			else
    			{
    			    newname = DateFormat.format("yyyy-MM-dd kk.mm.ss", System.currentTimeMillis()).toString();
    			    newname = newname + ".png";
    			}
    			String dirName = getString(R.string.appNameString)+ "/"+getString(R.string.picDirString);
    			String dirPath;
    			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    			{
    			    File sdCardDir = Environment.getExternalStorageDirectory();
    			    File appDir = new File(sdCardDir.getAbsolutePath()+"/"+dirName);
    			    if ( !appDir.exists() )
    			    {
    				appDir.mkdirs();
    			    }
    			    
    			    dirPath = appDir.getPath();
    			}
    			else
    			{
    			    dirPath = getFilesDir().getPath();
    			}
    			    
    			String jpgPath = dirPath + "/" + newname;
    			try
    			{
    		    	// PNG is lossless, so the quality value 100 has no effect on the output size
    		    	// here.
    		    	FileOutputStream outStream = new FileOutputStream(jpgPath);
    		    	if ( mTempBitmap != null )
    		    	{
    		    	    mTempBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
    		    	}
    		    	else
    		    	{
    		    	    myBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
    		    	}
    		    	outStream.close();
    		    	    
    		    	File localFile = new File(jpgPath);
    		    	Uri localUri = Uri.fromFile(localFile);
    		    	Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
    		    	sendBroadcast(localIntent);
    		    	mSaveSuccess = true;
    			}
    			catch(Exception e)
    			{
    			    mSaveSuccess = false;
    			}
    		    }
    		    catch(Exception e)
    		    {
    			
    		    }
    		    finally
    		    {
    			mDialog.dismiss();
    			mHandler.post(saveRunnableUi);
    		    }
    		}
    	    }.start();
    	}
    }
    
    /**
     * Uploads the current picture: without a network it only toasts; without a stored sign-in it
     * starts SignInOndemandActivity and the upload continues in onActivityResult; otherwise it
     * uploads the original file or a JPEG copy of the rotated picture.
     */
    private void onOnDemandCM()
    {
    	if ( myBitmap != null )
    	{
    	    
    	    if (!OnDemandHandler.IsConnectInternet(PictureToPDFActivity.this))
    	    {
    		Toast.makeText(this, getString(R.string.noNetworkString), Toast.LENGTH_SHORT).show();
    	    }
    	    else
    	    {
    		SharedPreferences uiState = getSharedPreferences(getString(R.string.shareFileString), Activity.MODE_PRIVATE);
    		boolean bLogin = uiState.getBoolean(getString(R.string.isSignInString), false);
    		if (!bLogin)
    		{
    		    Intent intent = new Intent(PictureToPDFActivity.this, SignInOndemandActivity.class);
    		    startActivityForResult(intent, SIGNIN_ACTIVITY);
    		}
    		else
    		{
    		    if (mTempBitmap == null)
    		    {
    			uploadPDFFile(mTempBmpPath);
    		    }
    		    else
    		    {
    			String dirName = getString(R.string.appNameString)+ "/"+getString(R.string.shareFolderString);
    			String dirPath;
    			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    			{
    			    File sdCardDir = Environment.getExternalStorageDirectory();
    			    File appDir = new File(sdCardDir.getAbsolutePath()+"/"+dirName);
    			    if ( !appDir.exists() )
    			    {
    				appDir.mkdirs();
    			    }
    				    
    			    dirPath = appDir.getPath();
    			}
    			else
    			{
    			    dirPath = getFilesDir().getPath();
    			}

    			ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			if (mTempBitmap != null)
    			{
    			    mTempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    			}
    			else
    			{
    			    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    			}
    				
    			String jpgPath = null;
	    		String jpgName = null;
	    		// Unlike the sign-in path in onActivityResult, a missing source file here gets a
	    		// timestamp name ending in .jpg.
	    		File file = new File(mTempBmpPath);
	    		if (file.exists())
	    		{
	    		    jpgName = file.getName();
	    		}
	    		else
	    		{
	    		    jpgName = DateFormat.format( "yyyy-MM-dd kk.mm.ss",
	    			    System.currentTimeMillis()).toString();
	    		    jpgName = jpgName + ".jpg";
	    		}
    			jpgPath = dirPath + "/" + jpgName;
	    		    
    			try
    			{
    			    FileOutputStream fos = new FileOutputStream(jpgPath);
    			    try
    			    {
    				fos.write(baos.toByteArray());
    				fos.close();
	    			    
    				File localFile = new File(jpgPath);
    				Uri localUri = Uri.fromFile(localFile);
    				Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
    				// The copy is media-scanned before the upload so it also shows up in the
    				// gallery.
    				sendBroadcast(localIntent);
    			    }
    			    catch (IOException e)
    			    {
    				e.printStackTrace();
    				fos.close();
    				return;
    			    }
    			}
    			catch (IOException e)
    			{
    			    e.printStackTrace();
    			    return;
    			}
    			uploadPDFFile(jpgPath);
    		    }
    		}
    	    }
    	}
    }
    
    /**
     * Shares the picture through the system chooser. An unrotated picture shares the source file
     * itself; a rotated one is first written as a quality-100 JPEG to the share folder, keeping
     * the source file's name, or a timestamp name when that file is gone.
     */
    private void onShareBitmap()
    {
    	if (myBitmap == null)
    	{
    	    return;
    	}
    	String jpgPath = null;
    	if (mTempBitmap == null && myBitmap != null)
    	{
    	    jpgPath = mTempBmpPath;
    	}
    	else
    	{
    	    String dirName = getString(R.string.appNameString)+ "/"+getString(R.string.shareFolderString);
    	    String dirPath;
    	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    	    {
    		File sdCardDir = Environment.getExternalStorageDirectory();
    		File appDir = new File(sdCardDir.getAbsolutePath()+"/"+dirName);
    		if ( !appDir.exists() )
    		{
    		    appDir.mkdirs();
    		}
    		    
    		dirPath = appDir.getPath();
    	    }
    	    else
    	    {
    		dirPath = getFilesDir().getPath();
    	    }
    		
    	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	    if (mTempBitmap != null)
    	    {
    		mTempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    	    }
    	    else
    	    {
    		myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    	    }
    		    
    	    String jpgName;
    	    File file = new File(mTempBmpPath);
    	    if (file.exists())
    	    {
    		jpgName = file.getName();
    	    }
    	    else
    	    {
    		jpgName = DateFormat.format( "yyyy-MM-dd kk.mm.ss",
    			System.currentTimeMillis()).toString();
    		jpgName = jpgName + ".jpg";
    	    }
    	    jpgPath = dirPath + "/" + jpgName;
    	    try
    	    {
    		FileOutputStream fos = new FileOutputStream(jpgPath);
    		try
    		{
    		    fos.write(baos.toByteArray());
    		    fos.close();

    		    File localFile = new File(jpgPath);
    		    Uri localUri = Uri.fromFile(localFile);
    		    Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
    		    sendBroadcast(localIntent);
    		    }
    		    catch (IOException e)
    		    {
    			e.printStackTrace();
    			fos.close();
    			return;
    		    }
    	     }
    	    catch (IOException e)
    	    {
	    	e.printStackTrace();
	    	return;
	    }
    	}
    	    	
    	// The chooser is only shown when the chosen file exists, so a vanished source file shares
    	// nothing, silently.
    	File filePath = new File(jpgPath);
    	if(filePath.exists())
    	{
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("image/*");
	    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareString));
	    intent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(filePath));
	    // With FLAG_ACTIVITY_NEW_TASK the target starts in its own task.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivityForResult(Intent.createChooser(intent, getTitle()), SHARE_ACTIVITY);
    	}
    }
    
    /**
     * Uploads the given file on a worker thread using the email and password stored in shared
     * preferences. The outcome is kept in mUploadSuccess and mErrorMsg and shown by
     * uploadRunnableUi on the UI thread.
     */
    private void uploadPDFFile(final String filePath)
    {
    	mDialog = ProgressDialog.show(PictureToPDFActivity.this, "Please wait...", getString(R.string.saveToOnDemandString), true);
    	new Thread(){
    	    	public void run()
    	    	{
    	    	    try
    	    	    {
    	    		SharedPreferences uiState = getSharedPreferences(getString(R.string.shareFileString), Activity.MODE_PRIVATE);
    	    		String email    = uiState.getString(getString(R.string.emailString), "");
    	    		String password = uiState.getString(getString(R.string.passwordString), "");
    	    		// The two trailing string arguments are passed through unchanged to
    	    		// OnDemandHandler.UploadFile.
    	    		mUploadSuccess = OnDemandHandler.UploadFile(filePath, email, password, "1", "0");
    	    		mErrorMsg = OnDemandHandler.GetLastErrorMsg();
    	    	    }
    	    	    catch(Exception e)
    	    	    {
    	    		// An exception leaves mUploadSuccess at its earlier value, but a non-empty
    	    		// message still routes uploadRunnableUi to the error dialog.
    	    		mErrorMsg = e.getMessage();
    	    	    }
    	    	    finally
    	    	    {
    	    		// When the activity is finishing, the dialog is neither dismissed nor is the
    	    		// result shown, since there is no live window to show it in.
    	    		if (isFinishing()) {
    	    		    Log.v("OnDemandListViewActivity", "isFinishing false");
    	    		    return;
    	    		}
    	    		mDialog.dismiss();
    	    		mHandler.post(uploadRunnableUi);
    	    	    }
    	    	}
    	    }.start();
    }
    	    
    Runnable uploadRunnableUi = new Runnable(){

	@Override
	public void run()
	{
	    // Success needs both the flag and an empty error message; a non-empty message wins even
	    // when the flag is true.
	    if ( mUploadSuccess && (mErrorMsg == null || mErrorMsg.length() == 0) )
	    {
		Toast.makeText(PictureToPDFActivity.this, getString(R.string.uploadSuccessString), Toast.LENGTH_LONG).show();
	    }
	    else if ( mErrorMsg != null && mErrorMsg.length() != 0 )
	    {
		showAlertDialog(getString(R.string.errorString), mErrorMsg, false);
	    }
	    else
	    {
		// Reached when the upload reported failure without any message.
		showAlertDialog(getString(R.string.errorString), getString(R.string.uploadFailString), false);
	    }
	}
    };
    
    Runnable saveRunnableUi = new Runnable(){

	@Override
	public void run()
	{
	    if (mSaveSuccess)
	    {
		Toast.makeText(PictureToPDFActivity.this, getString(R.string.saveSuccessString), Toast.LENGTH_LONG).show();
	    }
	    else
	    {
		showAlertDialog(getString(R.string.errorString), getString(R.string.saveFailedString), false);
	    }
	}
    };
    
    
    /**
     * Shows a modal message with one OK button; with closeDialog true, pressing OK also finishes
     * the activity.
     */
    private void showAlertDialog(String hite, String content, final boolean closeDialog)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(hite);
    	builder.setMessage(content);
    	builder.setInverseBackgroundForced(true);
    	builder.setPositiveButton(R.string.okString, new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int which) {
    	    dialog.dismiss();
    	    if (closeDialog)
    	    {
    		finish();
    	    }
    	}
    	});
    	Dialog dialog = builder.create();
    	dialog.show();
    }
 
    /**
     * Decodes a whole byte array into a bitmap; null bytes give null, and null options use default
     * decoding.
     */
    public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts)
    {
        if (bytes != null)
        {
            if (opts != null)
            {
        	return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            }
            else
            {
        	return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
        
        return null;
    }
    
    /**
     * Reads the stream to its end in 1024-byte chunks and returns all bytes. It closes inStream
     * itself, so callers must not rely on using it afterwards. An empty stream gives an empty
     * array.
     */
    public static byte[] readStream(InputStream inStream) throws Exception
    {  
	byte[] buffer = new byte[1024];  
 
	int len = -1;  
	ByteArrayOutputStream outStream = new ByteArrayOutputStream();  
	    
	while ((len = inStream.read(buffer)) != -1)
	{  
	    outStream.write(buffer, 0, len);  
	}  
	byte[] data = outStream.toByteArray();  

	outStream.close();  
	inStream.close();    
	    
	return data;  
    }  
 
    /**
     * Returns a new mutable ARGB_8888 bitmap that fits the image view, leaving the source bitmap
     * untouched. A bitmap smaller than the view in both dimensions is copied at its own size; one
     * that is not is scaled by the smaller of the two view-to-bitmap ratios.
     */
    public Bitmap ToARGB8888Bitmap(Bitmap scrBitmap)
    {    
	Bitmap bitmap = null;
	if (scrBitmap == null) 
	{
	    return null; 
	} 
	int viewWidth = mImageView.getWidth();
	int viewHeight = mImageView.getHeight();
	int bitmapWidth = scrBitmap.getWidth();
	int bitmapHeight = scrBitmap.getHeight();
	    
	// Strict comparisons: a bitmap exactly as wide or as tall as the view takes the scaling path,
	// with a scale that may come out as 1.
	if ( bitmapWidth < viewWidth && bitmapHeight < viewHeight )
	{
	    return scrBitmap.copy(Bitmap.Config.ARGB_8888, true);
	}
	    
	// scale down to fit the view, keeping the aspect ratio
	float scaleW = (float)viewWidth/bitmapWidth;
	float scaleH = (float)viewHeight/bitmapHeight;
	// Example: a 1440×1000 bitmap in a 720×1000 view gives scaleW 0.5 and scaleH 1.0, so scale 0.5
	// and the result is 720×500.
	float scale = scaleW < scaleH? scaleW : scaleH;
	Matrix matrix = new Matrix();
	matrix.postScale( scale, scale);
	Bitmap scaleBitmap = Bitmap.createBitmap( scrBitmap, 0, 0,
            		                          scrBitmap.getWidth(), scrBitmap.getHeight(),
            		                          matrix, true);
	// The scaled intermediate is copied to ARGB_8888 and then recycled, so only the copy survives.
	bitmap = scaleBitmap.copy(Bitmap.Config.ARGB_8888, true);
	if ( !scaleBitmap.isRecycled() )
	{
	    scaleBitmap.recycle();
	}
	    
        return bitmap;    
    }
 
    /**
     * Draws the text in red, bold, size 12, onto a new transparent bitmap of the given size, with
     * its baseline 16 pixels from the top and its left edge at x = 0.
     */
    public static Bitmap getWaterBitmap(int iWidth, int iHeight, String waterString)
    {
	Bitmap desBitmap = Bitmap.createBitmap( iWidth, iHeight, Bitmap.Config.ARGB_8888);
	Canvas canvasTemp = new Canvas(desBitmap);
	Paint p = new Paint();

	Typeface font = Typeface.create("\u5b8b\u4f53", Typeface.BOLD);
	p.setColor(Color.RED);
	p.setTypeface(font);
	p.setTextSize(12);
	canvasTemp.drawText(waterString, 0, 16, p);
	canvasTemp.save(Canvas.ALL_SAVE_FLAG);
	canvasTemp.restore();
	return desBitmap;
    }

    // returns a path that does not exist yet by appending "(n)" before the extension
    public static String getFilePath(String filePath)
    {
	File file = new File(filePath);
	if ( file.exists() )
	{
	    int count = 1;
	    String fullPath;
	    int index = file.getName().lastIndexOf(".");
	    String path = file.getParent();
	    String name = file.getName().substring(0, index);
	    String ex = file.getName().substring(index, file.getName().length());

	    while (true)
	    {
		// The count restarts at 1 on each call, so freed numbers are reused.
		fullPath = path + "/" + name + "(" + count + ")" + ex;
		File f = new File(fullPath);
		if ( !f.exists() )
		{
		    break;
		}
		else
		{
		    count++;
		}
	    }
	    filePath = fullPath;
	}
	
	    return filePath;
    }
 
}
