package iq.horizon.mesh

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun close() = controller.destroy().let { }

    private fun get(web: WebView, url: String) = shadowOf(web).webViewClient.shouldInterceptRequest(web,
        object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })!!

    @Test
    fun launcherOpensThePageAndAssetClientServesOnlyItsList() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val web = Hub.current!!.web
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertNotNull(shadowOf(web).getJavascriptInterface("HorizonAndroid"))
        assertNotNull(shadowOf(web).getJavascriptInterface("HorizonStore"))

        val page = get(web, "https://appassets.androidplatform.net/index.html")
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.reader().readText().contains("<html"))
        assertEquals(403, get(web, "https://appassets.androidplatform.net/secret.txt").statusCode)
        assertEquals(403, get(web, "https://appassets.androidplatform.net/index.html?v=2").statusCode)
    }
}
