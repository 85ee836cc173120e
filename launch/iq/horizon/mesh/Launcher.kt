/*
 * The start: has Robolectric start MainActivity from the manifest's launcher intent, then plays the
 * page's part. Each line of the file named by -Dcalls is one call, printed with its result, and
 * every script the app evaluates in the WebView is printed after it:
 *   HorizonAndroid <method> <JSON array of arguments>   e.g. HorizonAndroid config []
 *   HorizonStore <method> <JSON array of arguments>     e.g. HorizonStore read ["horizon3:local:sara"]
 *   set <endpoint|google_web_id|directory_key> <value>  a build setting, for the next activity
 *   server                                             starts AccountServerStub, endpoint to it
 *   back [true|false]                                  the back key, with the page's answer to hzBack;
 *                                                      prints whether the app went to the background
 *   resume                                             the app brought back
 *   document <file>                                    answers the open create-document request
 *                                                      with a content URI written to that file
 *   get <url>                                          the WebView's GET through the app's WebViewClient
 *   allow | deny                                       answers the latest runtime-permission prompt
 *   notification <open|disconnect>                     fires that part of the service's notification
 *   wait <seconds>                                     lets the app's clock run that long
 *   choose <accept type> [file]                        the page's file input; the document request is
 *                                                      answered with that file, or cancelled
 *   camera [origin]                                    the page's camera request (video capture)
 *   peer host | join | connect <device address> | frame <link id> <text> | leave
 *                                                      drive the other device's Radio
 *   peer aware <slot> <key> <host|join> | awareFrame <slot> <link id> <text> | endAware <slot>
 *                                                      drive the other device's Aware groups;
 *                                                      the other device's events print as
 *                                                      "peer: <name> <value>"
 * In a line, {link} and {peerLink} stand for the link id of the latest "up" event of the app and of
 * the other device (a Wi-Fi Direct link or an Aware group's).
 * After each line, a service that the app started is created and started as the system does, and
 * its foreground notification is printed; a service that the app stopped is destroyed.
 * Lines that are blank or start with # are skipped. Run: see README.md.
 */
package iq.horizon.mesh

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.JavascriptInterface
import iq.horizon.mesh.stubs.AccountServerStub
import iq.horizon.mesh.stubs.AndroidKeyStoreStub
import iq.horizon.mesh.stubs.BuildSettings
import iq.horizon.mesh.stubs.DocumentsStub
import iq.horizon.mesh.stubs.PageWebView
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class Launcher {
    private var shown = 0
    private val app get() = RuntimeEnvironment.getApplication()
    /** The services that the system runs for the app, by class name. */
    private val services = HashMap<String, ServiceController<Service>>()
    private var startIds = 0
    /** Events of the other device, printed as the page's scripts are. */
    private val peerEvents: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    private var peerShown = 0
    /** The other device's Wi-Fi Direct radio: the app's own class, on a context of its own. */
    private var peerRadio: Radio? = null
    /** The other device's Aware groups by slot: the app's own class. */
    private val peerGroups = HashMap<String, AwareGroup>()
    private val peer get() = peerRadio ?: Radio(ContextWrapper(app)) { name, value -> peerEvents.add("$name $value") }.also { peerRadio = it }

    /** Lets the main looper and the app's threads run until nothing new happens for 300 ms. */
    private fun settle() {
        var quiet = 0
        while (quiet < 30) {
            ShadowLooper.idleMainLooper()
            val acted = system()
            val scripts = PageWebView.scripts.toList()
            val events = peerEvents.toList()
            events.drop(peerShown).forEach { println("  peer: $it"); remember("peerLink", it) }
            if (scripts.size > shown) {
                scripts.drop(shown).forEach { println("  js: $it"); remember("link", it) }; shown = scripts.size; quiet = 0
            }
            else if (acted || events.size > peerShown) quiet = 0 else quiet++
            peerShown = events.size
            Thread.sleep(10)
        }
    }

    /** The latest link ids, from "up" events of the app (link) and the other device (peerLink). */
    private val links = HashMap<String, String>()
    private val upEvents = listOf(Regex("hzEvent\\(\"up\",\"([^\"]+)\"\\)"), Regex("^up (\\S+)$"),
        Regex("\"type\":\"up\",\"value\":\"([^\"]+)\""))

    private fun remember(name: String, event: String) =
        upEvents.firstNotNullOfOrNull { it.find(event) }?.let { links[name] = it.groupValues[1] }

    /** Plays the system's part for services; returns whether one was started or stopped. */
    private fun system(): Boolean {
        var acted = false
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val running = services[name]
            val shown = running?.let { shadowOf(it.get()).lastForegroundNotification }
            val service = running ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                .also { services[name] = it; println("  service: $name created") }
            service.withIntent(intent).startCommand(0, ++startIds)
            shadowOf(service.get()).lastForegroundNotification?.takeIf { it !== shown }?.let { n -> println("  notification: " +
                "${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)} | " +
                "actions: ${n.actions.orEmpty().joinToString { it.title }}") }
            acted = true
        }
        val stopped = generateSequence { shadowOf(app).nextStoppedService?.component?.className }.toMutableSet()
        services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach { stopped.add(it) }
        for (name in stopped) services.remove(name)?.let { it.destroy(); println("  service: $name destroyed"); acted = true }
        return acted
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
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        var server: AccountServerStub? = null
        var answered: Any? = null
        settle()
        for (text in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (text.isEmpty() || text.startsWith("#")) continue
            val line = links.entries.fold(text) { done, link -> done.replace("{${link.key}}", link.value) }
            println("> $line")
            val words = line.split(" ", limit = 3)
            val web = Hub.current?.web
            val page = Shadow.extract<PageWebView>(web)
            val result = runCatching {
                when (words[0]) {
                    "HorizonAndroid", "HorizonStore" -> invoke(shadowOf(web).getJavascriptInterface(words[0]), words[1],
                        JSONArray(words.getOrElse(2) { "[]" }))
                    "set" -> BuildSettings.set(app.resources.getIdentifier(words[1], "string", app.packageName),
                        words.getOrElse(2) { "" })
                    "server" -> (server ?: AccountServerStub.start()).also { server = it }.endpoint
                        .also { BuildSettings.set(R.string.endpoint, it) }
                    "back" -> {
                        // Only what this press does counts, so the flag of an earlier press is cleared.
                        ReflectionHelpers.setField(shadowOf(activity.get()), "isTaskMovedToBack", false)
                        activity.get().onBackPressedDispatcher.onBackPressed()
                        words.getOrNull(1)?.let { shadowOf(web).lastEvaluatedJavascriptCallback?.onReceiveValue(it) }
                        "background: " + shadowOf(activity.get()).isTaskMovedToBack
                    }
                    "get" -> page.fetch(words[1])!!.let { "${it.statusCode.takeIf { code -> code != 0 } ?: 200} ${it.mimeType} ${it.data.readBytes().size} bytes" }
                    "allow", "deny" -> {
                        val ask = shadowOf(activity.get()).lastRequestedPermission?.takeIf { it !== answered }
                            ?: throw IllegalStateException("no prompt open")
                        answered = ask
                        val names = ask.requestedPermissions
                        if (words[0] == "allow") shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
                        // Returned as the system's prompt returns it, which also ends the activity's open request.
                        shadowOf(activity.get()).internalCallDispatchActivityResult("@android:requestPermissions:",
                            ask.requestCode, Activity.RESULT_OK, Intent()
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                    IntArray(names.size) { if (words[0] == "allow") 0 else -1 }))
                        (if (words[0] == "allow") "allowed " else "denied ") + names.joinToString()
                    }
                    "notification" -> {
                        val posted = services.values.firstNotNullOf { shadowOf(it.get()).lastForegroundNotification }
                        val part = if (words[1] == "open") posted.contentIntent else posted.actions.single().actionIntent
                        part.send()
                        if (shadowOf(part).isActivityIntent) activity.newIntent(shadowOf(part).savedIntent)
                        "${words[1]} sent"
                    }
                    "wait" -> ShadowLooper.idleMainLooper(words[1].toLong(), TimeUnit.SECONDS)
                    "choose" -> {
                        page.showFileChooser(words[1]) { println("  page receives: " + (it?.joinToString() ?: "null")) }
                        val ask = shadowOf(activity.get()).nextStartedActivityForResult
                        if (words.size > 2) shadowOf(activity.get()).receiveResult(ask.intent, Activity.RESULT_OK,
                            Intent().setData(DocumentsStub.uri(words[2])))
                        else shadowOf(activity.get()).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
                        "${ask.intent.action} ${ask.intent.type} " + if (words.size > 2) "answered" else "cancelled"
                    }
                    "camera" -> page.requestCamera(words.getOrElse(1) { "https://appassets.androidplatform.net" }) {
                        println("  camera: " + if (it) "granted" else "denied")
                    }
                    "document" -> {
                        val ask = shadowOf(activity.get()).nextStartedActivityForResult
                        val uri = Uri.parse("content://iq.horizon.launcher/document")
                        shadowOf(app.contentResolver).registerOutputStream(uri, FileOutputStream(words[1]))
                        shadowOf(activity.get()).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(uri))
                        "${ask.intent.action} answered"
                    }
                    "resume" -> Robolectric.buildActivity(MainActivity::class.java, launch).setup()
                        .let { activity.pause().stop().destroy(); activity = it }
                    "peer" -> {
                        val args = line.split(" ", limit = if (words[1] == "frame") 4 else 5).drop(1)
                        when (args[0]) {
                            "aware" -> AwareGroup(ContextWrapper(app), args[1], args[2], args[3] == "host") { name, value ->
                                peerEvents.add("$name $value")
                            }.also { it.start(); peerGroups[args[1]] = it }.let { }
                            "awareFrame" -> peerGroups.getValue(args[1]).send(args[2], args[3])
                            "endAware" -> peerGroups.remove(args[1])?.close()
                            "host", "join" -> peer.start(args[0] == "host")
                            "connect" -> peer.connect(args[1])
                            "frame" -> peer.transmit(args[1], args[2])
                            "leave" -> peer.leave()
                            else -> throw IllegalArgumentException("unknown peer call")
                        }
                    }
                    else -> throw IllegalArgumentException("unknown call")
                }
            }
            println("  = " + result.fold({ if (it == null || it is Unit) "done" else it.toString() }, { "failed: $it" }))
            settle()
        }
        Hub.current?.stopLinks()
        peerRadio?.close()
        peerGroups.values.forEach { it.close() }
        activity.pause().stop().destroy()
        server?.stop()
    }
}
