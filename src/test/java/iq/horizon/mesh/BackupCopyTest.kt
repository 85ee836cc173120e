/*
 * Tests the backup and copy calls. Backup must ask for a new document and write the stored local
 * record into the URI that the picker returns. Copy must put the text on the clipboard, and both
 * calls must refuse bad input.
 */
package iq.horizon.mesh

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BackupCopyTest : Started() {
    private val saveError = "تعذّر حفظ الملف، جرّبي مجلد التنزيلات"
    private val refused = "تعذّر الاتصال. تأكدي من تشغيل الواي فاي والأذونات"

    /** Sends "backup" and answers the create-document request with a content URI. */
    private fun backup(name: String, into: ByteArrayOutputStream): JSONObject {
        val id = send("backup", JSONObject().put("u", name))
        val uri = Uri.parse("content://iq.horizon.test/documents/$name")
        // Registered before the result arrives, so the app's write lands in into.
        shadowOf(app.contentResolver).registerOutputStream(uri, into)
        val ask = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, ask.intent.action)
        shadowOf(controller.get()).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(uri))
        return reply(id)
    }

    @Test
    fun backupWritesTheLocalRecordToTheCreatedDocument() {
        val record = "{\"v\":3,\"name\":\"sara_1\",\"keys\":\"ضوء\"}"
        // The record is stored at revision 0 first so the backup has something to write; the
        // document must then hold it byte for byte.
        assertEquals(1, store.write("horizon3:local:sara_1", 0, record))
        val out = ByteArrayOutputStream()
        assertTrue(backup("sara_1", out).has("value"))
        assertEquals(record, out.toString("UTF-8"))
    }

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        assertTrue(call("copy", JSONObject().put("text", "horizon-key")).has("value"))
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("horizon-key", clip.getItemAt(0).text.toString())
    }

    @Test
    fun refusals() {
        // A two-letter name and a 10,001-character text get the connection refusal. A name with no
        // stored record still gets a document request, but replies with the save error.
        assertEquals(refused, call("backup", JSONObject().put("u", "ab")).getString("error"))
        assertEquals(saveError, backup("nobody", ByteArrayOutputStream()).getString("error"))
        assertEquals(refused, call("copy", JSONObject().put("text", "x".repeat(10_001))).getString("error"))
    }
}
