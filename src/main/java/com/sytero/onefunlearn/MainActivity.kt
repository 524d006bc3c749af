/*
 * Hosts a single web app in a full-screen WebView and makes sure the app holds camera and
 * microphone permission so that page can use them. On creation it checks each permission, shows a
 * blocking dialog for each one missing, and requests it when the user taps "izinkan". It then
 * configures the WebView, loads appUrl, and installs a chrome client that answers the page's media
 * requests by comparing the requesting origin with appUrl. The back key walks the WebView's
 * history before closing the activity.
 */
package com.sytero.onefunlearn

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

class MainActivity : AppCompatActivity() {
    /**
     * Shared by both the camera and the microphone requests.
     */
    private val REQUEST_PERMISSIONS_REQUEST_CODE = 34

    private fun checkCameraPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun checkMicPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Called only from the camera dialog's button, after checkCameraPermission has returned false.
     */
    private fun requestCameraPermission() {
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)
        // The dialog is the rationale, so tapping "izinkan" requests the permission in both branches.
        if (shouldProvideRationale) {
            Log.d("d", "Displaying permission rationale to provide additional context.")
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), REQUEST_PERMISSIONS_REQUEST_CODE)

        } else {
            Log.d("d", "Requesting permission")
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.CAMERA), REQUEST_PERMISSIONS_REQUEST_CODE)
        }
    }

    private fun requestMicPermission() {
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO)

        if (shouldProvideRationale) {
            Log.d("d", "Displaying permission rationale to provide additional context.")
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.RECORD_AUDIO), REQUEST_PERMISSIONS_REQUEST_CODE)

        } else {
            Log.d("d", "Requesting permission")
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.RECORD_AUDIO), REQUEST_PERMISSIONS_REQUEST_CODE)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The camera and microphone checks are independent, so with both permissions missing two
        // dialogs are shown, the microphone one after the camera one.
        if(!checkCameraPermission())
        {
            val builder = AlertDialog.Builder(this)

            // With cancel disabled, back presses and outside taps do not close the dialog, so the
            // user can only leave it through "izinkan".
            builder.setCancelable(false)
                .setTitle("Izinkan Akses Kamera")
                .setMessage("Aplikasi ini membutuhkan akses kamera untuk dapat bekerja, klik \"izinkan\" untuk memberikan akses kamera.")
                .setPositiveButton(
                    "izinkan"
                ) { _, _ ->
                    Toast.makeText(applicationContext, "requesting camera permission", Toast.LENGTH_SHORT).show()
                    requestCameraPermission()
                }

            builder.show()
        }
        if(!checkMicPermission())
        {
            val builder = AlertDialog.Builder(this)

            builder.setCancelable(false)
                .setTitle("Izinkan Akses Mic")
                .setMessage("Aplikasi ini membutuhkan akses mic untuk dapat bekerja, klik \"izinkan\" untuk memberikan akses mic.")
                .setPositiveButton(
                    "izinkan"
                ) { _, _ ->
                    Toast.makeText(applicationContext, "requesting mic permission", Toast.LENGTH_SHORT).show()
                    requestMicPermission()
                }
            builder.show()
        }
        // JavaScript, overview mode and wide viewport let the page run its scripts and scale to
        // the screen width.
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to an external browser.
        findViewById<WebView>(R.id.webView).webViewClient = WebViewClient()
        // Both the page that is loaded and the origin check below use this value, so changing it
        // changes which origin gets media access.
        val appUrl = "https://webapp.example/apps/learn/"
        findViewById<WebView>(R.id.webView).loadUrl(appUrl)
        findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {

            // Grants the app's own page every resource it asks for (camera, microphone)
            override fun onPermissionRequest(request: PermissionRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val appUri = Uri.parse(appUrl)
                    val origin = request.origin
                    // A request passes only when scheme, host and port all match appUrl. appUrl
                    // has no explicit port, so appUri.port is -1, and only an origin whose port is
                    // also -1 matches. Any other origin is denied.
                    if (origin != null &&
                        appUri.scheme.equals(origin.scheme, ignoreCase = true) &&
                        appUri.host.equals(origin.host, ignoreCase = true) &&
                        appUri.port == origin.port
                    ) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }
        }

    }
    /**
     * Returning true consumes the back key so the system does not also close the activity. All
     * other keys fall through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    // With history, back moves to the previous page. With none, the activity
                    // finishes.
                    if(findViewById<WebView>(R.id.webView).canGoBack())
                    {
                        findViewById<WebView>(R.id.webView).goBack()
                    }
                    else{
                        finish()
                    }
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

}
