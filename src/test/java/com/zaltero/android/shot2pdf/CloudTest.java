/*
 * Robolectric tests of the cloud account screens, the cloud file list and the OnDemandHandler and
 * SecretKeyHandler calls, run against the stub On-Demand server. Before each test the server is
 * started, storage is mounted and the EMAIL account is registered and signed in. alertAfter runs
 * an action and returns the message of the next dialog that is not a progress dialog. signIn
 * writes the sign-in preferences directly, and uploadPicture places a square picture on the server
 * through the handler. The tests compare the screens' results, intents, dialogs and toasts, and
 * the server's file list, with what each action should produce.
 */
package com.zaltero.android.shot2pdf;

import static com.zaltero.android.shot2pdf.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltero.android.shot2pdf.ondemand.OnDemandHandler;
import com.zaltero.android.shot2pdf.ondemand.SecretKeyHandler;
import com.zaltero.android.shot2pdf.pdfview.pdfadapter.FileListAdapter;
import com.zaltero.android.shot2pdf.picture2pdf.Picture2PDF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /** OnDemandHandler's file calls act for the user who signed in last, so each test starts signed in as this account. */
    private static final String EMAIL = "cloud@cloud.example.org";
    /**
     * The password registered for EMAIL in startServer and used for every handler call.
     */
    private static final String PASSWORD = "secret1";

    @Before
    public void startServer() throws Exception {
        stubs.OnDemandServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The result is not checked, so an account that already exists does not fail setup; a
        // repeat registration returns false, as handlerCallsWorkEndToEnd shows.
        OnDemandHandler.RegisterOnDemand(EMAIL, PASSWORD, "Cloud", "235");
        assertTrue(OnDemandHandler.SignInOnDemand(EMAIL, PASSWORD));
    }

    /**
     * The latest dialog is captured before the action, so a dialog left over from an earlier step
     * is not mistaken for the answer. ProgressDialog extends AlertDialog, so progress dialogs
     * shown while a request runs are skipped until the real message dialog appears.
     */
    private static String alertAfter(Runnable action) throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void pressOk() {
        // Clicks the positive button, then idles the main looper so that work posted by the click,
        // such as finishing the screen, has run before the caller checks it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Marks the app as signed in through preferences alone, without a server request. commit()
     * writes synchronously, so screens built afterwards read the new values.
     */
    private static void signIn() {
        settings().edit().putString(string(R.string.emailString), EMAIL).putString(string(R.string.passwordString), PASSWORD)
                .putBoolean(string(R.string.isSignInString), true).commit();
    }

    /**
     * Writes a size by size magenta picture to the root of external storage. A name ending in .png
     * is saved as PNG and any other name as JPEG, then the file is uploaded as EMAIL.
     */
    private static File uploadPicture(String name, int size) throws Exception {
        File file = writePicture(new File(Environment.getExternalStorageDirectory(), name), size, size, Color.MAGENTA,
                name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
        assertTrue(OnDemandHandler.UploadFile(file.getPath(), EMAIL, PASSWORD, "1", "0"));
        return file;
    }

    @Test
    public void accountScreenOpensSignInAndCreateAccount() {
        SignInOndemandActivity account = Robolectric.buildActivity(SignInOndemandActivity.class).setup().get();
        account.findViewById(R.id.createAccoutBTN).performClick();
        ShadowActivity.IntentForResult create = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(CreateAccountActivity.class.getName(), create.intent.getComponent().getClassName());
        shadowOf(account).receiveResult(create.intent, Activity.RESULT_OK,
                new Intent().putExtra(string(R.string.emailString), "new@mail.com"));
        Intent browser = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://new@mail.com", browser.getDataString());

        account.findViewById(R.id.signInAccoutBTN).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(account).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        shadowOf(account).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra(string(R.string.emailString), EMAIL).putExtra(string(R.string.isSignInString), true));
        assertTrue(account.isFinishing());
        assertEquals(EMAIL, shadowOf(account).getResultIntent().getStringExtra(string(R.string.emailString)));
        assertTrue(shadowOf(account).getResultIntent().getBooleanExtra(string(R.string.isSignInString), false));
    }

    @Test
    public void signInChecksTheFieldsAndTheServer() throws Exception {
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class).setup().get();
        EditText email = screen.findViewById(R.id.signinEmail);
        EditText password = screen.findViewById(R.id.signinPassword);
        View button = screen.findViewById(R.id.signIn);
        // Each row holds the email, the password and the name of the R.string field whose text the
        // alert must show. For example, an empty email gives fillAllInfoString, and the
        // 4-character password "1234" gives passwordLengthString.
        String[][] refused = {{"", PASSWORD, "fillAllInfoString"}, {"first.last@mail.com", PASSWORD, "emailErrorString"},
                {"user@mail.com.", PASSWORD, "emailErrorString"}, {"user@mail..com", PASSWORD, "emailErrorString"},
                {EMAIL, "1234", "passwordLengthString"}};
        for (String[] fields : refused) {
            email.setText(fields[0]);
            password.setText(fields[1]);
            // Reflection turns the field name in the row into its resource id, and then into the
            // expected text.
            assertEquals(string(R.string.class.getField(fields[2]).getInt(null)), alertAfter(button::performClick));
        }
        password.setText("wrong-password");
        // A wrong password shows the server's own message and stores no sign-in flag.
        assertEquals("Wrong email or password.", alertAfter(button::performClick));
        assertFalse(settings().getBoolean(string(R.string.isSignInString), false));

        password.setText(PASSWORD);
        // A successful sign-in stores the email, the password and the flag before OK is pressed.
        // Pressing OK finishes the screen with the email in its result.
        assertEquals(string(R.string.signInSuccessString), alertAfter(button::performClick));
        assertEquals(EMAIL, settings().getString(string(R.string.emailString), null));
        assertEquals(PASSWORD, settings().getString(string(R.string.passwordString), null));
        assertTrue(settings().getBoolean(string(R.string.isSignInString), false));
        pressOk();
        assertTrue(screen.isFinishing());
        assertEquals(EMAIL, shadowOf(screen).getResultIntent().getStringExtra(string(R.string.emailString)));
    }

    @Test
    public void createAccountChecksTheFieldsAndRegisters() throws Exception {
        CreateAccountActivity screen = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        EditText email = screen.findViewById(R.id.createEmailEdit);
        ((EditText) screen.findViewById(R.id.createPasswordEdit)).setText("secret2");
        View button = screen.findViewById(R.id.register);
        email.setText("fresh@mail.net");
        // The user name is still empty here, so the check for all fields fails first.
        assertEquals(string(R.string.fillAllInfoString), alertAfter(button::performClick));
        ((EditText) screen.findViewById(R.id.createUserEdit)).setText("Fresh");
        email.setText("fresh@mail.example.org");
        assertEquals(string(R.string.regSuccessString), alertAfter(button::performClick));
        pressOk();
        assertTrue(screen.isFinishing());
        assertEquals("fresh@mail.example.org", shadowOf(screen).getResultIntent().getStringExtra(string(R.string.emailString)));

        CreateAccountActivity again = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.createEmailEdit)).setText(EMAIL);
        ((EditText) again.findViewById(R.id.createPasswordEdit)).setText("secret2");
        ((EditText) again.findViewById(R.id.createUserEdit)).setText("Other");
        // A new screen registering the existing EMAIL gets the server's duplicate-account message.
        assertEquals("This email is already registered.", alertAfter(again.findViewById(R.id.register)::performClick));
    }

    @Test
    public void cloudListShowsDownloadsRenamesDeletesAndSignsOut() throws Exception {
        // Preferences hold no sign-in flag yet, so the list sends the user to the account screen
        // straight away.
        OnDemandListViewActivity signedOut = Robolectric.buildActivity(OnDemandListViewActivity.class).setup().get();
        assertEquals(SignInOndemandActivity.class.getName(),
                shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        // The files go to the server directly through the handler, before the list screen exists.
        for (String name : new String[] {"c4photo.jpg", "c4scan.png", "c4rename.jpg", "c4delete.jpg"}) {
            uploadPicture(name, 50);
        }
        signIn();
        OnDemandListViewActivity cloud = Robolectric.buildActivity(OnDemandListViewActivity.class).setup().get();
        ListView rows = cloud.findViewById(R.id.onDemandListView);
        // The list loads in the background, so the test waits for rows before reading them. The
        // server reports file paths with a leading slash.
        waitFor(() -> rows.getAdapter().getCount() > 0);
        assertTrue(names(rows).contains("/c4scan.png"));
        int photo = names(rows).indexOf("/c4photo.jpg");
        assertTrue(((FileListAdapter.ListItemData) rows.getAdapter().getItem(photo)).mClildText2.endsWith("Byte"));
        // A ListView creates its row views only during layout. Without measure and layout,
        // getChildAt returns null for the click and long-press targets below.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);

        // Clicking a row downloads the file into the app's picture directory and opens
        // PictureToPDFActivity with that path. The bytes must match the uploaded original.
        rows.performItemClick(rows.getChildAt(photo), photo, 0);
        waitFor(() -> shadowOf(cloud).peekNextStartedActivity() != null);
        Intent picture = shadowOf(cloud).getNextStartedActivity();
        assertEquals(PictureToPDFActivity.class.getName(), picture.getComponent().getClassName());
        File downloaded = new File(appDir(R.string.picDirString), "c4photo.jpg");
        assertEquals(downloaded.getPath(), picture.getStringExtra(string(R.string.filePathString)));
        assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "c4photo.jpg").toPath()),
                Files.readAllBytes(downloaded.toPath()));

        int rename = names(rows).indexOf("/c4rename.jpg");
        // A real long press at the row's middle x. The checks that follow confirm that it showed
        // the item menu, not a progress dialog or a new screen.
        longPress(rows, 240, rows.getChildAt(rename).getTop() + 10);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertNull(shadowOf(cloud).peekNextStartedActivity());
        // Menu item 0 renames the file. The dialog's view is the name field, and the new name has
        // no extension, yet the server ends up listing "/c4renamed.jpg".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("c4renamed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> names(rows).contains("/c4renamed.jpg"));

        int delete = names(rows).indexOf("/c4delete.jpg");
        // The long-click listener is called directly here, and menu item 1 deletes the file.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(delete), delete, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> !names(rows).contains("/c4delete.jpg"));

        // Confirms on the server itself that the rename and the delete took effect, not just on
        // the screen.
        ArrayList<OnDemandHandler.FILEINFO> server = OnDemandHandler.GetJPGFileList(EMAIL, PASSWORD, "1", "0");
        ArrayList<String> serverNames = new ArrayList<String>();
        for (OnDemandHandler.FILEINFO file : server) {
            serverNames.add(file.getFilePath());
        }
        assertTrue(serverNames.contains("/c4renamed.jpg"));
        assertFalse(serverNames.contains("/c4rename.jpg") || serverNames.contains("/c4delete.jpg"));

        // Switching accounts: menu item 0 of the title opens the account screen. A separate
        // sign-in screen signs in as the new, empty account, and its result is handed back to the
        // list. The list reloads with no rows and shows the empty-list toast.
        OnDemandHandler.RegisterOnDemand("other@mail.com", PASSWORD, "Other", "235");
        cloud.findViewById(R.id.onDemandTitleView).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent account = shadowOf(cloud).getNextStartedActivityForResult().intent;
        assertEquals(SignInOndemandActivity.class.getName(), account.getComponent().getClassName());
        SignInActivity other = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) other.findViewById(R.id.signinEmail)).setText("other@mail.com");
        ((EditText) other.findViewById(R.id.signinPassword)).setText(PASSWORD);
        assertEquals(string(R.string.signInSuccessString), alertAfter(other.findViewById(R.id.signIn)::performClick));
        pressOk();
        shadowOf(cloud).receiveResult(account, Activity.RESULT_OK, shadowOf(other).getResultIntent());
        View progress = cloud.findViewById(R.id.onDemandProgress);
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(string(R.string.listIsEmptyString), ShadowToast.getTextOfLatestToast());

        cloud.findViewById(R.id.onDemandTitleView).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The default is true, so this passes only if sign-out stored false explicitly.
        assertFalse(settings().getBoolean(string(R.string.isSignInString), true));
        assertTrue(cloud.isFinishing());
    }

    @Test
    public void handlerCallsWorkEndToEnd() throws Exception {
        // A duplicate registration returns false and leaves the server's message in
        // GetLastErrorMsg.
        assertFalse(OnDemandHandler.RegisterOnDemand(EMAIL, "another", "Again", "235"));
        assertEquals("This email is already registered.", OnDemandHandler.GetLastErrorMsg());
        assertTrue(OnDemandHandler.SignInOnDemand(EMAIL, PASSWORD));
        // The name has two dots, and the server keeps it whole as "/c5.bmp.jpg".
        File picture = uploadPicture("c5.bmp.jpg", 30);
        ArrayList<OnDemandHandler.FILEINFO> files = OnDemandHandler.GetJPGFileList(EMAIL, PASSWORD, "1", "0");
        OnDemandHandler.FILEINFO uploaded = null;
        for (OnDemandHandler.FILEINFO file : files) {
            if (file.getFilePath().equals("/c5.bmp.jpg")) {
                uploaded = file;
            }
        }
        assertEquals(picture.length(), uploaded.getFileSize());
        assertArrayEquals(Files.readAllBytes(picture.toPath()),
                OnDemandHandler.FileDownload(EMAIL, PASSWORD, uploaded.getFileId(), "1", "0"));
        // A successful download leaves GetLastErrorMsg null.
        assertNull(OnDemandHandler.GetLastErrorMsg());
        assertTrue(OnDemandHandler.RenameFile(EMAIL, PASSWORD, "1", uploaded.getFileId(), "c5"));
        assertTrue(OnDemandHandler.DeleteFile(EMAIL, PASSWORD, "1", uploaded.getFileId()));
        // Deleting an id that is already gone returns false with a "does not exist" message, and
        // downloading that id afterwards gives null.
        assertFalse(OnDemandHandler.DeleteFile(EMAIL, PASSWORD, "1", uploaded.getFileId()));
        assertEquals("The file does not exist.", OnDemandHandler.GetLastErrorMsg());
        assertNull(OnDemandHandler.FileDownload(EMAIL, PASSWORD, uploaded.getFileId(), "1", "0"));
    }

    @Test
    public void pdfListUploadNeedsSignInThenReachesTheServer() throws Exception {
        File dir = appDir(R.string.pdfDirString);
        // Builds a one-page PDF from a blank 20x20 bitmap in the app's PDF directory, so the list
        // has a row to upload.
        Picture2PDF pdf = new Picture2PDF();
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        pdf.addPicture2PDF(bitmap);
        pdf.createPDFFile(new File(dir, "upload.pdf").getPath());
        pdf.releaseResource();

        PDFListViewActivity list = Robolectric.buildActivity(PDFListViewActivity.class).setup().get();
        // While signed out, the upload button only shows the sign-in hint. Pressing OK opens the
        // account screen for a result.
        assertEquals(string(R.string.signInHiteString), alertAfter(list::onDemandBTN));
        pressOk();
        assertEquals(SignInOndemandActivity.class.getName(),
                shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // After the sign-in preferences are written, the button is pressed again, and clicking row
        // 0 uploads the PDF and reports success.
        signIn();
        list.onDemandBTN();
        ListView rows = list.findViewById(R.id.listView);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 600);
        assertEquals(string(R.string.onDemandSuccessString), alertAfter(() -> rows.performItemClick(rows.getChildAt(0), 0, 0)));
    }

    @Test
    public void rsaRoundTripAndSignature() throws Exception {
        // The low-level calls leave the process's user key pair, which OnDemandHandler keeps, as it is.
        SecretKeyHandler keys = new SecretKeyHandler();
        // 1 means a key pair was created from the seed. Both keys are read out as strings before
        // the native pair is released, and the strings stay usable afterwards.
        assertEquals(1, keys.createPubAndPriKeyFromJni("seed"));
        String publicKey = keys.getPubKeyFromJni();
        String privateKey = keys.getPriKeyFromJni();
        keys.releaseRSAFromJni();
        String encrypted = keys.getEncryptedByRsa("proof-code", publicKey);
        assertNotEquals("proof-code", encrypted);
        assertEquals("proof-code", keys.getDecryptFromJni(encrypted, privateKey));
        // Decrypting with a key that is not the pair's private key gives null instead of text.
        assertNull(keys.getDecryptFromJni(encrypted, SecretKeyHandler.mProductServerPubKey));
        assertNotNull(keys.getEncryptedByRsa(SecretKeyHandler.mProductCode, SecretKeyHandler.mProductServerPubKey));

        // The stub server checks the signature against the pair's public key.
        assertTrue(stubs.OnDemandServer.verify("user-id", keys.getSignedByRsa("user-id", privateKey), publicKey));
    }
}
