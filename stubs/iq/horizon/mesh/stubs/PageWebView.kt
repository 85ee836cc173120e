/*
 * Stand-in for the page's JavaScript engine, which Robolectric's WebView lacks: a shadow that
 * keeps every script the app evaluates, in order, so the launcher and the tests can read the
 * replies and events the app sends to the page. Registered in robolectric.properties.
 */
package iq.horizon.mesh.stubs

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }

    companion object {
        val scripts: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    }
}
