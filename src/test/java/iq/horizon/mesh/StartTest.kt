/*
 * Checks what the launcher intent opens: the asset page loaded with JavaScript on, and the
 * endpoint flag off when no setting is given. Also checks that the WebView survives a rotation.
 */
package iq.horizon.mesh

import android.content.res.Configuration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : Started() {
    private fun get(url: String) = page.fetch(url)!!

    @Test
    fun launcherOpensThePageAndAssetClientServesOnlyItsList() {
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(port.config().contains("\"endpoint\":false"))
        val page = get("https://appassets.androidplatform.net/index.html")
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("<html"))
        // Only listed paths are served: an unlisted file, and even the listed page with a query
        // string, get 403.
        assertEquals(403, get("https://appassets.androidplatform.net/secret.txt").statusCode)
        assertEquals(403, get("https://appassets.androidplatform.net/index.html?v=2").statusCode)
    }

    @Test
    fun thePageOutlivesARotation() {
        val before = web
        controller.configurationChange(Configuration(app.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE })
        // The same WebView instance, not a rebuilt one.
        assertSame(before, web)
    }
}
