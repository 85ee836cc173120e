/*
 * Tests the page's file input and camera request through PageWebView. It checks what the page
 * receives for each document answer, and which origins get the camera once the permission prompt
 * is answered.
 */
package iq.horizon.mesh

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import iq.horizon.mesh.stubs.DocumentsStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PageTest : Started() {
    /** The page's file input, its document request answered with file or cancelled; what the page receives. */
    private fun choose(accept: String, file: Uri?): List<Uri>? {
        // Starts as an empty list, not null, so a callback that never runs can be told apart from
        // the null that a refusal or a cancel hands back.
        var received: List<Uri>? = emptyList()
        page.showFileChooser(accept) { received = it?.toList() }
        val ask = shadowOf(controller.get()).nextStartedActivityForResult
        shadowOf(controller.get()).receiveResult(ask.intent,
            if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, file?.let { Intent().setData(it) })
        return received
    }

    /** Answers the camera prompt as the system's prompt does. */
    private fun answer(granted: Boolean) {
        val ask = shadowOf(controller.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Dispatched under the who that requestPermissions results use, as the system's prompt
        // returns it.
        shadowOf(controller.get()).internalCallDispatchActivityResult("@android:requestPermissions:", ask.requestCode,
            Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, ask.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (granted) 0 else -1)))
    }

    @Test
    fun fileChooserHandsBackImagesOnlyAndAnyContentForABackup() {
        assertEquals(listOf(DocumentsStub.uri("a.png")), choose("image/*", DocumentsStub.uri("a.png")))
        assertNull(choose("image/*", DocumentsStub.uri("a.txt")))
        assertNull(choose("image/*", Uri.parse("file:///sdcard/a.png")))
        assertEquals(listOf(DocumentsStub.uri("b.json")), choose(".json", DocumentsStub.uri("b.json")))
        assertNull(choose("application/json", Uri.parse("file:///sdcard/b.json")))
        assertNull(choose("image/*", null))
    }

    @Test
    fun cameraIsGrantedToThePageOnlyOnceAllowedAndNeverToAnotherOrigin() {
        val answers = ArrayList<Boolean>()
        page.requestCamera("https://appassets.androidplatform.net") { answers.add(it) }
        answer(false)
        page.requestCamera("https://appassets.androidplatform.net") { answers.add(it) }
        // A second request after the denial is not answered at once; it waits for the next prompt,
        // which allows it.
        assertEquals(listOf(false), answers)
        answer(true)
        // Another host, or plain http on the same host, is denied at once, even with the camera
        // granted.
        page.requestCamera("https://elsewhere.example") { answers.add(it) }
        page.requestCamera("http://appassets.androidplatform.net") { answers.add(it) }
        assertEquals(listOf(false, true, false, false), answers)
    }
}
