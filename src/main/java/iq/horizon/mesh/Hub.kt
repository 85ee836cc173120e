/*
 * Bridges one WebView page to the device's nearby links: a direct radio and up to six keyed Wi-Fi
 * Aware groups. Port methods arrive from the page, hop onto the main thread and run control or
 * send frames. Radio and group events, and replies, go back as calls on window functions. refresh
 * keeps the foreground MeshService on exactly while a direct link, the rtc flag or any group is
 * active. That running flag, together with an attached activity, decides when releaseIfIdle tears
 * everything down and clears current.
 */
package iq.horizon.mesh

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.content.pm.PackageManager
import android.net.wifi.aware.WifiAwareManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * Built only through obtain, so current is the one reachable instance; app is the application
 * context, which outlives any activity.
 */
class Hub private constructor(val app: Context) {
    var ui: MainActivity? = null
    /**
     * Lets the WebView's base context move between the attached activity and app, so the WebView
     * survives activity changes without keeping a finished activity.
     */
    val context = MutableContextWrapper(app)
    val store = AccountStore(app)
    val web = WebView(context)
    /**
     * JavascriptInterface calls arrive on a WebView background thread, so state changes and
     * JavaScript evaluation are posted here.
     */
    private val main = Handler(Looper.getMainLooper())
    private val radio = Radio(app, ::event)
    private val groups = LinkedHashMap<String, AwareGroup>()
    /**
     * True only between a successful radio.start and leave or stopLinks.
     */
    private var direct = false
    private var rtc = false
    /**
     * Mirrors whether refresh last started the service; it also blocks disposal.
     */
    private var running = false
    /**
     * Latched once by releaseIfIdle; after it, command drops every call because the WebView is
     * destroyed.
     */
    private var disposed = false

    /**
     * Requires API 29 and the hardware feature; it says nothing about whether Aware is usable
     * right now.
     */
    @SuppressLint("MissingPermission")
    fun supported(): Boolean =
        Build.VERSION.SDK_INT >= 29 && app.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE)

    @SuppressLint("MissingPermission")
    fun available(): Boolean = supported() && runCatching {
        app.getSystemService(WifiAwareManager::class.java)?.isAvailable == true
    }.getOrDefault(false)

    private fun command(js: String) {
        if (!disposed) web.evaluateJavascript(js, null)
    }

    /**
     * Strings are JSON-quoted and other values use toString, so JSONObject, number and boolean
     * values become JavaScript literals; event("x", true) posts hzEvent("x",true).
     */
    internal fun event(id: String, value: Any?) {
        val text = if (value is String) JSONObject.quote(value) else value.toString()
        main.post {
            command("window.hzEvent && window.hzEvent(${JSONObject.quote(id)},$text)")
        }
    }

    /**
     * Acts only on a change, so repeated calls are cheap; for example, rtc true with no other link
     * starts the service once, and later calls return early.
     */
    private fun refresh() {
        val active = direct || rtc || groups.isNotEmpty()
        if (active == running) return
        val intent = Intent(app, MeshService::class.java)
        if (active) {
            // A null component means the service could not be started; check throws and running
            // stays false.
            check(app.startForegroundService(intent) != null)
            running = true
        } else {
            running = false
            app.stopService(intent)
        }
    }

    @SuppressLint("MissingPermission")
    fun start(action: String, data: JSONObject) {
        // Aware groups and the direct radio are independent; several groups can coexist, but there
        // is only one direct link.
        if (action == "aware") {
            check(Build.VERSION.SDK_INT >= 29 && available())
            val slot = data.getString("slot")
            val key = data.getString("key")
            // Slot must be 24 and key 32 uppercase hex characters; anything else throws
            // IllegalArgumentException.
            require(Regex("[A-F0-9]{24}").matches(slot) &&
                Regex("[A-F0-9]{32}").matches(key))
            require(!groups.containsKey(slot) && groups.size < 6)
            val group = AwareGroup(app, slot, key, data.getBoolean("host"), ::event)
            // Registered before start so that refresh counts it; on failure it is removed and
            // closed before the error is rethrown.
            groups[slot] = group
            try {
                group.start()
                refresh()
            } catch (error: Exception) {
                groups.remove(slot)
                group.close()
                throw error
            }
            return
        }
        // A second direct start throws until leave or stopLinks clears direct; only "host" passes
        // true to radio.start.
        check(!direct)
        try {
            radio.start(action == "host")
            direct = true
            refresh()
        } catch (error: Exception) {
            radio.leave()
            direct = false
            throw error
        }
    }

    @SuppressLint("MissingPermission")
    fun control(action: String, data: JSONObject): Boolean {
        when (action) {
            "rtc" -> {
                rtc = data.getBoolean("active")
                refresh()
                return true
            }

            "scan" -> {
                radio.scan()
                return true
            }

            "extra" -> {
                radio.extra(data.getString("ip"))
                return true
            }

            "leave" -> {
                radio.leave()
                direct = false
                refresh()
                return true
            }

            "connect" -> {
                radio.connect(data.getString("addr"))
                return true
            }

            "endAware" -> {
                // An unknown slot is ignored; closing the last link lets refresh stop the service.
                if (Build.VERSION.SDK_INT >= 29) groups.remove(data.getString("slot"))?.close()
                refresh()
                return true
            }

        }
        return false
    }

    /**
     * Clears every flag and group, so refresh always stops a running service.
     */
    fun stopLinks() {
        radio.leave()
        direct = false
        rtc = false
        if (Build.VERSION.SDK_INT >= 29) groups.values.forEach { it.close() }
        groups.clear()
        refresh()
    }

    /**
     * Also tells the page, then disposes if no activity is attached, since running is now false.
     */
    fun stopFromNotification() {
        stopLinks()
        command("window.hzStop && window.hzStop()")
        releaseIfIdle()
    }

    fun pulse() {
        if (running && !disposed) command("window.hzPulse && window.hzPulse()")
    }

    /**
     * Ignores a stale activity, for example an old instance destroyed after a newer one called
     * obtain.
     */
    fun detach(activity: MainActivity) {
        if (ui !== activity) return
        ui = null
        web.webChromeClient = null
        (web.parent as? ViewGroup)?.removeView(web)
        context.setBaseContext(app)
        releaseIfIdle()
    }

    /**
     * Disposes only when there is no service and no activity, and only once.
     */
    private fun releaseIfIdle() {
        if (running || ui != null || disposed) return
        disposed = true
        radio.close()
        web.removeJavascriptInterface("HorizonAndroid")
        web.removeJavascriptInterface("HorizonStore")
        web.destroy()
        store.close()
        if (current === this) current = null
    }

    inner class Port {
        @JavascriptInterface
        fun config(): String = JSONObject()
            .put("endpoint", app.getString(R.string.endpoint).startsWith("https://"))
            .put("directoryKey", app.getString(R.string.directory_key))
            .put("google", app.getString(R.string.google_web_id).isNotBlank())
            .put("aware", supported())
            .toString()

        @JavascriptInterface
        fun appearance(dark: Boolean) {
            main.post { ui?.appearance(dark) }
        }

        @JavascriptInterface
        fun frame(id: String, data: String) {
            // Oversized frames are dropped silently; unlike the other methods, this calls radio on
            // the binder thread.
            if (id.length <= 64 && data.length <= 32_768) radio.transmit(id, data)
        }

        @JavascriptInterface
        fun awareFrame(slot: String, id: String, data: String) {
            // Only the slot length is checked here; an unknown slot is ignored on the main thread.
            if (slot.length != 24 || id.length > 64 || data.length > 32_768) return
            main.post { if (Build.VERSION.SDK_INT >= 29) groups[slot]?.send(id, data) }
        }

        @JavascriptInterface
        fun post(raw: String) {
            if (raw.length > 30_000) return
            main.post {
                // Malformed JSON and ids not 24 characters long get no reply at all.
                val packet = runCatching { JSONObject(raw) }.getOrNull() ?: return@post
                val id = packet.optString("id")
                if (id.length != 24) return@post
                val result = runCatching {
                    control(packet.optString("action"), packet.optJSONObject("data") ?: JSONObject())
                }
                // Actions not handled here are forwarded to the attached activity.
                if (result.getOrNull() == false && ui != null) {
                    ui?.receive(raw); return@post
                }
                // For example, "scan" yields {"value":{}}; "extra" without "ip" throws inside
                // control, so result fails and the error reply is sent.
                val response = if (result.getOrNull() == true) "{\"value\":{}}" else
                    "{\"error\":\"افتحي التطبيق وتحققي من الاتصال\"}"
                command("window.hzReply && window.hzReply(${JSONObject.quote(id)},$response)")
            }
        }

    }

    companion object {
        var current: Hub? = null
            private set

        /**
         * Reuses the live Hub and detaches its WebView from any previous parent, so the new
         * activity can add it.
         */
        fun obtain(activity: MainActivity): Hub {
            val hub = current ?: Hub(activity.applicationContext).also { current = it }
            hub.ui = activity
            hub.context.setBaseContext(activity)
            (hub.web.parent as? ViewGroup)?.removeView(hub.web)
            return hub
        }
    }
}
