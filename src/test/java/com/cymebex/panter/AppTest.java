/*
 * Runs Robolectric tests of CertificateActivity and the screens around it. Most tests call start,
 * which seeds the user table with one email, can copy sertifikat.p12 from the test resources into
 * an external-storage folder, and then launches the activity. The tests check its four text
 * fields, its buttons, back-press handling and the storage-permission flow. Two other tests check
 * that GuideActivity sets a layout and that a file-provider URI reads back an external file. Write
 * permission is granted before every test, so a permission request only appears after a test
 * denies it.
 */
package com.cymebex.panter;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cymebex.panter.helper.DBHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    private static final String EMAIL = "user@panter.id";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * CertificateActivity is expected to look for sertifikat.p12 inside this folder.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.cymebex.harosign");

    @Before
    public void grantStorage()
    {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    private CertificateActivity start(String email, boolean certificate) throws Exception
    {
        // The no-password getWritableDatabase returns a plain android.database.sqlite database,
        // which the test uses to rewrite the table directly.
        SQLiteDatabase db = DBHelper.getInstance(app).getWritableDatabase();
        // Clearing the table first leaves exactly one row, so the activity can only read the email
        // passed in.
        db.execSQL("DELETE FROM user");
        db.execSQL("INSERT INTO user (email) VALUES (?)", new Object[]{email});
        if (certificate)
        {
            folder.mkdirs();
            // Files.copy without options throws if the target already exists, so each test copies
            // the certificate at most once.
            Files.copy(getClass().getResourceAsStream("/sertifikat.p12"), new File(folder, "sertifikat.p12").toPath());
        }
        return Robolectric.setupActivity(CertificateActivity.class);
    }

    private static String[] fields(Activity activity)
    {
        // Reads the fields in a fixed order (name, issuer, issued, valid), which is the order the
        // expected arrays use.
        return Arrays.stream(new int[]{R.id.cert_name, R.id.issuer, R.id.issued, R.id.valid})
                .mapToObj(id -> ((TextView) activity.findViewById(id)).getText().toString()).toArray(String[]::new);
    }

    @Test
    public void showsCertificateUnlockedByStoredEmail() throws Exception
    {
        CertificateActivity activity = start(EMAIL, true);
        assertArrayEquals(new String[]{"Budi Santoso", "CN=Panter CA, O=Cymebex", "2026-01-01 00:00:00.00", "2035-12-30 00:00:00.00"}, fields(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.setting).getVisibility());
    }

    @Test
    public void missingFileOrWrongPasswordLeavesFieldsEmpty() throws Exception
    {
        String[] empty = {"", "", "", ""};
        // Creating the folder without the file tests the missing-file case rather than a missing
        // folder.
        folder.mkdirs();
        CertificateActivity activity = start(EMAIL, false);
        assertArrayEquals(empty, fields(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting).getVisibility());
        // The certificate is present here, but a different stored email fails to unlock it, which
        // the test name treats as a wrong password.
        assertArrayEquals(empty, fields(start("other@panter.id", true)));
    }

    private static <T extends Activity> Intent click(Activity activity, int button, Class<T> screen)
    {
        activity.findViewById(button).performClick();
        // getNextStartedActivity removes the intent from the queue, so each click checks only the
        // intent it produced.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Starting the target screen from that intent shows it can be created without throwing.
        Robolectric.buildActivity(screen, intent).setup();
        return intent;
    }

    @Test
    public void buttonsOpenTheirScreens() throws Exception
    {
        CertificateActivity activity = start(EMAIL, false);
        // getIntExtra defaults to 0, so if the VAL extra were missing this assertion would fail.
        assertEquals(1, click(activity, R.id.page_sign, MainActivity.class).getIntExtra("VAL", 0));
        click(activity, R.id.page_document, ListPDFsActivity.class);
        click(activity, R.id.page_verify, VerifyActivity.class);
        click(activity, R.id.setting, SettingActivity.class);
    }

    @Test
    public void secondBackWithinTwoSecondsGoesHome() throws Exception
    {
        CertificateActivity activity = start(EMAIL, false);
        // The first press only shows the toast and starts nothing.
        activity.onBackPressed();
        assertEquals("Klik sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The second press follows at once on Robolectric's clock, well inside two seconds, so it
        // opens the home screen and finishes the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storagePermissionAskedOnlyWhenNotGrantedAndAnswerToasted() throws Exception
    {
        CertificateActivity activity = start(EMAIL, false);
        // Permission was granted in grantStorage, so no request should have been made yet.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        String[] permissions = {WRITE_EXTERNAL_STORAGE};
        // Grant result 0 is PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1, permissions, new int[]{0});
        // startsWith is used because the granted toast may carry more text after this sentence.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You grant write external storage permission."));
        activity.onRequestPermissionsResult(1, permissions, new int[]{-1});
        assertEquals("You denied write external storage permission.", ShadowToast.getTextOfLatestToast());
        // After the grant is revoked, a fresh start must request exactly WRITE_EXTERNAL_STORAGE.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        assertArrayEquals(permissions, shadowOf(start(EMAIL, false)).getLastRequestedPermission().requestedPermissions);
        // Forces the reported API level to 23, the level where runtime permissions begin, and
        // checks that a request is still made.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 23);
        assertNotNull(shadowOf(start(EMAIL, false)).getLastRequestedPermission());
    }

    @Test
    public void guideScreenShowsItsLayout()
    {
        GuideActivity activity = Robolectric.setupActivity(GuideActivity.class);
        // One child under the content root shows that setContentView attached a layout.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void providerUriReadsBackExternalFile() throws Exception
    {
        File file = new File(Environment.getExternalStorageDirectory(), "dokumen.pdf");
        Files.write(file.toPath(), "%PDF-1.4".getBytes());
        // The authority string has to match the provider's declared authority, or getUriForFile
        // throws.
        Uri uri = GenericFileProvider.getUriForFile(app, "com.cymebex.panter.fileprovider", file);
        assertEquals("content", uri.getScheme());
        // Reading the first line through the content resolver proves the URI maps back to the same
        // file.
        assertEquals("%PDF-1.4", new Scanner(app.getContentResolver().openInputStream(uri)).nextLine());
    }
}
