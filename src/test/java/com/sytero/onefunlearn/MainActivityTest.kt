/*
 * Robolectric tests drive MainActivity through startup, its camera and mic prompts, WebView
 * permission requests and the back key. Each test builds a fresh activity with start, granting the
 * chosen permissions beforehand, so which prompts appear depends on what was granted. Request is a
 * fake PermissionRequest that records whether the app granted or denied it, and pageAsks passes it
 * to the WebView's chrome client. Prompt checks click the top dialog's positive button and idle
 * the main looper, then inspect the dialog, the toast and the last permission request.
 */
package com.sytero.onefunlearn

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** What the page asks for; [answer] is what the app gave, or "deny". */
    private class Request(private val uri: Uri?) : PermissionRequest() {
        /**
         * Stays null until grant or deny runs; grant stores the array it was given, deny stores
         * "deny".
         */
        var answer: Any? = null
        override fun getOrigin() = uri
        /**
         * Always asks for both video and audio capture, so a full grant must return both.
         */
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { answer = resources }
        override fun deny() { answer = "deny" }
    }

    private fun start(vararg granted: String): MainActivity {
        // Grants are set before setup because the prompts are decided while setup creates the
        // activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)

    // A null origin gives a Request whose getOrigin returns null; both permissions are granted so
    // no prompt dialog is open.
    private fun pageAsks(origin: String?) = Request(origin?.let(Uri::parse)).also {
        shadowOf(start(CAMERA, RECORD_AUDIO).webView()).webChromeClient.onPermissionRequest(it)
    }

    /** Clicks "izinkan" on the dialog on top. */
    private fun clickIzinkan(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog().apply {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work that the click posted to the main looper, such as the permission
        // request and the toast, before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertPrompt(activity: MainActivity, title: String, toast: String, permission: String) {
        val dialog = clickIzinkan()
        assertEquals(title, shadowOf(dialog).title)
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(permission), request.requestedPermissions)
        // Both prompts must use request code 34.
        assertEquals(34, request.requestCode)
    }

    /** As after an earlier denial, when Android has a rationale due. */
    private fun deniedBefore(permission: String) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setShouldShowRequestPermissionRationale(permission, true)

    @Test
    fun opensTheLearningWebApp() {
        val webView = start().webView()
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.loadWithOverviewMode)
        assertTrue(webView.settings.useWideViewPort)
        assertEquals(WebViewClient::class.java, shadowOf(webView).webViewClient.javaClass)
        assertEquals("https://webapp.example/apps/learn/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun cameraPromptRequestsCamera() {
        assertPrompt(start(RECORD_AUDIO), "Izinkan Akses Kamera", "requesting camera permission", CAMERA)
        deniedBefore(CAMERA)
        // After an earlier denial a new activity shows the same prompt and requests the same
        // permission.
        assertPrompt(start(RECORD_AUDIO), "Izinkan Akses Kamera", "requesting camera permission", CAMERA)
    }

    @Test
    fun micPromptOpensOnTopAndRequestsMic() {
        val activity = start()
        // With nothing granted both dialogs are shown and the mic one is on top, so clickIzinkan
        // answers it.
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        assertPrompt(activity, "Izinkan Akses Mic", "requesting mic permission", RECORD_AUDIO)
        deniedBefore(RECORD_AUDIO)
        assertPrompt(start(), "Izinkan Akses Mic", "requesting mic permission", RECORD_AUDIO)
    }

    @Test
    fun noDialogWhenBothPermissionsAreGranted() {
        start(CAMERA, RECORD_AUDIO)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }

    @Test
    fun grantsTheAppPageAllItAsks() {
        val request = pageAsks("HTTPS://WebApp.Example/")
        assertArrayEquals(request.resources, request.answer as Array<*>)
    }

    @Test
    fun deniesOtherOrigins() {
        // Another host, plain http, an explicit port 443 and a missing origin are all denied;
        // origin.toString() names the failing case, "null" for null.
        for (origin in listOf("https://other.example/", "http://webapp.example/", "https://webapp.example:443/", null)) {
            assertEquals(origin.toString(), "deny", pageAsks(origin).answer)
        }
    }

    @Test
    fun backWalksHistoryThenCloses() {
        val activity = start(CAMERA, RECORD_AUDIO)
        listOf("https://webapp.example/apps/learn/", "https://webapp.example/apps/learn/next")
            .forEach(shadowOf(activity.webView())::pushEntryToHistory)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With two history entries, back calls goBack once, reports the key handled and leaves the
        // activity open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)
        // With one entry left, back finishes the activity and still returns true.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertTrue(activity.isFinishing)
    }
}
