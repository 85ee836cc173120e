/*
 * Hosts one bundled web page in a WebView and gives that page native powers through a JSON request
 * and reply protocol. The WebView and account store come from a shared Hub. When no Hub existed
 * yet, the WebView is set up, given an asset-only client and two JavaScript interfaces, and the
 * local index page is loaded. Otherwise the page already there is told to resume. Requests reach
 * receive as JSON text and are dispatched by action to Google sign-in, an HTTPS account API,
 * backup export, clipboard copy or hub.start. Every answer goes back through hzReply under the
 * request's 24-character id, carrying either a value or an error. Permission prompts and document
 * pickers are activity-result launchers, and their pending state waits in fields until the
 * callback fires.
 */
package iq.horizon.mesh

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.lifecycle.lifecycleScope

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

import java.io.ByteArrayInputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Taken from the Hub rather than created here, so the same page and its state outlive this
     * Activity.
     */
    private lateinit var web: WebView
    private lateinit var hub: Hub
    /**
     * Shared with the page as the HorizonStore interface and read again when a backup is written.
     */
    internal lateinit var store: AccountStore

    /**
     * The WebView camera request held while the system permission dialog is open. The permission
     * result, a cancel from WebView or onDestroy clears it.
     */
    private var cameraAsk: PermissionRequest? = null
    // Pending file-picker callback; only one is kept at a time.
    private var picking: ValueCallback<Array<Uri>>? = null

    /**
     * Answers the pending file chooser. A cancelled pick, a non-content URI, or a non-image file
     * during an image pick all deliver null, which WebView treats as cancel. A failed MIME lookup
     * counts as not an image.
     */
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val uri = if (r.resultCode == RESULT_OK) r.data?.data else null
        // Only content URIs are accepted. A backup pick takes any document;
        // an image pick requires an image MIME type.
        val safe = uri?.takeIf {
            it.scheme == "content" && (backupPick ||
                runCatching { contentResolver.getType(it)?.startsWith("image/") == true }.getOrDefault(false))
        }
        picking?.onReceiveValue(safe?.let { arrayOf(it) })
        // Cleared so a later chooser or onDestroy does not answer the same callback twice.
        picking = null
    }

    /**
     * Resolves the held camera request with the user's answer. If a cancel or onDestroy already
     * cleared it, nothing happens.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val ask = cameraAsk
        cameraAsk = null
        if (ask != null) {
            if (granted) ask.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            else ask.deny()
        }
    }

    /**
     * The result is ignored; mesh start does not wait for it. begin asks at most once.
     */
    private val notifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    /**
     * Trailing slashes are trimmed so "$endpoint/v2/$path" in requestApi never holds a double
     * slash.
     */
    private val endpoint by lazy { getString(R.string.endpoint).trimEnd('/') }
    private val clientId by lazy { getString(R.string.google_web_id) }

    /**
     * Replays the deferred host, join or aware request after the prompt. It checks permitted()
     * rather than the result map, so every permission in needed() must be granted. Partial consent
     * ends in fail.
     */
    private val permission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            val p = permissionAction ?: return@registerForActivityResult
            permissionAction = null
            if (permitted()) begin(p.first, p.second, p.third)
            else fail(p.first, "السماح بالأجهزة القريبة مطلوب للاتصال")
        }
    /**
     * The id, action and data of the request waiting on the nearby-devices prompt. A newer request
     * overwrites it, so only the latest is replayed.
     */
    private var permissionAction: Triple<String, String, JSONObject>? = null

    /**
     * API 33 and above need only the nearby Wi-Fi permission. Older releases need both location
     * permissions.
     */
    private fun needed(): Array<String> =
        if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
        else arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    private fun permitted() = needed().all {
        checkSelfPermission(it) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The WebView is owned by Hub; only a fresh Hub needs the page set up.
        val fresh = Hub.current == null
        hub = Hub.obtain(this)
        store = hub.store

        // Draws behind system bars; the insets listener below then pads the WebView back into the
        // safe area.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        web = hub.web
        // WebView's default canvas is opaque white. Use our pale surface
        // as the root behind insets and modals to avoid a white startup/back trail.
        web.setBackgroundColor(Color.rgb(246, 245, 251))
        // Set on every creation, not only when fresh, because it refers to this Activity's
        // launchers and pending fields.
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(r: PermissionRequest) {
                // WebView may deliver this callback from its renderer thread.
                // Keep both the nullable pending grant and Activity launcher on
                // the UI thread.
                runOnUiThread {
                    // All three conditions must match. A request from another origin, or one
                    // asking for audio as well as video, is denied outright.
                    val exact = r.origin.host == "appassets.androidplatform.net" &&
                        r.origin.scheme == "https" && r.resources.size == 1 &&
                        r.resources[0] == PermissionRequest.RESOURCE_VIDEO_CAPTURE
                    if (!exact) r.deny(); else {
                        val granted = checkSelfPermission(Manifest.permission.CAMERA) ==
                            android.content.pm.PackageManager.PERMISSION_GRANTED
                        if (granted) r.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        else { cameraAsk?.deny(); cameraAsk = r; cameraPermission.launch(Manifest.permission.CAMERA) }
                    }
                }
            }

            override fun onPermissionRequestCanceled(r: PermissionRequest) {
                if (cameraAsk == r) cameraAsk = null
            }

            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // A chooser still open is answered with null before it is replaced, so no callback
                // is left unanswered.
                picking?.onReceiveValue(null)
                picking = callback
                // An accept type such as application/json or .json marks a backup pick. That
                // widens the MIME filter here and skips the image check in pickImage.
                backupPick = params.acceptTypes.any { it.contains("json") }
                return try {
                    pickImage.launch(
                        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = if (backupPick) "*/*" else "image/*"
                        }
                    )
                    true
                } catch (_: Exception) {
                    picking = null
                    callback.onReceiveValue(null)
                    true
                }
            }
        }
        ViewCompat.setOnApplyWindowInsetsListener(web) { v, insets ->
            // Edge-to-edge: pad for system bars, camera cutouts and the IME.
            val pad = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            v.setPadding(pad.left, pad.top, pad.right, pad.bottom)
            // Insets are returned unconsumed after padding, so other listeners still see them.
            insets
        }

        if (fresh) {
            // Passing false keeps the renderer important even while the app is not visible, so a
            // running mesh page is less likely to be killed in the background.
            web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
            // Applied only when fresh because these settings stay on the reused WebView. File and
            // content access, mixed content, popups and geolocation are all turned off.
            web.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
                setGeolocationEnabled(false)
            }

            // CookieManager is process-wide, so cookies are refused for every WebView in the app.
            CookieManager.getInstance().setAcceptCookie(false)
            web.webViewClient = AssetClient(applicationContext)
            // Added once with the WebView; adding them again on each Activity would repeat the
            // same names.
            web.addJavascriptInterface(store, "HorizonStore")
            web.addJavascriptInterface(hub.Port(), "HorizonAndroid")
        }

        setContentView(web)
        // Starts with light system-bar icons and the pale background until appearance is called
        // with true.
        appearance(false)
        if (fresh) {
            web.loadUrl(ORIGIN + "index.html")
        } else {
            // The page is already loaded; let it resume.
            web.evaluateJavascript("window.hzResume && window.hzResume()", null)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The page handles its own modals and history; when it does not
                // handle back, the task moves to the background.
                web.evaluateJavascript("window.hzBack && window.hzBack()") { handled ->
                    if (handled != "true") moveTaskToBack(true)
                }
            }
        })
    }

    /**
     * Hops to the UI thread, because replies arrive from coroutines and IO. A reply that lands
     * after this Activity is finishing or destroyed is dropped.
     */
    private fun js(script: String) = runOnUiThread {
        if (!isDestroyed && !isFinishing) web.evaluateJavascript(script, null)
    }

    /**
     * The id is quoted into a JS string literal and r becomes an object literal. For example,
     * ok(id) produces window.hzReply("<id>",{"value":{}}).
     */
    private fun send(id: String, r: JSONObject) = js(
        "window.hzReply && window.hzReply(${JSONObject.quote(id)}," + r + ")")

    private fun ok(id: String, value: JSONObject = JSONObject()) =
        send(id, JSONObject().put("value", value))

    private fun fail(id: String, msg: String) = send(id, JSONObject().put("error", msg))

    /**
     * Replies success as soon as hub.start returns, before any notification prompt. On API 33 and
     * above the notification permission is requested once, remembered through the "asked" flag in
     * the "network" preferences.
     */
    private fun begin(id: String, action: String, data: JSONObject) {
        try {
            hub.start(action, data); ok(id)
            if (Build.VERSION.SDK_INT >= 33 &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED) {
                val prefs = getSharedPreferences("network", MODE_PRIVATE)
                if (!prefs.getBoolean("asked", false)) {
                    prefs.edit().putBoolean("asked", true).apply()
                    runCatching { notifications.launch(Manifest.permission.POST_NOTIFICATIONS) }
                }
            }
        } catch (_: Exception) {
            // Any exception from hub.start becomes an error whose text depends on whether Wi-Fi
            // Aware or Wi-Fi Direct was asked for.
            fail(id, if (action == "aware") "Wi-Fi Aware غير متاح حالياً. شغّلي الواي فاي والموقع أو استخدمي Wi-Fi Direct"
                else "تعذّر تشغيل Wi-Fi Direct على هذا الجهاز")
        }
    }

    fun appearance(dark: Boolean) {
        val insets = WindowCompat.getInsetsController(window, web)
        insets.isAppearanceLightStatusBars = !dark
        insets.isAppearanceLightNavigationBars = !dark
        // Dark uses (23, 20, 32); light uses the same (246, 245, 251) set in onCreate.
        web.setBackgroundColor(Color.rgb(if (dark) 23 else 246, if (dark) 20 else 245, if (dark) 32 else 251))
    }

    // Entry point for requests coming from the JavaScript bridge.
    fun receive(raw: String) {
        // Oversized or unparsable input is dropped with no reply, because no id has been read yet.
        if (raw.length > 30000) return
        val req = runCatching { JSONObject(raw) }.getOrNull() ?: return
        val id = req.optString("id")
        val action = req.optString("action")
        val data = req.optJSONObject("data") ?: JSONObject()
        // Only a 24-character id is answered; anything else is ignored silently.
        if (id.length != 24) return
        // Runs in lifecycleScope so the suspending credential call and the IO switch are tied to
        // this Activity. Every exception, including a missing field, falls to the catch below.
        lifecycleScope.launch {
            try {
                when (action) {
                    "google" -> {
                        // A missing nonce throws a JSONException, which the catch turns into the
                        // sign-in error.
                        val opt = GetSignInWithGoogleOption.Builder(clientId)
                            .setNonce(data.getString("nonce")).build()
                        val cred = CredentialManager.create(this@MainActivity).getCredential(this@MainActivity,
                            GetCredentialRequest.Builder().addCredentialOption(opt).build()).credential
                        // Any credential other than a Google ID token fails this check and reports
                        // the sign-in error.
                        require(cred is CustomCredential && cred.type ==
                            GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
                        ok(id, JSONObject().put("token", GoogleIdTokenCredential.createFrom(cred.data).idToken))
                    }
                    "api" -> {
                        // The blocking HTTPS call runs on the IO dispatcher. A response body
                        // holding an error key is passed on as a failure carrying that message.
                        val out = withContext(Dispatchers.IO) { requestApi(data.getString("path"), data.getJSONObject("args")) }
                        if (out.has("error")) fail(id, out.getString("error")) else ok(id, out)
                    }
                    "backup" -> {
                        val username = data.getString("u")
                        // Only one export at a time, only when no account endpoint is configured,
                        // and only for names of 3 to 20 characters starting with a lowercase
                        // letter. For example, "a_1" passes and "ab" fails.
                        require(exporting == null && endpoint.isBlank() &&
                            Regex("[a-z][a-z0-9_]{2,19}").matches(username))
                        // No reply is sent here; createBackup answers this id once the user picks
                        // a file.
                        exporting = Pair(id, username)
                        // If the launch throws, the pending export is cleared so a retry is not
                        // blocked.
                        try { createBackup.launch("HORIZON-${System.currentTimeMillis()}.json") } catch (e: Exception) { exporting = null; throw e }
                    }
                    "copy" -> {
                        val text = data.getString("text")
                        require(text.length <= 10000)
                        getSystemService(ClipboardManager::class.java)!!
                            .setPrimaryClip(ClipData.newPlainText("Horizon", text))
                        ok(id)
                    }
                    "host", "join", "aware" -> if (permitted()) begin(id, action, data) else {
                        permissionAction = Triple(id, action, data)
                        permission.launch(needed())
                    }
                    else -> fail(id, "أمر غير صالح")
                }
            } catch (_: Exception) {
                // The error text is chosen by action; unlisted actions share the generic
                // connection message.
                fail(id, when (action) {
                    "google" -> "لم يكتمل تسجيل الدخول عبر Google"
                    "api" -> "تعذّر الاتصال بخدمة الحسابات. تأكدي من الإنترنت وإعدادات الخادم"
                    "extra" -> "استخدمي عنوان عضو محلي داخل شبكة Wi-Fi Direct"
                    else -> "تعذّر الاتصال. تأكدي من تشغيل الواي فاي والأذونات"
                })
            }
        }
    }

    // POSTs JSON to a fixed set of paths on the configured HTTPS endpoint,
    // without following redirects; the response must stay below 40000 bytes.
    internal fun requestApi(path: String, args: JSONObject): JSONObject {
        // The endpoint must be HTTPS and the path must be one of six names; otherwise the require
        // throws before any connection opens.
        require(endpoint.startsWith("https://") && path in setOf(
            "create", "google", "challenge", "link", "recover", "salt"))
        val connection = URL("$endpoint/v2/$path").openConnection() as HttpsURLConnection
        return try {
            connection.apply {
                instanceFollowRedirects = false
                requestMethod = "POST"
                // Timeouts are in milliseconds: 9 seconds to connect, 12 seconds per read.
                connectTimeout = 9_000; readTimeout = 12_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
            connection.outputStream.use { it.write(args.toString().toByteArray()) }
            // Non-2xx replies read the error stream, so a JSON error body from the server still
            // reaches the page. A null stream throws.
            val stream = requireNotNull(if (connection.responseCode in 200..299) connection.inputStream
                else connection.errorStream)
            val body = stream.use { s ->
                val buffer = ByteArray(40_000); var used = 0
                // Reads until end of stream or until the 40,000-byte buffer is full.
                while (used < buffer.size) {
                    val n = s.read(buffer, used, buffer.size - used); if (n < 0) break; used += n
                }
                // A full buffer cannot tell whether more data followed, so exactly 40,000 bytes
                // fails while 39,999 passes.
                require(used < buffer.size)
                String(buffer, 0, used)
            }
            // Throws if the body is not a JSON object; receive reports that as the API error.
            JSONObject(body)
        } finally { connection.disconnect() }
    }

    // Pending backup export: request id and username.
    private var exporting: Pair<String, String>? = null
    // True when the file chooser asked for JSON (a backup) rather than an image.
    private var backupPick = false
    // Writes the local backup to the document the user created; only content
    // URIs are accepted.
    internal val createBackup = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        val pending = exporting ?: return@registerForActivityResult
        // Cleared before any check so a cancelled or failed export does not block the next one.
        exporting = null
        // A null URI means the user cancelled the save dialog.
        if (uri == null || uri.scheme != "content") {
            fail(pending.first, "لم يتم حفظ نسخة"); return@registerForActivityResult
        }
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // Reads the local entry for the username. A missing entry throws on !! and an
                    // empty one fails check, both ending in the save error.
                    val body = store.read("horizon3:local:" + pending.second)!!
                    check(body.isNotEmpty())
                    // Mode "wt" truncates an existing file, so an overwritten document does not
                    // keep old trailing bytes.
                    requireNotNull(contentResolver.openOutputStream(uri, "wt")).use { it.write(body.toByteArray()) }
                }
                ok(pending.first)
            } catch (_: Exception) {
                fail(pending.first, "تعذّر حفظ الملف، جرّبي مجلد التنزيلات")
            }
        }
    }

    /**
     * Pending camera and chooser requests are answered so WebView is not left waiting. The Hub is
     * then told this Activity is gone.
     */
    override fun onDestroy() {
        cameraAsk?.deny()
        cameraAsk = null
        picking?.onReceiveValue(null)
        picking = null
        hub.detach(this)
        super.onDestroy()
    }

    /**
     * Holds the application context rather than the Activity, since the WebView it serves outlives
     * any one Activity.
     */
    private class AssetClient(val app: Context) : WebViewClient() {
        // Precise bundle set: no wildcard can expose a future private file.
        private val allowed = setOf("index.html", "screen.css", "routes.js",
            "vault.js", "storage.js", "mesh.js", "circles.js", "icons.js",
            "app.js", "bridge.js", "halo.webp", "icon.png", "icon192.png",
            "lib/ar.woff2", "lib/en.woff2", "lib/qr.js", "lib/zip.js",
            "lib/scan.js", "manifest.webmanifest")

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            // Serve one exact local URL from a fixed allowlist. No host, query,
            // fragment, traversal or dynamic resolver can widen the origin.
            val u = request.url
            // A URL with no path gives an empty string, which is not in the allowlist.
            val path = u.path?.removePrefix("/") ?: ""
            // The full URL must equal the rebuilt form exactly. A query such as "?v=2", a
            // fragment, another host or a non-GET method makes it fail, while "/lib/qr.js" maps to
            // the listed "lib/qr.js".
            if (u.toString() != ORIGIN + path ||
                path !in allowed || request.method != "GET")
                return WebResourceResponse("text/plain", "utf-8", 403, "Blocked", emptyMap(),
                    ByteArrayInputStream(ByteArray(0)))
            // The type is picked by suffix; every .js file falls to the JavaScript default.
            val mime = when {
                path.endsWith(".html") -> "text/html"
                path.endsWith(".css") -> "text/css"
                path.endsWith(".webp") -> "image/webp"
                path.endsWith(".png") -> "image/png"
                path.endsWith(".woff2") -> "font/woff2"
                path.endsWith(".webmanifest") -> "application/manifest+json"
                else -> "application/javascript"
            }
            // Binary images and fonts get no charset; text types are served as UTF-8.
            return WebResourceResponse(mime, if (mime.startsWith("image") || mime.startsWith("font")) null else "UTF-8",
                app.assets.open(path))
        }

        /**
         * Cancels every navigation the page starts, so links cannot move the WebView away from the
         * bundled page.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = true
    }

    companion object {
        private const val ORIGIN = "https://appassets.androidplatform.net/"
    }
}
