/*
 * Shows the details of a PKCS#12 certificate kept in the app's external data folder, and serves as
 * a hub that links to the other screens. onCreate builds the keystore password from the database
 * helper, then loads the keystore. It passes the first certificate of the chain to
 * showCertificateInfo, which fills the name, issuer and validity fields. onCreate writes those
 * fields into the TextViews right after the try block, so the load must come first. The settings
 * button appears only when the data folder holds no files, and two back presses within two seconds
 * send the user home.
 */
package com.cymebex.panter;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cymebex.panter.helper.DBHelper;
import com.itextpdf.text.pdf.security.CertificateInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;

import net.sqlcipher.database.SQLiteDatabase;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CertificateActivity extends AppCompatActivity
{
    private LinearLayout certificate_condition, sign_condition, verify_condition, document_condition, guide_condition;
    private TextView cert_name, issuer, issued, valid;
    private ImageView certificate_button, setting;
    private Button import_button, process_button;
    /**
     * showCertificateInfo fills nama, penerbit, diterbitkan and kadaluwarsa, and onCreate reads
     * them; they stay null if the certificate fails to load.
     */
    private String nama, penerbit, diterbitkan, kadaluwarsa, aa, bb, cc, password;

    Context context;
    KeyStore ks;
    String filePath;
    private String passphrase;

    private static final String BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/documents/Sertifikat Haro/sertifikat.p12";

    /**
     * The field is static, so it lasts across instances in the same process. It starts at 0, so
     * the first press always gets the toast and never exits.
     */
    private static long back_pressed;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utama);

        context = this;

        // Loads SQLCipher's native libraries, which must happen before any SQLCipher database is
        // opened.
        SQLiteDatabase.loadLibs(this);
        passphrase = String.valueOf(DBHelper.getInstance(this).getAllEmail());
        // Drops the first and last character of the string form. A form shorter than two
        // characters makes substring throw, and no catch here handles that.
        password = passphrase.substring(1, passphrase.length()-1);


        // The request is asynchronous, so the keystore load below runs without waiting for the
        // user's answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION);
        }

        try
        {
            String filePath;
            // These locals shadow the fields of the same names, so the ks field is not set here.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            filePath = new File(Environment.getExternalStorageDirectory(), "Android" + File.separator + "data" + File.separator + "com.cymebex.harosign").getAbsolutePath();
            try (FileInputStream in = new FileInputStream(filePath + "/sertifikat.p12"))
            {
                ks.load(in, password.toCharArray());
            }

            // Only the first alias is used. An empty keystore makes nextElement throw
            // NoSuchElementException, which none of the catches below handle.
            String alias = ks.aliases().nextElement();
            Certificate[] certChain = ks.getCertificateChain(alias);
            // add the BouncyCastle provider to java security
            Security.addProvider(new BouncyCastleProvider());

            // In a key entry's chain, index 0 is the certificate of the key itself.
            showCertificateInfo((X509Certificate) certChain[0]);

        }
        catch (KeyStoreException e)
        {
            // Each of these failures is only logged, so the screen still opens, with empty
            // certificate text.
            e.printStackTrace();
        }
        catch (CertificateException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        certificate_condition = findViewById(R.id.certificate_condition);
        guide_condition = findViewById(R.id.guide);

        // The guide view is hidden and the certificate details view is shown.
        guide_condition.setVisibility(View.GONE);
        certificate_condition.setVisibility(View.VISIBLE);

        cert_name = findViewById(R.id.cert_name);
        cert_name.setText(nama);
        issuer = findViewById(R.id.issuer);
        issuer.setText(penerbit);
        issued = findViewById(R.id.issued);
        issued.setText(diterbitkan);
        valid = findViewById(R.id.valid);
        valid.setText(kadaluwarsa);

        findViewById(R.id.page_sign).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent sign = new Intent(CertificateActivity.this, MainActivity.class);
                Bundle arrow_pos = new Bundle();
                // MainActivity receives VAL set to 1 in its extras.
                arrow_pos.putInt("VAL", 1);
                sign.putExtras(arrow_pos);
                startActivity(sign);
            }
        });

        findViewById(R.id.page_document).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent document = new Intent(CertificateActivity.this, ListPDFsActivity.class);
                startActivity(document);
            }
        });

        findViewById(R.id.page_verify).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent verify = new Intent(CertificateActivity.this, VerifyActivity.class);
                startActivity(verify);
            }
        });

        certificate_button = findViewById(R.id.certificate_button);
        certificate_button.setImageResource(R.drawable.certificate_button);

        setting = findViewById(R.id.setting);
        setting.setImageResource(R.drawable.setting_button_cert);

        setting.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent setting = new Intent(CertificateActivity.this, SettingActivity.class);
                startActivity(setting);
            }
        });

        filePath = new File(Environment.getExternalStorageDirectory(), "Android" + File.separator + "data" + File.separator + "com.cymebex.harosign").getAbsolutePath();
        // listFiles returns null when the path is missing or is not a directory. Both null and an
        // empty array count as no files, and either case shows the settings button.
        final File listFiles[] = new File(filePath).listFiles();
        if (listFiles == null || listFiles.length == 0)
        {
            setting.setVisibility(View.VISIBLE);
        }
        else
        {
            setting.setVisibility(View.GONE);
        }


    }

    public void showCertificateInfo(X509Certificate cert)
    {
        System.out.println("Issuer: " + cert.getIssuerDN());
        // The certificate's fields are also printed to standard output as they are read.
        penerbit = String.valueOf(cert.getIssuerDN());
        System.out.println("Subject: " + cert.getSubjectDN());
        // SS prints milliseconds padded to at least two digits, so 7 ms shows as 07 and 250 ms as
        // 250. The default time zone is used.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
        System.out.println("Valid from: " + sdf.format(cert.getNotBefore()));
        diterbitkan = sdf.format(cert.getNotBefore());
        System.out.println("Valid to: " + sdf.format(cert.getNotAfter()));
        kadaluwarsa = sdf.format(cert.getNotAfter());

        // Takes the CN (common name) from the subject; it becomes the name shown on screen.
        nama = CertificateInfo.getSubjectFields(cert).getField("CN");
    }

    @Override
    public void onBackPressed()
    {

        // A first press at time t stores t. A second press at t+1500 gives t+2000 > t+1500, so the
        // app exits. A press at t+2500 fails the test, shows the toast again and resets the stored
        // time.
        if(back_pressed + 2000 > System.currentTimeMillis())
        {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
            // Opens the home screen first, then finishes this activity and the ones below it in
            // the task that share its affinity.
            finishAffinity();
        }
        else
        {
            Toast.makeText(getBaseContext(), "Klik sekali lagi untuk keluar", Toast.LENGTH_SHORT).show();
            back_pressed = System.currentTimeMillis();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION:
            {
                // grantResults can be empty when the request is interrupted, so the length check
                // comes before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(getApplicationContext(), "You grant write external storage permission. Please click original button again to continue.", Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), "You denied write external storage permission.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
