/*
 * Stand-in for the scanner library's default capture screen: only named, as the fallback when no
 * capture class is set; this app always sets CustomScanner.
 */
package com.journeyapps.barcodescanner;

import android.app.Activity;

/**
 * The body is empty here, unlike the real full scanning screen.
 */
public class CaptureActivity extends Activity {
}
