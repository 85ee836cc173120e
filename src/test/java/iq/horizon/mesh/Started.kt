/*
 * Base for the app's tests. Each test gets MainActivity launched from the manifest's launcher
 * intent and talks to the page's HorizonAndroid and HorizonStore objects as the page does. send
 * posts a request with a fresh id, and reply polls the evaluated scripts for the hzReply that
 * carries that id. end stops links, tears the activity down and clears the build settings.
 */
package iq.horizon.mesh

import android.webkit.WebView
import iq.horizon.mesh.stubs.AndroidKeyStoreStub
import iq.horizon.mesh.stubs.BuildSettings
import iq.horizon.mesh.stubs.PageWebView
import org.junit.After
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper

/** Starts MainActivity from the manifest's launcher intent before each test and ends it after. */
@RunWith(RobolectricTestRunner::class)
abstract class Started {
    lateinit var controller: ActivityController<MainActivity>
    val app get() = RuntimeEnvironment.getApplication()
    val web: WebView get() = Hub.current!!.web
    val store get() = shadowOf(web).getJavascriptInterface("HorizonStore") as AccountStore
    val port get() = shadowOf(web).getJavascriptInterface("HorizonAndroid") as Hub.Port
    val page get() = Shadow.extract<PageWebView>(web)

    private var calls = 0

    /** Sends a request as the page does and waits for the app's hzReply to it. */
    fun call(action: String, data: JSONObject = JSONObject()) = reply(send(action, data))

    fun send(action: String, data: JSONObject): String {
        // For example, the first host call gets host-1 followed by eighteen zeros, making 24
        // characters.
        val id = "$action-${++calls}".padEnd(24, '0')
        port.post(JSONObject().put("id", id).put("action", action).put("data", data).toString())
        ShadowLooper.idleMainLooper()
        return id
    }

    fun reply(id: String): JSONObject {
        val head = "window.hzReply && window.hzReply(${JSONObject.quote(id)},"
        // Up to 1500 polls 10 ms apart, about 15 seconds. The latest matching script wins,
        // stripped of the call prefix and the closing parenthesis.
        repeat(1500) {
            ShadowLooper.idleMainLooper()
            PageWebView.scripts.lastOrNull { it.startsWith(head) }
                ?.let { return JSONObject(it.removePrefix(head).removeSuffix(")")) }
            Thread.sleep(10)
        }
        throw AssertionError("no reply to $id")
    }

    @Before
    fun start() {
        AndroidKeyStoreStub.install()
        // Each test's new instance restarts calls at 1, so ids repeat across tests; clearing the
        // shared script list keeps an earlier test's reply from matching.
        PageWebView.scripts.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    }

    @After
    fun end() {
        Hub.current?.stopLinks()
        controller.pause().stop().destroy()
        ShadowLooper.idleMainLooper()
        BuildSettings.clear()
    }
}
