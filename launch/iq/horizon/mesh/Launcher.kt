/*
 * The start: has Robolectric start MainActivity from the manifest's launcher intent, then plays the
 * page's part. Each line of the file named by -Dcalls is one call, printed with its result, and
 * every script the app evaluates in the WebView is printed after it:
 *   HorizonAndroid <method> <JSON array of arguments>   e.g. HorizonAndroid config []
 *   HorizonStore <method> <JSON array of arguments>     e.g. HorizonStore read ["horizon3:local:sara"]
 *   set <endpoint|google_web_id|directory_key> <value>  a build setting, for the next activity
 *   server                                             starts AccountServerStub, endpoint to it
 *   back | resume                                      the back key, or the app brought back
 *   document <file>                                    answers the open create-document request
 *                                                      with a content URI written to that file
 * Lines that are blank or start with # are skipped. Run: see README.md.
 */
package iq.horizon.mesh

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import iq.horizon.mesh.stubs.AccountServerStub
import iq.horizon.mesh.stubs.AndroidKeyStoreStub
import iq.horizon.mesh.stubs.BuildSettings
import iq.horizon.mesh.stubs.PageWebView
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class Launcher {
    private var shown = 0

    /** Lets the main looper and the app's threads run until no new script arrives for 300 ms. */
    private fun settle() {
        var quiet = 0
        while (quiet < 30) {
            ShadowLooper.idleMainLooper()
            val scripts = PageWebView.scripts.toList()
            if (scripts.size > shown) { scripts.drop(shown).forEach { println("  js: $it") }; shown = scripts.size; quiet = 0 }
            else quiet++
            Thread.sleep(10)
        }
    }

    private fun invoke(target: Any, method: String, args: JSONArray): Any? {
        val m = target.javaClass.methods.single {
            it.name == method && it.parameterCount == args.length() && it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        return m.invoke(target, *Array(args.length()) { i ->
            when (m.parameterTypes[i]) {
                Int::class.javaPrimitiveType -> args.getInt(i)
                Boolean::class.javaPrimitiveType -> args.getBoolean(i)
                else -> args.getString(i)
            }
        })
    }

    @Test
    fun run() {
        AndroidKeyStoreStub.install()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        var server: AccountServerStub? = null
        settle()
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val words = line.split(" ", limit = 3)
            val web = Hub.current?.web
            val result = runCatching {
                when (words[0]) {
                    "HorizonAndroid", "HorizonStore" -> invoke(shadowOf(web).getJavascriptInterface(words[0]), words[1],
                        JSONArray(words.getOrElse(2) { "[]" }))
                    "set" -> BuildSettings.set(app.resources.getIdentifier(words[1], "string", app.packageName),
                        words.getOrElse(2) { "" })
                    "server" -> (server ?: AccountServerStub.start()).also { server = it }.endpoint
                        .also { BuildSettings.set(R.string.endpoint, it) }
                    "back" -> activity.get().onBackPressedDispatcher.onBackPressed()
                    "document" -> {
                        val ask = shadowOf(activity.get()).nextStartedActivityForResult
                        val uri = Uri.parse("content://iq.horizon.launcher/document")
                        shadowOf(app.contentResolver).registerOutputStream(uri, FileOutputStream(words[1]))
                        shadowOf(activity.get()).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(uri))
                        "${ask.intent.action} answered"
                    }
                    "resume" -> Robolectric.buildActivity(MainActivity::class.java, launch).setup()
                        .let { activity.pause().stop().destroy(); activity = it }
                    else -> throw IllegalArgumentException("unknown call")
                }
            }
            println("  = " + result.fold({ if (it == null || it is Unit) "done" else it.toString() }, { "failed: $it" }))
            settle()
        }
        Hub.current?.stopLinks()
        activity.pause().stop().destroy()
        server?.stop()
    }
}
