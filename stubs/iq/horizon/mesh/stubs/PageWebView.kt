/*
 * Stand-in for the page's JavaScript engine, which Robolectric's WebView lacks: a shadow that
 * keeps every script the app evaluates, in order, so the launcher and the tests can read the
 * replies and events the app sends to the page. It also makes the engine's own calls into the
 * app's clients: a GET of a URL, the page's file input and the page's camera request. Registered
 * in robolectric.properties.
 */
package iq.horizon.mesh.stubs

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }

    /** The WebView's GET of url, through the app's WebViewClient. */
    fun fetch(url: String): WebResourceResponse? = webViewClient.shouldInterceptRequest(view, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    /** The page's file input with these accept types; what the page receives goes to callback. */
    fun showFileChooser(accept: String, callback: ValueCallback<Array<Uri>>) =
        webChromeClient.onShowFileChooser(view, callback, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = throw UnsupportedOperationException()
        })

    /** The page's request for video capture from origin; answer gets true when granted, false when denied. */
    fun requestCamera(origin: String, answer: (Boolean) -> Unit) =
        webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) = answer(true)
            override fun deny() = answer(false)
        })

    companion object {
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    }
}
