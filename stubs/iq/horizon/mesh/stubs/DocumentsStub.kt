/*
 * Stand-in for the device's document provider, which answers the app's document requests: a
 * content provider whose URIs name a file, and whose type for each is guessed from that file's
 * name. uri registers it and gives the content URI that the launcher or a test hands back.
 */
package iq.horizon.mesh.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import java.net.URLConnection
import org.robolectric.Robolectric

class DocumentsStub : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        throw UnsupportedOperationException()

    companion object {
        private const val AUTHORITY = "iq.horizon.documents"

        fun uri(file: String): Uri {
            Robolectric.setupContentProvider(DocumentsStub::class.java, AUTHORITY)
            return Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file).build()
        }
    }
}
