/*
 * Screen that the certificate screen's verify button opens, according to AppTest.
 */
package com.cymebex.panter;

import android.support.v7.app.AppCompatActivity;

public class VerifyActivity extends AppCompatActivity
{
}
