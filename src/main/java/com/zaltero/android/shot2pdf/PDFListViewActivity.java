/*
 * Lists the PDF files kept in the app's storage folder and runs the operations on them: view,
 * share, rename, delete, merge, watermark removal and upload. One mode field, mCurTab, decides
 * what a tap on a row does and which bottom buttons setViewLayout shows. The tab bar, the cancel
 * buttons, the upload result dialog and the back key move the screen between the idle list and a
 * mode. mListItem and the list adapter are filled side by side by initListViewData and must stay
 * aligned by position, because every tap handler indexes mListItem with the adapter position.
 * Merging, watermark removal and upload run on worker threads behind a ProgressDialog and post
 * their results back to the UI thread through mHandler.
 */
package com.zaltero.android.shot2pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltero.android.shot2pdf.ondemand.OnDemandHandler;
import com.zaltero.android.shot2pdf.pdfview.TabButtonView;
import com.zaltero.android.shot2pdf.pdfview.TabButtonView.TabMember;
import com.zaltero.android.shot2pdf.pdfview.pdfadapter.DialogListAdapter;
import com.zaltero.android.shot2pdf.pdfview.pdfadapter.DialogListAdapter.DialogListItem;
import com.zaltero.android.shot2pdf.pdfview.pdfadapter.FileListAdapter;
import com.zaltero.android.shot2pdf.pdfview.pdfadapter.FileListAdapter.ListItemData;
import com.zaltero.android.shot2pdf.picture2pdf.EditPDFDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**PDF list view manager activity class*/
public class PDFListViewActivity extends Activity
{
    //handler for runnable
    private Handler mHandler = null;
    
    /**
     * Ids given to the TabButtonView members and handed back to onTabClick, where each is
     * dispatched to its entry method. InitTabButtonView registers only the share, merger, rename
     * and delete ids, so only those four come from the tab bar.
     */
    final static public int   TAB_ONDEMAND    = 0; 
    final static public int   TAB_SHARE       = 1; 
    final static public int   TAB_RENAME      = 2; 
    final static public int   TAB_WATER       = 3; 
    final static public int   TAB_DELETE      = 4; 
    final static public int   TAB_MERGER      = 5; 
    /**
     * Values for mCurTab; NULL_TAB is the idle list. They share numbers with the TAB_* ids:
     * TAB_ONDEMAND and NULL_TAB are both 0, and TAB_RENAME and RENAME_TAB are both 2.
     */
    final static public int   NULL_TAB        = 0;
    /**
     * Each non-idle mode has its own case in setViewLayout, which shows that mode's action and
     * cancel buttons and hides all the other buttons.
     */
    final static public int   DELETE_TAB      = 1;
    final static public int   RENAME_TAB      = 2;
    final static public int   SHARE_TAB       = 3;
    final static public int   ONDEMAND_TAB    = 4;
    final static public int   WATER_TAB       = 5;
    final static public int   MERGER_TAB      = 6;
    
    final static public int   no_net_dialog   = 1;
    /**
     * Request code passed to startActivityForResult when showAlertDialog opens the sign-in screen.
     * onActivityResult only forwards to super, so coming back from sign-in leaves the current mode
     * unchanged.
     */
    final static public int   SIGNIN_ACTIVITY = 1;
    
    //toast message
    private Toast mToast;
    /**
     * Title bar text, which setViewLayout replaces with the name of the current mode.
     */
    private TextView mTitleText;
    
    //back to main page (photo)
    private ImageButton mHomeBTN;
    /**
     * Holds the action and cancel buttons. setViewLayout shows it in every mode and hides it in
     * the idle list, where the tab bar takes its place.
     */
    private RelativeLayout mBottonLayout;

    //bottom tab buttons
    private TabButtonView mTabButtonView;
    
    //UI of list view
    private ListView mListView;
    /**
     * The buttons come in action/cancel pairs for delete, share, watermark and merge. Each action
     * label carries the current selection count as "(n)". Rename and upload have only a cancel
     * button because in those modes a tap on a row performs the operation at once.
     */
    private Button deleteBTN;
    private Button deleteCanBTN;
    private Button renameCanBTN;
    private Button shareBTN;
    private Button shareCanBTN;
    private Button onDemandCanBTN;
    private Button waterBTN;
    private Button waterCanBTN;
    private Button mergerBTN;
    private Button mergerCanBTN;
    
    /**
     * Hidden in onCreate. Progress for long work is shown with the modal ProgressDialog held in
     * mDialog.
     */
    private ProgressBar mProgressBar;
    
    /**ProgressDialog  */
    private ProgressDialog mDialog;
    //type of current tab 
    private int mCurTab = NULL_TAB;
    //number of selected file item
    private int mSelCount = 0;
    
    //flag to show check box in each list item
    private boolean mShowCheck = false;
    
    //flag to show page index in each list item
    private boolean mShowPage  = false;
    
    //onDemand index
    private int     mOnDemandIndex = -1;
    
    //upload progress
    private int     mProgressScale    = 200;
    
    //flag indicate progress will start
    private boolean mStartProgress = false;
    
    //flag to indicate upload PDF file success or not
    private boolean mSuccessUpload = false;
    
    //last error string
    private String  mLastErrorMsg;
    
    //list view adapter
    private FileListAdapter mListAdapter = null;
    
    /**
     * Per-file state kept parallel to the adapter row at the same position. mItemID is the load
     * order from initListViewData, or -1 for a merged file added later. mCheck is the selection in
     * the checkbox modes and in merge mode. mlistIndex is the row position while the item is one
     * of the merge picks and -1 otherwise.
     */
    public static class ListItem
    {
        //item position index
        public int mItemID;
        //full path file name
        public String mFilePath;
        //check or not
        public boolean mCheck;
        //list view index
        public int mlistIndex = -1;
        
        /**
         * mlistIndex is left at -1 here. It is set only when the item is picked in merge mode.
         */
        public ListItem(int itemId, String filePath, boolean bCheck)
        {
            mItemID    = itemId;
            mFilePath = filePath;
            mCheck     = bCheck;
        }
    }
    
    //all normal file item
    private ArrayList<ListItem> mListItem;
    
    //all normal file item which checked
    private ArrayList<ListItem> mMergerItem;
    
    /**
     * callback when activity created
     */
    public void onCreate(Bundle savedInstanceState)
    {
        // The views are looked up after setContentView. The bottom buttons must be found before
        // setViewLayout first runs, because it sets the visibility of every one of them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdffilelistview);
        
        // Created on the UI thread, so Runnables posted to it from the worker threads run on the
        // UI thread and can touch views.
        mHandler = new Handler();
        // A single Toast is reused. Each message calls setText then show, so a new message
        // replaces the shown one instead of queueing behind it.
        mToast = Toast.makeText(PDFListViewActivity.this, "",Toast.LENGTH_SHORT);
        
        // Hidden from the start. Work in progress is shown with mDialog.
        mProgressBar = (ProgressBar)findViewById(R.id.pdfListProgress); 
        mProgressBar.setVisibility(View.INVISIBLE);
        
        mTitleText = (TextView)findViewById(R.id.titleTextView);
        
        //init list view object
        mListView = (ListView)findViewById(R.id.listView);
        // mListItem mirrors the adapter rows. mMergerItem holds the merge picks in the order they
        // were tapped.
        mListItem = new ArrayList<ListItem>();
        mMergerItem = new ArrayList<ListItem>();
        // Offers share, rename and delete for one file as a shortcut, without entering a mode.
        mListView.setOnItemLongClickListener(new OnItemLongClickListener()
        {
            public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id)
            {
                // The menu is offered only in the idle list. The row currently being uploaded is
                // excluded. Returning false leaves the event unconsumed.
                if( mCurTab != NULL_TAB || position == mOnDemandIndex )
                    return false;
                // Copied into finals because the dialog listener below runs later and can only
                // capture effectively final values.
                final int pos = position;
                final ListItem listItem = mListItem.get(pos);
                // The order of this array fixes the which values 0, 1 and 2 handled by the switch
                // below.
                final CharSequence[] items = {getString(R.string.shareString),
                         getString(R.string.renameString), getString(R.string.deleteString)};
                // The dialog title shows only the file name, without its folder.
                File file = new File(listItem.mFilePath);
                AlertDialog.Builder builder = new AlertDialog.Builder(PDFListViewActivity.this);
                builder.setTitle( file.getName() ).setItems(items, 
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // which is the index of the chosen entry in items.
                            switch( which )
                            {
                            // The one path is wrapped in a list because sharePDFFile always sends
                            // ACTION_SEND_MULTIPLE.
                            case 0: // share file
                                {
                                    String path = listItem.mFilePath;
                                    ArrayList<String> pdfFiles = new ArrayList<String>();
                                    pdfFiles.add(path);
                                    sharePDFFile(pdfFiles);
                                    break;
                                }
                            case 1: // rename file
                                // The row view and position are passed so that renamePDFFile can
                                // update that same row and slot in mListItem.
                                renamePDFFile(listItem, view, pos);
                                break;
                            case 2: // delete file
                                {
                                    // After the delete, setViewLayout and then initListViewData
                                    // reload the folder from disk. This rebuilds mListItem and the
                                    // adapter together, so their positions line up again. If the
                                    // file is already gone, nothing is reloaded.
                                    String deleteFilePath = listItem.mFilePath;
                                    File f = new File(deleteFilePath);
                                    if( f.exists() )
                                    {
                                        f.delete();
                                        setViewLayout();
                                        initListViewData();
                                    }
                                    break;
                                }
                            default:
                                break;
                            }
                        }
                    });
                // The dialog is non-blocking. The chosen action runs later in onClick.
                builder.show();
                // Returning true consumes the long press, so the plain item click listener does
                // not also fire for the same touch.
                return true;
            }
        });
        
        //listener of each list item
        mListView.setOnItemClickListener(new OnItemClickListener()
        {
            // What a tap does depends on mCurTab. The row at mOnDemandIndex is ignored while its
            // upload runs.
            public void onItemClick(AdapterView<?> arg0, View view, int position,long arg3)
            {
                // mOnDemandIndex is -1 when no upload runs, so this matches no row then.
                if( position == mOnDemandIndex )
                    return;
                
                // In the idle state a tap opens the file in a viewer.
                if( mCurTab == NULL_TAB )
                {
                    // The position doubles as the index into mListItem because both lists are
                    // filled in the same order.
                    final int pos = position;
                    //get viewed  item
                    ListItem listItem = mListItem.get(pos);
                    
                    String filePath = listItem.mFilePath;
                    File file = new File(filePath);
                    // The file may have been removed outside this screen after the list was
                    // loaded.
                    if( !file.exists() )
                    {
                        mToast.setText("File has been deleted!");
                        mToast.show();
                        return;//warning file be deleted
                    }
                    // Looks for a specific installed reader to aim the intent at. A null result
                    // leaves the intent implicit, so the system resolves any activity that handles
                    // application/pdf.
                    PackInfo packInfo = getInstalledApps(true);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // NEW_TASK starts the viewer in its own task rather than on top of this
                    // activity's task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri data = Uri.fromFile(file);
                    intent.setDataAndType(data, "application/pdf");
                    // setClassName turns the intent into an explicit one for the reader activity
                    // found above.
                    if( packInfo != null )
                        intent.setClassName(packInfo.mPackageName, packInfo.mClassName);
                    try 
                    {
                        PDFListViewActivity.this.startActivity(intent);
                    } 
                    catch (ActivityNotFoundException e) 
                    {
                        // With both flags false, showAlertDialog only shows the message and closes
                        // on OK.
                        showAlertDialog(getString(R.string.errorString),getString(R.string.setupPDFReadString),false,false);
                    }
                }
                else if( mCurTab == MERGER_TAB )
                {
                    // Merge mode: each tap toggles a pick, and picks are numbered in tap order.
                    // For example, tapping rows 4, 1 and 7 labels them 1, 2 and 3 and leaves
                    // mMergerItem as rows 4, 1, 7, which is the order merger inserts their PDFs.
                    final int pos = position;
                    //get viewed  item
                    ListItem listItem = mListItem.get(pos);
                    listItem.mCheck = !listItem.mCheck;
                    if( listItem.mCheck == true )
                    {
                        // The new pick's number equals the count after the increment. A third pick
                        // shows "3".
                        mSelCount++;
                        mListAdapter.setSelectIndex(pos,mSelCount);
                        TextView txPageIndex  = (TextView)view.findViewById(R.id.list_selectIndexText);
                        txPageIndex.setBackgroundResource(R.drawable.page_null);
                        txPageIndex.setText(""+mSelCount);
                        // The row position is stored so that refreshSelectPage can find this row
                        // again when it renumbers.
                        listItem.mlistIndex = pos;
                        mMergerItem.add(listItem);
                    }
                    else
                    {
                        // Unpicking leaves a gap in the numbers. refreshSelectPage below renumbers
                        // the picks that remain.
                        mSelCount--;
                        mListAdapter.setSelectIndex(pos,0);
                        listItem.mlistIndex = -1;
                        TextView txPageIndex  = (TextView)view.findViewById(R.id.list_selectIndexText);
                        txPageIndex.setBackgroundResource(R.drawable.page_add);
                        txPageIndex.setText("");
                        // Removed by reference. The same ListItem object is what was added on the
                        // pick.
                        mMergerItem.remove(listItem);
                        refreshSelectPage();
                    }
                    
                    //update selected count
                    String mergerStr = new StringBuilder(getString(R.string.mergerString)).append("(").append(mSelCount).append(")").toString();
                    // The merge button label shows the live pick count, for example "(3)".
                    mergerBTN.setText(mergerStr);
                    
                    //update storage in array list
                    mListItem.set(pos, listItem);
                }
                else if( mCurTab == DELETE_TAB || mCurTab == SHARE_TAB || mCurTab == WATER_TAB )
                {
                    // Checkbox modes: a tap toggles the row's checkbox, and the action button acts
                    // on every checked row at once.
                    final int pos = position;
                    //get viewed  item
                    ListItem listItem = mListItem.get(pos);
                    
                    //get current check box
                    CheckBox checkBox = (CheckBox)view.findViewById(R.id.list_check);
                    
                    // The toggled value is read back from the checkbox, so mCheck always matches
                    // what is displayed.
                    boolean bChecked = checkBox.isChecked();
                    //reverse checked state
                    checkBox.setChecked(!bChecked);
                    
                    listItem.mCheck = checkBox.isChecked();
                    // Copies the new state into the adapter's data for this row, so both stores
                    // agree when rows are drawn again.
                    mListAdapter.setListItemCheckBox(pos, listItem.mCheck);
                    // mSelCount counts the checked rows since the last setViewLayout or
                    // refreshListView reset it to 0.
                    if( listItem.mCheck == true )
                    {
                        mSelCount++;
                    }
                    else
                    {
                        mSelCount--;
                    }
                    
                    // Only the visible action button's label is updated, chosen by the current
                    // mode.
                    if( mCurTab == DELETE_TAB )
                    {
                        //update selected count
                        String deleteStr = new StringBuilder(getString(R.string.deleteString)).append("(").append(mSelCount).append(")").toString();
                        deleteBTN.setText(deleteStr);
                    }
                    else if( mCurTab == SHARE_TAB )
                    {
                        //update selected count
                        String shareStr = new StringBuilder(getString(R.string.shareString)).append("(").append(mSelCount).append(")").toString();
                        shareBTN.setText(shareStr);
                    }
                    else if( mCurTab == WATER_TAB )
                    {
                        //update selected count
                        String removeStr = new StringBuilder(getString(R.string.removeBtnString)).append("(").append(mSelCount).append(")").toString();
                        waterBTN.setText(removeStr);
                    }
                    
                    //update storage in array list
                    mListItem.set(pos, listItem);
                }
                else if( mCurTab == RENAME_TAB )
                {
                    // Rename mode: each tap opens the rename dialog for that row. The mode stays
                    // active afterwards, so several files can be renamed in a row.
                    final int pos = position;
                    //get viewed  item
                    ListItem listItem = mListItem.get(pos);
                    
                    renamePDFFile(listItem,view,pos);
                }
                else if( mCurTab == ONDEMAND_TAB )
                {
                    // Upload mode: mOnDemandIndex is set before the upload starts. This blocks
                    // taps and long presses on that row, and onDemandBTN refuses to start again,
                    // until runnableUi resets it to -1.
                    final int pos = position;
                    mOnDemandIndex = pos;
                    
                    //get viewed  item
                    ListItem listItem = mListItem.get(pos);
                    
                    String filePath = listItem.mFilePath;
                    onDemandPDFFile(filePath);
                }
            }
        });
        
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing camera activity to the front and finishes the
        // activities above it in the task, including this one.
        mHomeBTN = (ImageButton)findViewById(R.id.pdflistHomeButton);
        mHomeBTN.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(PDFListViewActivity.this, PDF_CameraActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        
        //init bottom tab button view
        mTabButtonView = (TabButtonView)findViewById(R.id.pdfListBtnTab);
        // Tab members are added before the listener is set, so the tab bar is complete before any
        // click can arrive.
        InitTabButtonView();
        // Each tab id goes to an entry method that sets mCurTab and redraws through setViewLayout.
        // Some of those methods first check the network and the sign-in state.
        mTabButtonView.setOnTabClickListener(new TabButtonView.OnTabClickListener() 
        {
            @Override
            public void onTabClick(int tabId) 
            {
                 // TAB_ONDEMAND and TAB_WATER are handled here too, although InitTabButtonView
                 // registers no member with those ids.
                 switch( tabId )
                 {
                 case TAB_ONDEMAND:
                     onDemandBTN();
                     break;
                 case TAB_SHARE:
                     onShareBTN();
                     break;
                 case TAB_RENAME:
                     onRenameBTN();
                     break;
                 case TAB_WATER:
                     onWaterBTN();
                     break;
                 case TAB_DELETE:
                     onDeleteBTN();
                     break;
                 case TAB_MERGER:
                     onMergerBTN();
                     break;
                 }
            }
        });
        
        //get all file from disk ,and add to list
        initListViewData();

        //init UI of bottom part 
        mBottonLayout = (RelativeLayout)findViewById(R.id.buttonTab);
        // These lookups must come before setViewLayout and onStart, both of which use every one of
        // these buttons.
        deleteBTN  = (Button)findViewById(R.id.deleteButton);
        deleteCanBTN = (Button)findViewById(R.id.cancelButton);
        renameCanBTN  = (Button)findViewById(R.id.cancelReButton);
        shareBTN  = (Button)findViewById(R.id.shareButton);
        shareCanBTN = (Button)findViewById(R.id.cancelShareButton);
        onDemandCanBTN = (Button)findViewById(R.id.cancelOndemandButton);
        waterBTN   = (Button)findViewById(R.id.waterButton); 
        waterCanBTN  = (Button)findViewById(R.id.cancelWaterButton); 
        mergerBTN   = (Button)findViewById(R.id.mergerButton); 
        mergerCanBTN  = (Button)findViewById(R.id.cancelMergerButton); 
        
        // mCurTab is still NULL_TAB here, so this shows the tab bar and hides the bottom layout.
        setViewLayout();
        
        //delete some file
        deleteBTN.setOnClickListener(new OnClickListener()
        {
            // Deletes every checked file that still exists, then leaves delete mode and reloads
            // the folder.
            public void onClick(View v)
            {
                // mSelCount greater than 0 means at least one checkbox is ticked in this mode.
                if( mSelCount > 0 )
                {
                    // The mode flags are reset before the reload, so initListViewData passes
                    // mShowCheck as false to the adapter and the rebuilt rows have no checkboxes.
                    mCurTab = NULL_TAB;
                    mShowCheck = false;
                    //delete file
                    for( int index = 0; index < mListItem.size(); index++ )
                    {
                        ListItem listItem = mListItem.get(index);
                        if( listItem.mCheck )
                        {
                            String deleteFilePath = listItem.mFilePath;
                            File f = new File(deleteFilePath);
                            if( f.exists() )
                            {
                                f.delete();
                            }
                        }
                    }
                    
                    mToast.setText("Delete files successfully!");
                    mToast.show();
                    //reset layout
                    setViewLayout();
                    //reinit list view 
                    initListViewData();
                }
                else
                {
                    mToast.setText("Please select files!");
                    mToast.show();
                }
            }
        });
        
        //cancel deleting
        deleteCanBTN.setOnClickListener(new OnClickListener()
        {
            // refreshListView clears every check in both stores and keeps the scroll position. The
            // adapter hides the boxes because mShowCheck is now false.
            public void onClick(View v)
            {
                mCurTab = NULL_TAB;
                mShowCheck = false;
                setViewLayout();
                refreshListView(false);
            }
        });
        
        //cancel rename
        renameCanBTN.setOnClickListener(new OnClickListener()
        {
            // Rename mode shows no checkboxes, so no list refresh is needed here.
            public void onClick(View v)
            {
                mCurTab = NULL_TAB;
                mShowCheck = false;
                setViewLayout();
            }
        });
        
        //share some file
        shareBTN.setOnClickListener(new OnClickListener()
        {
            // Shares every checked file that still exists, then returns to the idle list.
            public void onClick(View v)
            {
                if( mSelCount > 0 )
                {
                    mCurTab = NULL_TAB;
                    mShowCheck = false;
                    //collect checked files
                    ArrayList<String> pdfFiles = new ArrayList<String>();
                    // Checked files that have vanished from disk are skipped rather than sent.
                    for( int index = 0; index < mListItem.size(); index++ )
                    {
                        ListItem listItem = mListItem.get(index);
                        if( listItem.mCheck )
                        {
                            String path = listItem.mFilePath;
                            File f = new File(path);
                            if( f.exists() )
                            {
                                pdfFiles.add(path);
                            }
                        }
                    }
                    
                    // If every checked file has vanished, the list is empty and sharePDFFile does
                    // nothing.
                    sharePDFFile(pdfFiles);
                    
                    //reset layout
                    setViewLayout();
                    // The reset runs right after the chooser is started. The chooser is a separate
                    // activity, so the share is not affected.
                    refreshListView(false);
                }
                else
                {
                    mToast.setText("Please select files!");
                    mToast.show();
                }
            }
        });
        
        //cancel share
        shareCanBTN.setOnClickListener(new OnClickListener()
        {
            // Same reset as cancelling delete: idle mode, no checkboxes, all checks cleared.
            public void onClick(View v)
            {
                mCurTab = NULL_TAB;
                mShowCheck = false;
                setViewLayout();
                refreshListView(false);
            }
        });
        
        //cancel upload
        onDemandCanBTN.setOnClickListener(new OnClickListener()
        {
            // Setting mOnDemandIndex back to -1 also lets a later onDemandBTN call pass its
            // in-progress check.
            public void onClick(View v)
            {
                mCurTab = NULL_TAB;
                mShowCheck = false;
                mOnDemandIndex = -1;
                
                setViewLayout();
            }
        });
        
        //remove watermark button
        waterBTN.setOnClickListener(new OnClickListener()
        {
            // Removes the watermark from each checked file that still exists. The files are
            // collected before the checks are cleared below.
            public void onClick(View v)
            {
                if( mSelCount > 0 )
                {
                    mCurTab = NULL_TAB;
                    mShowCheck = false;
                    //collect checked files
                    ArrayList<String> pdfFiles = new ArrayList<String>();
                    for( int index = 0; index < mListItem.size(); index++ )
                    {
                        ListItem listItem = mListItem.get(index);
                        if( listItem.mCheck )
                        {
                            String path = listItem.mFilePath;
                            File f = new File(path);
                            if( f.exists() )
                            {
                                pdfFiles.add(path);
                            }
                        }
                    }
                    
                    // onRemoveWater starts a worker thread and returns at once, so the layout
                    // resets while the removal is still running.
                    onRemoveWater(pdfFiles);
                    
                    //reset layout
                    setViewLayout();
                    refreshListView(false);
                }
                else
                {
                    mToast.setText("Please select files!");
                    mToast.show();
                }
            }
        });
        
        //cancel removing watermark
        waterCanBTN.setOnClickListener(new OnClickListener()
        {
            // Returns to the idle list and clears all checks. The sign-in and network checks made
            // on entry are not repeated.
            public void onClick(View v)
            {
                mCurTab = NULL_TAB;
                mShowCheck = false;
                mOnDemandIndex = -1;
                
                setViewLayout();
                refreshListView(false);
            }
        });
        
        //merge selected files
        mergerBTN.setOnClickListener(new OnClickListener()
        {
            // mergerSelectFile first requires at least two picks.
            public void onClick(View v)
            {
                mergerSelectFile();
            }
        });
        
        //cancel merger
        mergerCanBTN.setOnClickListener(new OnClickListener()
        {
            // mShowPage false hides the pick numbers. mMergerItem is not emptied here, but
            // onMergerBTN clears it the next time merge mode is entered.
            public void onClick(View v)
            {
                mCurTab = NULL_TAB;
                mOnDemandIndex = -1;
                mShowPage  = false;
                setViewLayout();
                refreshListView(false);
            }
        });
    }
    
    /**
     * Sizes the bottom buttons from the screen width each time the activity starts. Paired buttons
     * get half each and single cancel buttons the full width; on a 720-pixel-wide screen that is
     * 360 and 720.
     */
    public void onStart() 
    { 
        super.onStart(); 
        // A local, not a field, despite the m prefix. It is filled from the display metrics below.
        int mScreenWidth = 0; 
        
        DisplayMetrics dm = new DisplayMetrics(); 
        // getMetrics fills dm with the display size in pixels. widthPixels follows the current
        // orientation.
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        mScreenWidth = dm.widthPixels;
        // The bar background is decoded only to read its height, then recycled at once to free the
        // bitmap memory.
        Bitmap btnBito = BitmapFactory.decodeResource(getResources(),R.drawable.pdflist_bottom_bg);
        int nBmpHeight = btnBito.getHeight();
        if(!btnBito.isRecycled())
            btnBito.recycle();
        
        // Integer division: an odd width such as 1081 gives 540 to each half.
        deleteBTN.setWidth(mScreenWidth / 2);
        deleteCanBTN.setWidth(mScreenWidth / 2);
        
        renameCanBTN.setWidth(mScreenWidth);
        
        shareBTN.setWidth(mScreenWidth / 2);
        shareCanBTN.setWidth(mScreenWidth / 2);
        onDemandCanBTN.setWidth(mScreenWidth);
        waterBTN.setWidth(mScreenWidth / 2);
        waterCanBTN.setWidth(mScreenWidth / 2);
        
        mergerBTN.setWidth( mScreenWidth / 2 );
        mergerCanBTN.setWidth( mScreenWidth / 2 );
    }
    
    /**
     * Holds the fields getInstalledApps copies from a PackageInfo. The caller reads only
     * mPackageName and mClassName, to build an explicit intent for a reader activity.
     */
    class PackInfo 
    {
        /* app package name  */
        String mPackageName;
        /* app class name  */
        String mClassName;
        /* app data dir   */
        String mDataDir;
        /* app name */
        String mAppname;
        /* app version name  */
        String mVersionName;
        /* app version code  */
        int mVersionCode;
    }
    
    /**
     * Walks the installed packages in PackageManager order and returns the first that matches one
     * of two fixed package names, with mClassName set to that package's reader activity. Returns
     * null when neither is installed. With getSysPackages false, packages without a versionName
     * are skipped; the only caller passes true.
     */
    private PackInfo getInstalledApps(boolean getSysPackages) 
    {
        // Flags 0 asks only for basic package information, which includes applicationInfo.
        List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
        for ( int i = 0; i < packs.size(); i++) 
        {
            PackageInfo p = packs.get(i);
            // With getSysPackages true the condition is always false, so no package is skipped.
            if ((!getSysPackages) && (p.versionName == null)) 
            {
                continue;
            }
            PackInfo newInfo = new PackInfo();
            // The label is loaded for every package scanned, not only for the one returned.
            newInfo.mAppname = p.applicationInfo.loadLabel(getPackageManager()).toString();
            newInfo.mPackageName = p.applicationInfo.packageName;
            newInfo.mDataDir = p.applicationInfo.dataDir;
            newInfo.mClassName = p.applicationInfo.className;
            newInfo.mVersionName = p.versionName;
            newInfo.mVersionCode = p.versionCode;
            // compareTo returning 0 means an exact, case-sensitive match of the whole package
            // name.
            if( newInfo.mPackageName.compareTo("com.Zaltero.Mobile.PDF") == 0 )
            {
                // applicationInfo.className names the package's Application class, not an
                // activity, so it is replaced with the activity that opens documents.
                newInfo.mClassName = "com.Zaltero.Mobile.PDF.DocReaderActivity"; // for right Activity
                return newInfo;
            }
            if( newInfo.mPackageName.compareTo("com.Zaltero.Reader") == 0 )
            {
                newInfo.mClassName = "com.Zaltero.Reader.DocReaderActivity"; // for right Activity
                return newInfo;
            }
        }
        // No matching reader is installed, so the caller leaves its view intent implicit.
        return null;
    }
    
    /**init all tab button*/
    public void InitTabButtonView()
    {
        // Each TabMember takes the tab id, a null second argument, and the drawables for its
        // selected and unselected states. The id is what onTabClick later receives.
        TabMember mem1 = new TabMember(TAB_SHARE, null, R.drawable.share_sel, R.drawable.share_unsel);
        TabMember mem2 = new TabMember(TAB_MERGER, null, R.drawable.merger_sel, R.drawable.merger_unsel);
        TabMember mem3 = new TabMember(TAB_RENAME, null, R.drawable.rename_sel, R.drawable.rename_unsel);
        TabMember mem5 = new TabMember(TAB_DELETE, null, R.drawable.delete_sel, R.drawable.delete_unsel);
        mTabButtonView.addTabMember(mem1);
        mTabButtonView.addTabMember(mem2);
        mTabButtonView.addTabMember(mem3);
        mTabButtonView.addTabMember(mem5);
    }
    
    /**
     * refresh list view
     * @param initPos - bool: flag to initialize start position or not.
     * @return None
     */
    public void refreshListView(boolean initPos)
    {   
        // Clears every selection, pushes the checkbox and page-number flags to the adapter, and
        // rebinds the list. initPos false keeps the current scroll position; true lets the list
        // start from the top.
        mSelCount = 0;
        
        // The flags are pushed before the rebind below so that the redrawn rows use them.
        mListAdapter.setShowCheckBox(mShowCheck);
        mListAdapter.setShowPageIndex(mShowPage);
        
        //first update select state in list adapter arrary
        for( int index = 0; index < mListItem.size() && index < mListAdapter.getCount(); index++ )
        {
            // The loop stops at the shorter of mListItem and the adapter, so it cannot index past
            // either one if they ever differ in size.
            mListItem.get(index).mCheck = false;
            mListItem.get(index).mlistIndex = -1;
            //update selected state to list adapter
            mListAdapter.setListItemCheckBox(index, false);
            //update selected index state to list adapter
            mListAdapter.setSelectIndex(index, 0);
        }
        
        // The first visible position is read before setAdapter, which resets the list to the top.
        // setSelection then scrolls back there.
        if( !initPos )
        {
            int pos = mListView.getFirstVisiblePosition();
            //refresh list view data
            mListView.setAdapter( mListAdapter );
            //set start index
            mListView.setSelection(pos);
        }
        else
        {
            //refresh list view data
            mListView.setAdapter( mListAdapter );
        }
    }
    
    /**
     * Refresh select index
     * @return None
     */
    public void refreshSelectPage()
    {
        // Renumbers the merge picks after one is removed, using each pick's place in mMergerItem
        // plus one. For example, picks at rows 4, 1, 7 labelled 1, 2, 3: after row 1 is removed,
        // row 4 gets 1 and row 7 gets 2. Any rewrite triggers a full rebind that keeps the scroll
        // position.
        boolean bAllRefresh = false;
        for( int index = 0; index < mMergerItem.size(); index++ )
        {
            ListItem listItem = mMergerItem.get(index);
            int listViewPos = listItem.mlistIndex;
            if( mListAdapter.getSelectIndex(listViewPos) == index )
            {
                continue;
            }
            mListAdapter.setSelectIndex(listViewPos,index + 1);
            bAllRefresh = true;
        }
        if( bAllRefresh )
        {
            int pos = mListView.getFirstVisiblePosition();
            //refresh list view data
            mListView.setAdapter( mListAdapter );
            //set start index
            mListView.setSelection(pos);
        }
    }
    
    /**
     * get all file from disk ,and add to list
     * @return None
     */
    public void initListViewData()
    {
        // Rebuilds mListItem and the adapter from the PDF folder, newest first. It is called at
        // start, after a delete from the menu, and after the delete button.
        File sdcardDir = null;
        String sdcardPdfPath;
        
        //judge if the sdcard has been mounted
        String dirStr = new StringBuilder(getString(R.string.appNameString)).append("/").append(getString(R.string.pdfDirString)).toString();
        // With external storage mounted, the folder is <external storage>/<app name>/<pdf dir>,
        // created if missing; otherwise the app's private files folder is used. mergerSelectFile
        // builds the same path, so merged files land in the listed folder.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) 
        {  
            sdcardDir = Environment.getExternalStorageDirectory();
            File f = new File(sdcardDir.getAbsolutePath() + "/" + dirStr);
            if ( !f.exists() )
            {
                f.mkdirs();
            }
            sdcardPdfPath = f.getPath();
        }
        else
        { 
            sdcardPdfPath = getFilesDir().getPath();
        }
        
        File f = new File(sdcardPdfPath);
        // After mkdirs this normally exists. The else branch covers a folder that could not be
        // found or made.
        if( f.exists() )
        {
            // Both stores are cleared together so that positions stay aligned as they are refilled
            // below.
            mListItem.clear();
            mSelCount = 0;

            // The adapter is created once and then emptied and refilled on later reloads.
            if( mListAdapter == null )
                mListAdapter = new FileListAdapter(this);
            mListAdapter.clearListAllItems();
            mListAdapter.setShowCheckBox(mShowCheck);
            mListAdapter.setShowPageIndex(mShowPage);
            
            // listFiles returns null when the path is not a readable directory. An empty array is
            // used instead, so the list shows as empty.
            File[] files = f.listFiles();
            if( files == null )
                files = new File[0];
            //Sort files according to the modified time
            sortByCreateTime(files);
            String extStr = ".pdf";
            int itemID = 0;
            for( int index = 0; index < files.length; index++ )
            {
                // Only regular files whose path ends in lower-case ".pdf" are listed, so
                // "scan.PDF" is skipped. The path always includes the folder, so it is longer than
                // four characters and the substring start is never negative.
                File file = files[index];
                //get file path
                if (file.isFile() && (file.getPath().substring(file.getPath().length() - extStr.length()).equals(extStr))) 
                {
                    //get modified time
                    long time = file.lastModified();
                    // English day and month names are used whatever the device language is.
                    Calendar cal = Calendar.getInstance( Locale.ENGLISH);
                    cal.setTimeInMillis(time);
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.ENGLISH);  
                    String createDate = sDateFormat.format(cal.getTime());
                    //get file size
                    double fSize = file.length();
                    // Each step divides by 1024 only when the result would be above 1.000001. For
                    // example, 1024 bytes stays "1024.00Byte", 1025 becomes "1.00KByte", and
                    // 5242880 becomes "5.00MByte". There is no larger unit, so 3 GiB shows as
                    // "3072.00MByte".
                    String unit  = "Byte";

                    //to K byte first
                    if( fSize / 1024.0 > 1.000001 )
                    {
                        unit   = "KByte";
                        fSize = fSize / 1024.0;
                    }   
                    //then to M byte
                    if( fSize / 1024.0 > 1.000001 )
                    {
                        unit   = "MByte";
                        fSize = fSize / 1024.0;
                    } 
                    // String.format uses the default locale, so the decimal separator can be a
                    // comma on some devices.
                    String fileInfo = new StringBuilder(createDate).append("  ").append( String.format("%.2f", fSize ) ).append(unit).toString();
                    //add item to adapter
                    FileListAdapter.ListItemData listItemData = new FileListAdapter.ListItemData(file.getName(), fileInfo, R.drawable.pdf, mShowCheck, false, false );
                    // Each row goes to the adapter at the same index mListItem receives next,
                    // which keeps both stores aligned.
                    mListAdapter.addListItemData(listItemData);
                    //add item to array list
                    ListItem listItem = new ListItem(itemID++, file.getPath(), false); 
                    mListItem.add( listItem );
                }
            }
            // Shows the empty-list toast when the folder holds no PDFs; the empty adapter is still
            // set below.
            if( mListItem.size() == 0 )
            {
                mToast.setText(R.string.listIsEmptyString); 
                mToast.show();
            }
            //set list view data
            mListView.setAdapter(mListAdapter);
        }
        else
        {
            // The folder is created for next time. The current list contents are left as they
            // were.
            f.mkdirs();
            mToast.setText(R.string.listIsEmptyString); 
            mToast.show();
        }
    }
    
    /**
     * Sort files by modified time, newest first
     * @return None 
     */
    protected void sortByCreateTime(File[] files) 
    {
        // Comparing "yyyyMMddHHmmss" strings in reverse puts the newest file first, at one-second
        // resolution. Files modified within the same second compare equal. Because Arrays.sort is
        // stable for objects, they keep their listFiles order.
        Arrays.sort(files, new Comparator<File>() 
        {
            // Compares at one-second resolution, so files saved 400 ms apart in the same second
            // count as equal.
            public int compare(File object1, File object2) 
            {
                long time1 = object1.lastModified();
                long time2 = object2.lastModified();
                Calendar s1 = Calendar.getInstance();  
                s1.setTimeInMillis(time1);
                // The format is fixed-width and zero-padded, so comparing the strings gives the
                // same order as comparing the times. DateFormat.format uses the device time zone
                // for both values.
                String d1 = DateFormat.format("yyyyMMddHHmmss", time1).toString();

                Calendar s2 = Calendar.getInstance();  
                s2.setTimeInMillis(time2);
                String d2 = DateFormat.format("yyyyMMddHHmmss", time2).toString();
                
                // The arguments are reversed, so a later time sorts first.
                return d2.compareTo(d1);
            }
        });
    }

    /**
     * set UI visible of bottom part
     * @return None
     */
    public void setViewLayout()
    {
        // Sets the title and the visibility of the bottom controls for mCurTab, and resets
        // mSelCount to 0, which is why every label built here shows "(0)". Each case sets all
        // thirteen controls it manages, so no button from the previous mode stays visible.
        mSelCount = 0;
        // The NULL_TAB case also handles mCurTab 0 when it was set through TAB_ONDEMAND, since the
        // two share a value.
        switch( mCurTab )
        {
        // Idle list: the tab bar and the home button are shown and the bottom bar is hidden.
        case NULL_TAB:
            {
                mTabButtonView.setVisibility(View.VISIBLE);
                mBottonLayout.setVisibility(View.INVISIBLE);
                renameCanBTN.setVisibility(View.INVISIBLE);
                deleteBTN.setVisibility(View.INVISIBLE);
                deleteCanBTN.setVisibility(View.INVISIBLE);
                shareBTN.setVisibility(View.INVISIBLE);
                shareCanBTN.setVisibility(View.INVISIBLE);
                onDemandCanBTN.setVisibility(View.INVISIBLE);
                waterBTN.setVisibility(View.INVISIBLE);
                waterCanBTN.setVisibility(View.INVISIBLE);
                mergerBTN.setVisibility(View.INVISIBLE);
                mergerCanBTN.setVisibility(View.INVISIBLE);
                mHomeBTN.setVisibility(View.VISIBLE);
                mTitleText.setText(getString(R.string.pdfListString));
            }
            break;
        // INVISIBLE rather than GONE: hidden controls keep their space in the layout, so the bar
        // does not shift between modes.
        case DELETE_TAB:
            {
                mTabButtonView.setVisibility(View.INVISIBLE);
                mBottonLayout.setVisibility(View.VISIBLE);
                renameCanBTN.setVisibility(View.INVISIBLE);
                deleteBTN.setVisibility(View.VISIBLE);
                deleteCanBTN.setVisibility(View.VISIBLE);
                shareBTN.setVisibility(View.INVISIBLE);
                shareCanBTN.setVisibility(View.INVISIBLE);
                onDemandCanBTN.setVisibility(View.INVISIBLE);
                waterBTN.setVisibility(View.INVISIBLE);
                waterCanBTN.setVisibility(View.INVISIBLE);
                mergerBTN.setVisibility(View.INVISIBLE);
                mergerCanBTN.setVisibility(View.INVISIBLE);
                //update select none to delete button
                String deleteStr = new StringBuilder(getString(R.string.deleteString)).append("(").append(mSelCount).append(")").toString();
                // The delete label starts at "(0)" and is raised by each tap in the item click
                // listener.
                deleteBTN.setText(deleteStr);
                mHomeBTN.setVisibility(View.INVISIBLE);
                mTitleText.setText(getString(R.string.deleteString));
            }
            break;
        // Rename shows only its cancel button, because a tap on a row does the rename itself.
        case RENAME_TAB:
            {
                mTabButtonView.setVisibility(View.INVISIBLE);
                mBottonLayout.setVisibility(View.VISIBLE);
                renameCanBTN.setVisibility(View.VISIBLE);
                deleteBTN.setVisibility(View.INVISIBLE);
                deleteCanBTN.setVisibility(View.INVISIBLE);
                shareBTN.setVisibility(View.INVISIBLE);
                shareCanBTN.setVisibility(View.INVISIBLE);
                onDemandCanBTN.setVisibility(View.INVISIBLE);
                waterBTN.setVisibility(View.INVISIBLE);
                waterCanBTN.setVisibility(View.INVISIBLE);
                mergerBTN.setVisibility(View.INVISIBLE);
                mergerCanBTN.setVisibility(View.INVISIBLE);
                mHomeBTN.setVisibility(View.INVISIBLE);
                mTitleText.setText(getString(R.string.renameString));
            }
            break;
        // Share mode: action and cancel buttons, each half the width set in onStart.
        case SHARE_TAB:
            {
                mTabButtonView.setVisibility(View.INVISIBLE);
                mBottonLayout.setVisibility(View.VISIBLE);
                renameCanBTN.setVisibility(View.INVISIBLE);
                deleteBTN.setVisibility(View.INVISIBLE);
                deleteCanBTN.setVisibility(View.INVISIBLE);
                shareBTN.setVisibility(View.VISIBLE);
                shareCanBTN.setVisibility(View.VISIBLE);
                onDemandCanBTN.setVisibility(View.INVISIBLE);
                waterBTN.setVisibility(View.INVISIBLE);
                waterCanBTN.setVisibility(View.INVISIBLE);
                mergerBTN.setVisibility(View.INVISIBLE);
                mergerCanBTN.setVisibility(View.INVISIBLE);
                //update select none for share button
                String shareStr = new StringBuilder( getString(R.string.shareString) ).append("(").append(mSelCount).append(")").toString();
                shareBTN.setText(shareStr);
                mHomeBTN.setVisibility(View.INVISIBLE);
                mTitleText.setText(getString(R.string.shareString));
            }
            break;
        // Upload mode shows only its cancel button. A tap on a row starts the upload of that file.
        case ONDEMAND_TAB:
            {
                mTabButtonView.setVisibility(View.INVISIBLE);
                mBottonLayout.setVisibility(View.VISIBLE);
                renameCanBTN.setVisibility(View.INVISIBLE);
                deleteBTN.setVisibility(View.INVISIBLE);
                deleteCanBTN.setVisibility(View.INVISIBLE);
                shareBTN.setVisibility(View.INVISIBLE);
                shareCanBTN.setVisibility(View.INVISIBLE);
                //show cancel on demand button
                onDemandCanBTN.setVisibility(View.VISIBLE);
                waterBTN.setVisibility(View.INVISIBLE);
                waterCanBTN.setVisibility(View.INVISIBLE);
                mergerBTN.setVisibility(View.INVISIBLE);
                mergerCanBTN.setVisibility(View.INVISIBLE);
                mHomeBTN.setVisibility(View.INVISIBLE);
                mTitleText.setText(getString(R.string.onDemandCMString));
            }
            break;
        // Watermark mode: remove and cancel buttons, with the remove label starting at "(0)".
        case WATER_TAB:
            {
                mTabButtonView.setVisibility(View.INVISIBLE);
                mBottonLayout.setVisibility(View.VISIBLE);
                renameCanBTN.setVisibility(View.INVISIBLE);
                deleteBTN.setVisibility(View.INVISIBLE);
                deleteCanBTN.setVisibility(View.INVISIBLE);
                shareBTN.setVisibility(View.INVISIBLE);
                shareCanBTN.setVisibility(View.INVISIBLE);
                onDemandCanBTN.setVisibility(View.INVISIBLE);
                waterBTN.setVisibility(View.VISIBLE);
                waterCanBTN.setVisibility(View.VISIBLE);
                mergerBTN.setVisibility(View.INVISIBLE);
                mergerCanBTN.setVisibility(View.INVISIBLE);
                
                //update select none for remove watermark button
                String removeStr = new StringBuilder(getString(R.string.removeBtnString)).append("(").append(mSelCount).append(")").toString();
                waterBTN.setText(removeStr);
                mHomeBTN.setVisibility(View.INVISIBLE);
                mTitleText.setText(getString(R.string.removeWaterString));
            }
            break;
        // Merge mode: merge and cancel buttons. The label counts picks from the item click
        // listener.
        case MERGER_TAB:
            {
                mTabButtonView.setVisibility(View.INVISIBLE);
                mBottonLayout.setVisibility(View.VISIBLE);
                renameCanBTN.setVisibility(View.INVISIBLE);
                deleteBTN.setVisibility(View.INVISIBLE);
                deleteCanBTN.setVisibility(View.INVISIBLE);
                shareBTN.setVisibility(View.INVISIBLE);
                shareCanBTN.setVisibility(View.INVISIBLE);
                onDemandCanBTN.setVisibility(View.INVISIBLE);
                waterBTN.setVisibility(View.INVISIBLE);
                waterCanBTN.setVisibility(View.INVISIBLE);
                
                //update select none for merger button
                mergerBTN.setVisibility(View.VISIBLE);
                mergerCanBTN.setVisibility(View.VISIBLE);
                String mergerStr = new StringBuilder(getString(R.string.mergerString)).append("(").append(mSelCount).append(")").toString();
                mergerBTN.setText(mergerStr);
                
                mHomeBTN.setVisibility(View.INVISIBLE);
                mTitleText.setText(getString(R.string.mergerString));
            }
            break;
        // An unknown mode leaves every view as it was.
        default:
            break;
        }
    }
    
    //shared file dialog
    private void showShareDialog()
    {
        // Offers upload or sharing through other apps. which is the row's position in the adapter,
        // 0 or 1.
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle(R.string.shareString);
        DialogListAdapter listAdapter = new DialogListAdapter();
        // The first DialogListItem argument matches the row's position, 0 and 1, which the switch
        // below relies on.
        DialogListItem onDemandListItem = new DialogListItem(0, R.drawable.cloud, getString(R.string.onDemandString));
        DialogListItem otherSharedListItem = new DialogListItem(1, R.drawable.other_share, getString(R.string.otherSharedString));
        listAdapter.addListItem(onDemandListItem);
        listAdapter.addListItem(otherSharedListItem);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch( which )
                {
                case 0: // On-Demand
                    onDemandBTN();
                    break;
                case 1: // Other Shared
                    onShareBTN();
                    break;
                default:
                    break;
                }
            }
        };
        // setAdapter makes the rows the dialog's choices and delivers the tapped position as
        // which.
        builder2.setAdapter(listAdapter, listener).create().show();
    }
    
    /**
     * Enters share mode with checkboxes. refreshListView clears any checks left from an earlier
     * mode.
     */
    public void onShareBTN()
    {
        mCurTab = SHARE_TAB;
        mShowCheck = true;
        setViewLayout();
        refreshListView(false);
    }
    
    /**
     * Operation when upload button clicked
     * @return None 
     */
    public void onDemandBTN()
    {
        // A non-negative mOnDemandIndex means an upload is still running, so a second one is
        // refused.
        if( mOnDemandIndex != -1 )
        {
            mToast.setText(R.string.uploadPDFString); 
            mToast.show();
            return;
        }
        
        //first judge if connect network
        if( !OnDemandHandler.IsConnectInternet(PDFListViewActivity.this) )
        {
            // OnDemandHandler.IsConnectInternet gates upload mode. Without a connection the mode
            // is not entered.
            mToast.setText(R.string.noNetworkString); 
            mToast.show();
            return;
        }
        
        //first judge sign in or not
        SharedPreferences uiState = getSharedPreferences(getString(R.string.shareFileString), MODE_PRIVATE);
        // The sign-in flag is read from a private preferences file named by a string resource. It
        // defaults to false when never written.
        boolean bLogin = uiState.getBoolean(getString(R.string.isSignInString), false);
        if( !bLogin )
        {
            // bOnDemand true makes the OK button open the sign-in screen.
            showAlertDialog(getString(R.string.hiteString),getString(R.string.signInHiteString),false,true);
        }
        else
        {
            // mShowCheck stays false. Upload mode works by tapping one row, not by checking
            // several.
            mCurTab = ONDEMAND_TAB;
            setViewLayout();
            mToast.setText(R.string.selectAFileString); 
            mToast.show();
        }
    }
    
    /**
     * set rename button clicked
     * @return None 
     */
    public void onRenameBTN()
    {
        // Rename mode uses no checkboxes, so the list is not refreshed.
        mCurTab = RENAME_TAB;
        setViewLayout();
        mToast.setText(R.string.selectAFileString); 
        mToast.show();
    }
    
    /**
     * set delete button clicked
     * @return None 
     */
    public void onDeleteBTN()
    {
        // Delete mode turns the checkboxes on. refreshListView clears old checks and redraws with
        // them.
        mCurTab = DELETE_TAB;
        mShowCheck = true;
        setViewLayout();
        refreshListView(false);
    }
    
    /**
     * set merge button clicked
     * @return None 
     */
    public void onMergerBTN()
    {
        // Old picks are discarded on entry. mShowPage true shows the pick-number label on each row
        // instead of a checkbox.
        mCurTab = MERGER_TAB;
        mMergerItem.clear();
        mShowPage  = true;
        setViewLayout();
        refreshListView(false);
    }
    
    /**
     * set remove water button clicked
     * @return None 
     */
    public void onWaterBTN()
    {
        //first judge if connect network
        if( !OnDemandHandler.IsConnectInternet(PDFListViewActivity.this) )
        {
            // Same network and sign-in gate as onDemandBTN, but with no check for an upload in
            // progress.
            mToast.setText(R.string.noNetworkString); 
            mToast.show();
            return;
        }
        
        //first judge sign in or not
        SharedPreferences uiState = getSharedPreferences(getString(R.string.shareFileString), MODE_PRIVATE);
        boolean bLogin = uiState.getBoolean(getString(R.string.isSignInString), false);
        if( !bLogin )
        {
            showAlertDialog(getString(R.string.hiteString),getString(R.string.signInHiteString),false,true);
        }
        else
        {
            // Watermark mode uses checkboxes, like delete and share.
            mCurTab = WATER_TAB;
            mShowCheck = true;
            setViewLayout();
            refreshListView(false);
        }
    }
    
    /**
     * Asks for a new file name and merges the picks, in tap order, into that file in the PDF
     * folder.
     */
    public void mergerSelectFile()
    {
        // A merge needs at least two picks; with fewer, only a toast is shown.
        if( mMergerItem.size() < 2 )
        {
            mToast.setText(R.string.mergerSelectString); 
            mToast.show();
            return;
        }
        String okStr     = getString(R.string.okString);
        String cancelStr = getString(R.string.cancelString);
        
        // Starts empty. The typed name gets ".pdf" appended when OK is pressed.
        final EditText edit  = new EditText(PDFListViewActivity.this);
        
        // Filters typing as it happens: inserted runs with forbidden characters are dropped, and
        // the text is capped at 50 characters.
        edit.addTextChangedListener(new TextWatcher() 
        {
            public void afterTextChanged(Editable s) 
            {
                
            }
    
            public void beforeTextChanged(CharSequence s, int start, int count,int after) 
            {
            
            }
    
            // count is the number of characters inserted at start. If any inserted character is
            // one of < > / \ " | ? * :, the whole inserted run is removed and the cursor is put
            // back at start.
            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
                // count 0 means text was only deleted, so there is nothing new to check. Calling
                // edit.setText below runs this method again, with start 0 and the whole new text
                // as the inserted run.
                if( s.length() == 0 || count == 0 )
                    return;

                //drop characters that are not allowed in file names
                if( hasForbiddenChar(s, start, start + count) )
                {
                    String strTmp = s.toString();
                    String strPrefix = strTmp.substring(0, start);
                    String strSuffix = strTmp.substring(start + count, strTmp.length());
                    String strNow = strPrefix + strSuffix;
                    edit.setText( strNow );
                    edit.setSelection(start);
                    return;
                }
                
                //limit the name to 50 characters
                if( s.toString().length() > 50 )
                {
                    // extNum is how many of the inserted characters still fit. For example, with
                    // 48 characters and 5 pasted at start 10, the length is 53 and extNum is 50 -
                    // 53 + 5 = 2; the first 2 pasted characters are kept and the cursor moves to
                    // 12. If the text was already over 50 before the paste, extNum is 0 and the
                    // whole paste is dropped.
                    int extNum = 50 - s.toString().length() + count;
                    if( extNum < 0 )
                        extNum = 0;
                    String strTmp = s.toString();
                    String strPrefix = strTmp.substring(0, start + extNum);
                    String strSuffix =  strTmp.substring(start + count, strTmp.length());
                    String strNow = strPrefix + strSuffix;
                    edit.setText( strNow );
                    edit.setSelection(start + extNum);
                    return;
                }
            }
        });
        
        // The dialog has no explicit dismiss. Whether it closes after a button press is steered
        // through mShowing below.
        AlertDialog.Builder builder  = new AlertDialog.Builder(PDFListViewActivity.this);
        builder.setTitle(R.string.enterFileNameString);
        builder.setView(edit);
        // Trims the name, checks that it is not empty and not already taken, then starts the
        // merge.
        builder.setPositiveButton(okStr, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try
                {
                    // mShowing is a private field of android.app.Dialog, reached through the
                    // AlertDialog's superclass. The automatic dismiss after a button press does
                    // nothing while it is false. A rejected earlier press may have left it false,
                    // so it is set true first. If reflection fails, the stack trace is printed and
                    // the dialog closes normally.
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // set true, so the dialog closes after this click
                    field.set(dialog, true);  
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                
                // Only space characters are trimmed, so "  My doc " becomes "My doc", while tabs
                // are kept.
                String okPDFName = edit.getText().toString();
                //Delete all ' ' on left side
                while( (okPDFName.length() != 0) && (okPDFName.charAt(0) == ' ') )
                {
                    okPDFName = okPDFName.substring(1, okPDFName.length());
                }
                //Delete all ' ' on right side
                while( (okPDFName.length() != 0) && (okPDFName.charAt(okPDFName.length() - 1) == ' ') )
                {
                    okPDFName = okPDFName.substring(0, okPDFName.length() - 1);
                }
                //judge if empty
                if( okPDFName.length() == 0 )
                {
                    // Keeps the dialog open so the user can type a name after the toast.
                    try
                    {
                        Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                        field.setAccessible(true);
                        // set false, so the dialog stays open after this click
                        field.set(dialog, false);  
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    // The toast repeats the dialog's own prompt as the reason.
                    mToast.setText(R.string.enterFileNameString); 
                    mToast.show();
                }
                else
                {
                    // The user types the name without an extension. Typing "a.pdf" gives
                    // "a.pdf.pdf".
                    okPDFName = new StringBuilder(okPDFName).append(".pdf").toString();
                    //get storage path
                    File sdcardDir = null;
                    String sdcardPdfPath = "";
                    //judge if the sdcard has been mounted
                    String dirStr = new StringBuilder(getString(R.string.appNameString)).append("/").append(getString(R.string.pdfDirString)).toString();
                    // The same folder rule as initListViewData, so the new file appears in the
                    // list.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) 
                    {  
                        sdcardDir = Environment.getExternalStorageDirectory();
                        File f = new File(sdcardDir.getAbsolutePath() + "/" + dirStr);
                        if ( !f.exists() )
                        {
                            f.mkdirs();
                        }
                        sdcardPdfPath = f.getPath();
                    }
                    else
                    { 
                        sdcardPdfPath = getFilesDir().getPath();
                    }
                    // The full target path is folder + "/" + name + ".pdf".
                    String mergerPDFName = new StringBuilder(sdcardPdfPath).append("/").append(okPDFName).toString();
                    File file = new File(mergerPDFName);
                    // An existing name keeps the dialog open so the user can change it. Existing
                    // files are never overwritten.
                    if( file.exists() )
                    {
                        try
                        {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // set false, so the dialog stays open after this click
                            field.set(dialog, false);  
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        mToast.setText(R.string.fileExistString); 
                        mToast.show();
                    }
                    else
                    {
                        //merge the selected files into the new PDF file
                        merger( mergerPDFName );
                        
                        // The reset runs right after the worker starts, while the merge continues.
                        // The worker reads only mFilePath from each pick, which refreshListView
                        // does not change.
                        mCurTab = NULL_TAB;
                        mOnDemandIndex = -1;
                        
                        mShowPage  = false;
                        setViewLayout();
                        refreshListView(false);
                    }
                }
            }
        });
        
        // mShowing is set true so that Cancel closes the dialog even after a rejected OK left it
        // false.
        builder.setNegativeButton(cancelStr,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try
                {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // set true, so the dialog closes after this click
                    field.set(dialog, true);  
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        
        builder.create().show();
    }
    
    /**
     * True when any character of s from start up to end is one of < > / \ " | ? * :, which are
     * not allowed in file names.
     */
    private static boolean hasForbiddenChar(CharSequence s, int start, int end)
    {
        // end is exclusive, so start == end returns false. For "ab:c", start 2 and end 3 returns
        // true.
        for( int i = start; i < end; i++ )
        {
            char cTmp = s.charAt(i);
            if( cTmp == '<' || cTmp == '>' || cTmp == '/' || cTmp == '\\' || cTmp == '"' || cTmp == '|' ||
                cTmp == '?' || cTmp == '*'  || cTmp == ':' )
                return true;
        }
        return false;
    }
    
    /**
     * Shows a modal progress dialog, then builds the merged PDF on a worker thread. On success the
     * new file goes to the top of the list and the list is rebound.
     */
    void merger(final String mergerPDFName)
    {
        // The progress dialog is indeterminate, with no percentage.
        mDialog = ProgressDialog.show(PDFListViewActivity.this, getString(R.string.waitString),getString(R.string.createPDFString), true);
        //create PDF file
        new Thread(){
            public void run()
            {
                // The document is created at the target path. Watermark settings from two string
                // resources are applied before any source PDF is inserted.
                EditPDFDocument mPdfDocument = new EditPDFDocument(mergerPDFName);
                mPdfDocument.setWaterAnnot(true,getString(R.string.waterString),getString(R.string.mobileUrlString));
                // Files are inserted in mMergerItem order, which is the order the user tapped
                // them.
                for( int pos = 0; pos < mMergerItem.size(); pos++ )
                {
                    ListItem listItem = mMergerItem.get(pos);
                    String insertPDFPath = listItem.mFilePath;
                    boolean bRet = mPdfDocument.insertPDFToDocument(insertPDFPath);
                    // The first insert that fails stops the merge and releases the document.
                    // Nothing is saved.
                    if( !bRet )
                    {
                        //free resource
                        mPdfDocument.releaseResource();
                        
                        mToast.setText(R.string.createPDFFaildString);
                        mToast.show();
                        mDialog.dismiss();
                        return;
                    }
                }
                
                // Saving happens only after every insert succeeded. The document is released on
                // either result.
                boolean bRet = mPdfDocument.savePDFDocument(); 
                if( !bRet )
                {
                    //free resource
                    mPdfDocument.releaseResource();
                    
                    mToast.setText(R.string.createPDFFaildString);
                    mToast.show();
                    mDialog.dismiss();
                }
                else
                {
                    //free resource
                    mPdfDocument.releaseResource();
                    
                    // The picks are cleared only after a successful save. On failure they stay
                    // until merge mode is entered again.
                    mMergerItem.clear();
                    File file = new File(mergerPDFName);
                    if( file.exists() )
                    {
                        //get modified time
                        long time = file.lastModified();
                        // The device locale here does not change the text, because the formatter
                        // below fixes English.
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(time);
                        SimpleDateFormat sDateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy", Locale.ENGLISH);  
                        String createDate = sDateFormat.format(cal.getTime());
                        //get file size
                        double fSize = file.length();
                        // Same byte, KByte, MByte scaling as in initListViewData, so the new row
                        // looks like the others.
                        String unit  = "Byte";

                        //to K byte first
                        if( fSize / 1024.0 > 1.000001 )
                        {
                            unit   = "KByte";
                            fSize = fSize / 1024.0;
                        }   
                        //then to M byte
                        if( fSize / 1024.0 > 1.000001 )
                        {
                            unit   = "MByte";
                            fSize = fSize / 1024.0;
                        } 
                        String fileInfo = new StringBuilder(createDate).append("  ").append( String.format("%.2f", fSize ) ).append(unit).toString();
                        //add item to adapter
                        final ListItemData itemData = new ListItemData(file.getName(), fileInfo, R.drawable.pdf, mShowCheck, false, false );
                        //add item to array list
                        final ListItem listItem = new ListItem(-1, file.getPath(), false);
                        // Inserted at 0 in both the adapter and mListItem, on the UI thread that
                        // the list reads them on, matching the newest-first order and keeping
                        // positions aligned. Its id is -1 because it was not part of the load count.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                mListAdapter.addListItemData(0, itemData);
                                mListItem.add( 0, listItem );
                            }
                        });
                    }
                    
                    // While the activity is finishing, the dialog is not dismissed and nothing is
                    // posted.
                    if( PDFListViewActivity.this.isFinishing() )
                    {
                        Log.v("PDFListViewActivity","isFinishing false");
                    }
                    else
                    {
                        // The insertion Runnable was queued on the main thread before this post,
                        // so the adapter already holds the new row when UpdateListView rebinds the
                        // list.
                        mDialog.dismiss();//dismiss when progress is complete     
                        mHandler.post(UpdateListView);
                    }
                }
            }
        }.start();
    }
    
    /**
     * rename the PDF file of a list item
     * @param listItem - ListItem: item whose file will be renamed.
     * @param view     - View: file view which select to be rename.
     * @param pos      - int: item position
     * @return None
     */
    void renamePDFFile(ListItem listItem, View view,int pos)
    {
        String okStr     = getString(R.string.okString);
        String cancelStr = getString(R.string.cancelString);
        
        // Starts with the current name without ".pdf", set further down, and is filtered by the
        // same rules as the merge name field.
        final EditText edit  = new EditText(PDFListViewActivity.this);
        
        edit.addTextChangedListener(new TextWatcher() 
        {
            public void afterTextChanged(Editable s) 
            {
                
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) 
            {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) 
            {
                // Same filter as in mergerSelectFile: forbidden characters in the inserted run are
                // removed, then the 50-character cap is applied.
                if( s.length() == 0 || count == 0 )
                    return;

                //drop characters that are not allowed in file names
                if( hasForbiddenChar(s, start, start + count) )
                {
                    String strTmp = s.toString();
                    String strPrefix = strTmp.substring(0, start);
                    String strSuffix = strTmp.substring(start + count, strTmp.length());
                    String strNow = strPrefix + strSuffix;
                    edit.setText( strNow );
                    edit.setSelection(start);
                    return;
                }
                
                //limit the name to 50 characters
                if( s.toString().length() > 50 )
                {
                    // Same arithmetic as the merge dialog: extNum = 50 - new length + inserted
                    // count, clamped at 0.
                    int extNum = 50 - s.toString().length() + count;
                    if( extNum < 0 )
                        extNum = 0;
                    String strTmp = s.toString();
                    String strPrefix = strTmp.substring(0, start + extNum);
                    String strSuffix =  strTmp.substring(start + count,strTmp.length());
                    String strNow = strPrefix + strSuffix;
                    edit.setText( strNow );
                    edit.setSelection(start + extNum);
                    return;
                }
            }
        });
        
        // Final copies let the dialog listener reach the item and its position after this method
        // returns.
        final ListItem listTmp = listItem;
        
        File file = new File(listItem.mFilePath);
        final String fileNameStr = file.getName();
        // Every listed name ends in ".pdf", so a dot is always found. The last dot is used, so
        // "report.v2.pdf" is prefilled as "report.v2".
        final int nFileLen = fileNameStr.lastIndexOf(".");
        final String fileNameSub = fileNameStr.substring(0, nFileLen);
        edit.setText(fileNameSub);
        final int index = pos;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(PDFListViewActivity.this);
        builder.setTitle(R.string.renameString);
        builder.setView(edit);
        builder.setPositiveButton(okStr, new DialogInterface.OnClickListener()
        {
            // Renames the file within its folder, checking that the source still exists and the
            // target is free.
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try
                {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // set true, so the dialog closes after this click
                    field.set(dialog, true);  
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                
                // Only spaces are trimmed, as in the merge dialog.
                String okPDFName = edit.getText().toString();
                //Delete all ' ' on left side
                while( (okPDFName.length() != 0) && (okPDFName.charAt(0) == ' ') )
                {
                    okPDFName = okPDFName.substring(1, okPDFName.length());
                }
                //Delete all ' ' on right side
                while( (okPDFName.length() != 0) && (okPDFName.charAt(okPDFName.length() - 1) == ' ') )
                {
                    okPDFName = okPDFName.substring(0, okPDFName.length() - 1);
                }
                //nothing to do for an empty name
                if( okPDFName.length() == 0 )
                {
                    // mShowing was set true above, so the dialog closes with nothing renamed.
                    return;
                }
                
                // The prefilled text has no extension, so ".pdf" is added back.
                okPDFName = new StringBuilder(okPDFName).append(".pdf").toString();
                
                int ItemID = listTmp.mItemID;
                String oldFilePath = listTmp.mFilePath;
                File oldFile = new File(oldFilePath);
                // The parent folder is reused, so a rename never moves the file to another folder.
                File filePathTmp = oldFile.getParentFile();
                String newFilePath = new StringBuilder(filePathTmp.getPath()).append("/").append(okPDFName).toString();
                
                File f = new File(oldFilePath);
                // The file was removed since the list was loaded. The dialog closes without
                // renaming.
                if( !f.exists() )
                {
                    mToast.setText(R.string.fileDelString); 
                    mToast.show();
                    //close the dialog
                    dialog.dismiss();
                }
                else
                {
                    File desFile = new File(newFilePath);
                    //keep the dialog open when newFilePath already exists
                    if( oldFilePath.compareTo(newFilePath) != 0 && desFile.exists() )
                    {
                        // Keeps the dialog open so the user can pick another name. Re-entering the
                        // current name is allowed and reaches renameTo.
                        try
                        {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // set false, so the dialog stays open after this click
                            field.set(dialog,false);                               
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        
                        mToast.setText(R.string.fileExistString); 
                        mToast.show();
                    }
                    else
                    {
                        // renameTo returns false on failure without throwing. The dialog still
                        // closes, because mShowing is true.
                        if( !f.renameTo(desFile) )
                        {
                            mToast.setText("Rename failed!");
                            mToast.show();
                            return;
                        }
                        
                        //update file path to array list
                        listTmp.mFilePath = newFilePath ;
                        // index is the tapped position, so the same slot in mListItem keeps the
                        // item.
                        mListItem.set(index, listTmp);
                        
                        // The row keeps its position. The newest-first order is applied again only
                        // on the next initListViewData.
                        mListAdapter.setListItemText1(index, desFile.getName());
                        refreshListView(false);
                    }
                }
            }
        });
        
        // mShowing is set true so that Cancel closes the dialog even after a rejected name.
        builder.setNegativeButton(cancelStr,new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try
                {
                    Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // set true, so the dialog closes after this click
                    field.set(dialog, true);  
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Shown without waiting. All further work happens in the button listeners.
        Dialog dialog = builder.create();
        dialog.show();
    }
    
    private void sharePDFFile(ArrayList<String> pdfFiles)
    {
        //judge if exist
        if( pdfFiles.size() != 0 )
        {
            // EXTRA_STREAM for SEND_MULTIPLE takes an ArrayList of Parcelable, which is why the
            // Uris are held as Parcelable.
            ArrayList<Parcelable> imageUris = new ArrayList<Parcelable>(); 
            for( int index = 0; index < pdfFiles.size(); index++ )
            {
                String sharedPath = pdfFiles.get(index);
                
                File imageFile = new File(sharedPath);
                Uri i = Uri.fromFile(imageFile);
                imageUris.add(i);
            }
            
            // SEND_MULTIPLE is used even for a single file, so the receiving app must handle that
            // action.
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("application/pdf");
            
            //attach the PDF files
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

            // NEW_TASK starts the chosen app in its own task.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chooser is titled with this activity's title.
            startActivity(Intent.createChooser(shareIntent, getTitle()));
        }
    }
    
    /**
     * True only when a network connection exists and the stored sign-in flag is true. With no
     * connection, the flag is not read.
     */
    private boolean isSignInOnDemand()
    {
        boolean bRet = false;
        //first judge if connect network
        if( OnDemandHandler.IsConnectInternet(PDFListViewActivity.this) )
        {
            //first judge sign in or not
            SharedPreferences uiState = getSharedPreferences(getString(R.string.shareFileString), MODE_PRIVATE);
            bRet = uiState.getBoolean(getString(R.string.isSignInString), false);
        }
        return bRet;
    }
    
    /**
     * remove PDF file watermark
     * @param pdfFiles - ArrayList: files whose watermark will be removed.
     * @return None
     */
    private void onRemoveWater(final ArrayList<String> pdfFiles)
    {
        // Processes the files in order on a worker thread behind a modal dialog. When done, it
        // reports one success or one failure toast for the whole batch.
        mDialog = ProgressDialog.show(PDFListViewActivity.this, "Please wait...","Removing watermark.", true);
        new Thread(){
            public void run()
            {
                mStartProgress = true;
                // Each file gets its own EditPDFDocument. A false result from removePDFWaterAnnot
                // or savePDFDocument only releases that document and moves on to the next file.
                // UpdateProgressBar is posted when every file was done, a failure toast otherwise.
                boolean bAllDone = true;
                for( int index = 0; index < pdfFiles.size(); index++ )
                {
                    // Each document is opened at the file's own path.
                    EditPDFDocument mPdfDocument = new EditPDFDocument(pdfFiles.get(index));
                    boolean bRet = mPdfDocument.removePDFWaterAnnot();
                    if( !bRet )
                    {
                        bAllDone = false;
                        mPdfDocument.releaseResource();
                    }
                    else
                    {
                        bRet = mPdfDocument.savePDFDocument();
                        // bAllDone stays true only if every file's removal and save succeeded.
                        bAllDone = bAllDone && bRet;
                        if( !bRet )
                        {
                            mPdfDocument.releaseResource();
                        }
                        else
                        {
                            // Released on both outcomes, so each file's resources are freed before
                            // the next file is opened.
                            mPdfDocument.releaseResource();
                        }
                    }
                }
 
                // While the activity is finishing, nothing is posted to it.
                if( PDFListViewActivity.this.isFinishing() )
                {
                    Log.v("PDFListViewActivity","isFinishing false");
                }
                else
                {
                    mDialog.dismiss();//dismiss when progress is complete
                    // The failure Runnable is built only when needed. Both choices run on the UI
                    // thread through mHandler.
                    mHandler.post(bAllDone ? UpdateProgressBar : new Runnable()
                    {
                        public void run()
                        {
                            mToast.setText("Remove watermark failed!");
                            mToast.show();
                        }
                    });
                }
            }
        }.start();
    }
    
    /**
     * Upload for the file tapped in upload mode. mOnDemandIndex is already set to that row.
     */
    private void onDemandPDFFile(String filePath)
    {
        uploadPDFFile(filePath);
    }
    
    /**
     * upload PDF file to on demand
     * @param filePath - The String: file which will be upload.
     * @return None
     */
    private void uploadPDFFile(String filePath)
    {
        // Uploads one file on a worker thread. runnableUi shows the result and resets
        // mOnDemandIndex.
        final File file = new File(filePath);
        //judge if exist
        if( !file.exists() )
        {
            mToast.setText(R.string.fileDelString); 
            mToast.show();
            return;
        }
        
        // Modal, so no other row can be tapped while the upload runs.
        mDialog = ProgressDialog.show(PDFListViewActivity.this, "Please wait...",getString(R.string.uploadPDFString), true);
        new Thread(){
            public void run()
            {
                // Reset before the attempt, so any exception below leaves it false.
                mSuccessUpload = false;
                try 
                {
                    // Reads the file in 1 KB chunks into memory. The input stream is closed in
                    // finally, even when a read throws.
                    InputStream inStream = new FileInputStream(file);
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    int len = 0;
                    
                    try
                    {
                        while((len=inStream.read(buffer)) != -1 )
                        {
                            outStream.write(buffer,0,len);
                        } 
                    }
                    finally
                    {
                        inStream.close();
                    }
                    byte[] data=outStream.toByteArray();
                    outStream.close();
                    
                    //get email and password
                    SharedPreferences uiState = getSharedPreferences(getString(R.string.shareFileString), MODE_PRIVATE);
                    // Credentials saved by the sign-in screen. They are empty strings if none were
                    // stored.
                    String creator  = uiState.getString(getString(R.string.emailString), "");
                    String password = uiState.getString(getString(R.string.passwordString), "");
                    String fileName = file.getPath();
                    String sDocType = "1";
                    String sFolderID = "0";
                    // UploadFile is given the file path. Its error text is read right after the
                    // call, so it matches this attempt.
                    mSuccessUpload = OnDemandHandler.UploadFile(fileName, creator, password, sDocType, sFolderID);
                    mLastErrorMsg = OnDemandHandler.GetLastErrorMsg();
                    
                } 
                catch (FileNotFoundException e) 
                {
                    // Each catch records the exception message for runnableUi. mSuccessUpload
                    // stays false.
                    e.printStackTrace();
                    mLastErrorMsg = e.getMessage();
                } 
                catch (IOException e) 
                {
                    e.printStackTrace();
                    mLastErrorMsg = e.getMessage();
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                    mLastErrorMsg = e.getMessage();
                }
                
                // While the activity is finishing, no result dialog is posted.
                if( PDFListViewActivity.this.isFinishing() )
                {
                    Log.v("PDFListViewActivity","isFinishing false");
                }
                else
                {
                    mDialog.dismiss();//dismiss when progress is complete
                    // runnableUi runs on the UI thread and reads mSuccessUpload and mLastErrorMsg,
                    // which were written above.
                    mHandler.post(runnableUi);
                }
            }
        }.start();  
    }
    
    Runnable runnableUi=new  Runnable(){ 
        // Success needs both a true flag and an empty error text. Otherwise the stored error, or a
        // generic failure text, is shown.
        public void run() 
        {
            // Reset first, so the row and onDemandBTN are usable again whatever the outcome.
            mOnDemandIndex = -1;
            
            if( mSuccessUpload && ( mLastErrorMsg == null || mLastErrorMsg.length() == 0 ) )
            {
                AlertDialog.Builder  builder   = new AlertDialog.Builder(PDFListViewActivity.this);
                builder.setTitle( getString(R.string.successString) );
                builder.setMessage(getString(R.string.onDemandSuccessString));
                // setInverseBackgroundForced asks the dialog to use the inverse background for its
                // message area.
                builder.setInverseBackgroundForced(true);
                // In the idle list only OK is offered. In any other state Continue keeps that
                // state and Cancel returns to the idle list.
                if( mCurTab == NULL_TAB )
                {
                    builder.setPositiveButton(R.string.okString, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        { }
                    });
                }
                else
                {
                    // Continue keeps the current mode, normally upload mode, so another file can
                    // be tapped.
                    builder.setPositiveButton(R.string.continueString, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {

                        }
                    });
                    
                    builder.setNegativeButton(R.string.cancelString,new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // Cancel returns to the idle list and clears all checks.
                            mCurTab = NULL_TAB;
                            setViewLayout();
                            refreshListView(false);
                        }
                    });
                }
                Dialog dialog = builder.create();
                dialog.show();
                return;
            }
             
            //show error message string
            if( mLastErrorMsg != null && mLastErrorMsg.length() != 0 )
            {
                // Errors always close with a plain OK. Both flags are false.
                showAlertDialog(getString(R.string.errorString),mLastErrorMsg,false,false);
            }
            else
            {
                showAlertDialog(getString(R.string.errorString),getString(R.string.uploadFailString),false,false);
            }
         }  
    };
    
    //refresh list view after merging
    private Runnable UpdateListView = new Runnable()
    {
        // Rebinds the list so that the merged row inserted at position 0 is drawn.
        public void run()
        {
            mListView.setAdapter(mListAdapter);
        }
    };
    
    //notify when watermark removal is done
    private Runnable UpdateProgressBar = new Runnable()
    {
        // Runs on the UI thread after every file's watermark removal and save succeeded.
        public void run()
        {
            mToast.setText("Remove watermark successfully!");
            mToast.show();
        }
    };
    
    /**
     * show dialog when error happened
     * @param hite - String: dialog hite string.
     * @param content - String: error info string
     * @param closeDialog - boolean: if finish this activity when user press ok
     * @param bOnDemand - boolean: if open the sign in page when user press ok
     * @return None
     */
    private void showAlertDialog(String hite, String content, boolean closeDialog, boolean bOnDemand) 
    {
        // Shows a one-button message. On OK it can finish the activity or open the sign-in screen.
        AlertDialog.Builder  builder   = new AlertDialog.Builder(PDFListViewActivity.this);
        builder.setTitle(hite);
        builder.setMessage(content);
        builder.setInverseBackgroundForced(true);
        final boolean finish = closeDialog;
        final boolean bNeedOnDemand = bOnDemand;
        builder.setPositiveButton(R.string.okString, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            { 
                // The dialog is dismissed before acting, so it does not remain over a finishing
                // activity or the sign-in screen.
                dialog.dismiss();
                // closeDialog is checked first, so when both flags are true the activity finishes
                // and sign-in is not opened.
                if( finish )
                    PDFListViewActivity.this.finish();
                else if( bNeedOnDemand )
                {
                    Intent intent = new Intent(PDFListViewActivity.this, SignInOndemandActivity.class);
                    // The sign-in screen's result is not used. onActivityResult only calls super.
                    startActivityForResult(intent, SIGNIN_ACTIVITY);
                }
            }
        }); 
        Dialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     *  consume the menu key while an operation tab is active
     */
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Menu passes through only in the idle list.
        if ( event.getKeyCode() == KeyEvent.KEYCODE_MENU )
        {
            // Returning true consumes both the press and the release of the key, so no options
            // menu appears.
            if( mCurTab != NULL_TAB )
                return true;
        }
        // Every other key, and menu in the idle list, goes through normal dispatch.
        return super.dispatchKeyEvent(event);
    }
    
    /**
     * callback when click back key
     * @param keyCode - int: the Key value which you clicked in mobile.
     * @param event -  KeyEvent: key event 
     * @return True means you have dealt with this event.  False will use system default event callback.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back in any mode resets all mode state, including mShowPage and mOnDemandIndex. Each
        // cancel button resets only part of that state.
        boolean bRet = false;
        //leave the current operation tab when back key is pressed
        if( keyCode == KeyEvent.KEYCODE_BACK && mCurTab != NULL_TAB )
        {
            mCurTab = NULL_TAB;
            mShowCheck = false;
            mShowPage  = false;
            mOnDemandIndex = -1;
            
            setViewLayout();
            refreshListView(false);
        }
        else 
        {
            // In the idle list, back and all other keys get the default Activity handling.
            bRet = super.onKeyDown(keyCode, event);
        }
        
        return bRet;
    }
    
    /**
     * The request code and result are not examined. The user re-enters a mode from the tab bar
     * after signing in.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        //return from sign in activity    

    }
}
