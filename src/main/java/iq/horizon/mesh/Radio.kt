/*
 * Runs a Wi-Fi Direct session and the TCP links carried over it, and reports everything through
 * the event callback as named values such as "status", "peers", "ip", "up", "down" and "frame".
 * start either creates a group or begins discovery. The broadcast receiver and a repeating
 * main-looper poll then drive scan, listPeers and inspect. Once inspect learns the group
 * addresses, it opens a listening socket and, on a client, dials the group owner. Each accepted or
 * dialed socket becomes a Link with one reader and one writer thread exchanging length-prefixed
 * UTF-8 frames. The epoch counter ties listeners and links to one address assignment, so bumping
 * it in disconnectLinks winds all of them down.
 */
package iq.horizon.mesh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * event is called from main-looper callbacks and from pool threads (attach, readLoop, stop), so
 * the receiver must handle calls from either.
 */
class Radio(private val ctx: Context, private val event: (String, Any?) -> Unit) {
    private val mgr = ctx.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newCachedThreadPool()
    /**
     * Keyed by Link.id; an entry leaves the map only through Link.stop.
     */
    private val links = ConcurrentHashMap<String, Link>()
    /**
     * Host addresses with a dial in flight, so a second dial to the same address is refused until
     * the first finishes.
     */
    private val dialing = ConcurrentHashMap.newKeySet<String>()
    private var ch: WifiP2pManager.Channel? = null
    private var active = false
    private var hosting = false
    private var joined = false
    private var connecting = false
    private var peers = emptySet<String>()
    /**
     * Bumped by each connect attempt and each address change; a pending connect timeout acts only
     * if the value is unchanged.
     */
    private var serial = 0
    private var polls = 0
    @Volatile private var local: Inet4Address? = null
    private var owner: Inet4Address? = null
    /**
     * Network prefix length used by allowed, taken from the group interface.
     */
    private var prefix = 24
    @Volatile private var server: ServerSocket? = null
    /**
     * Tells leave to remove the group; it is set when createGroup succeeds and whenever inspect
     * adopts new addresses, on clients too.
     */
    private var ours = false
    @Volatile private var epoch = 0

    private fun status(msg: String) = event("status", msg)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // Broadcasts that arrive after leave, or before start sets active, are ignored.
            if (!active) return
            runCatching {
                when (i.action) {
                    WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION ->
                        if (i.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, 0) != WifiP2pManager.WIFI_P2P_STATE_ENABLED)
                            status("شغّلي Wi-Fi وفعّلي خدمة الموقع للاكتشاف")
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> listPeers()
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> if (joined) inspect()
                }
            }.onFailure { status("راجعي إذن الأجهزة القريبة") }
        }
    }

    /**
     * Reschedules itself while active. When joined it rechecks connection info. When idle it
     * searches: with no peers known, polls 1 to 3 call listPeers and poll 4 calls scan. While
     * hosting before the group exists, or while connecting, it only reschedules.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (!active) return
            runCatching {
                when {
                    joined -> inspect()
                    !hosting && !connecting -> {
                        // While no peers are known, a full discovery runs on every fourth poll
                        if (peers.isEmpty() && ++polls % 4 == 0) scan() else listPeers()
                    }
                }
            }
            // Reached even if the body failed, because runCatching swallows the error.
            main.postDelayed(this, 4500)
        }
    }

    fun start(host: Boolean) {
        // check throws IllegalStateException if already started; a missing WifiP2pManager throws
        // IllegalArgumentException.
        check(!active)
        val manager = requireNotNull(mgr)
        ch = manager.initialize(ctx, ctx.mainLooper) {
            status("انقطع Wi-Fi Direct، اتركي الشبكة وأعيدي الاتصال")
        }
        val channel = requireNotNull(ch)
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
        }
        ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // active is set only after the receiver is registered; any later failure goes through
        // leave, which unregisters and resets state, and is then rethrown.
        active = true
        hosting = host
        try {
            if (host) {
                manager.createGroup(channel, callback("تعذّر إنشاء المجموعة، افصلي أي مجموعة سابقة") {
                    ours = true; joined = true; status("بانتظار انضمام الأجهزة"); inspect()
                })
            } else scan()
            // First poll comes after 3.5 s, later ones every 4.5 s.
            main.postDelayed(poll, 3500)
        } catch (e: Exception) {
            leave(); throw e
        }
    }

    // Results arriving for a channel that has since been replaced are ignored
    private fun callback(onError: String, done: () -> Unit) = object : WifiP2pManager.ActionListener {
        // Captures the channel current when the listener is made, for comparison when the result
        // arrives.
        private val expected = ch
        override fun onSuccess() { if (active && expected == ch) done() }
        override fun onFailure(reason: Int) {
            // A failed action also clears connecting, so connect can be called again.
            if (active && expected == ch) { connecting = false; status("$onError ($reason)") }
        }
    }

    fun scan() {
        val channel = ch ?: return
        // Once hosting or joined, discovery is replaced by a connection check.
        if (hosting || joined) { inspect(); return }
        mgr?.discoverPeers(channel, callback("تعذّر البحث، تحققي من الموقع والواي فاي") {
            status("اختاري اسم جهاز المضيف ووافقي على طلب النظام"); listPeers()
        })
    }

    private fun listPeers() {
        val currentChannel = ch ?: return
        if (hosting || joined) return
        mgr?.requestPeers(currentChannel) { list ->
            if (ch != currentChannel || !active || joined) return@requestPeers
            // At most 24 devices are reported, and peers is replaced each time, so connect accepts
            // only addresses from the latest list.
            val devices = list.deviceList.take(24)
            val arr = JSONArray()
            peers = devices.mapTo(HashSet()) { it.deviceAddress }
            devices.forEach { arr.put(JSONObject().put("name", it.deviceName).put("addr", it.deviceAddress)) }
            event("peers", arr)
        }
    }

    fun connect(addr: String) {
        val currentChannel = requireNotNull(ch)
        // Throws IllegalArgumentException unless idle as a client and addr came from the latest
        // peer list.
        require(active && !hosting && addr in peers && !connecting && !joined)
        connecting = true
        val attempt = ++serial
        // Intent 0 asks the framework to make this device the client rather than the group owner.
        val cfg = WifiP2pConfig().apply { deviceAddress = addr; groupOwnerIntent = 0 }
        mgr?.connect(currentChannel, cfg, callback("تعذّر الاتصال، أعيدي البحث") {
            joined = true; status("بانتظار موافقة المضيف…"); inspect()
            // Give up if no local address was obtained for this attempt in time
            main.postDelayed({
                if (active && ch == currentChannel && local == null && attempt == serial) {
                    joined = false; connecting = false
                    runCatching { mgr?.cancelConnect(currentChannel, null) }
                    status("ما اكتمل الاتصال. أعيدي البحث"); listPeers()
                }
            }, 25000)
        })
    }

    private fun inspect() {
        val currentChannel = ch ?: return
        mgr?.requestConnectionInfo(currentChannel) { info ->
            if (!active || ch != currentChannel || !joined) return@requestConnectionInfo
            if (!info.groupFormed) {
                // Acts only if a group had been adopted before; disconnectLinks clears local, so
                // repeated reports do nothing more.
                if (local != null) {
                    disconnectLinks(); event("ip", "")
                    if (!hosting) {
                        joined = false; connecting = false; peers = emptySet()
                        event("peers", JSONArray()); status("انقطع الاتصال، جاري البحث عن المضيف")
                        // Rescans after 1.5 s only if no new connection started meanwhile.
                        main.postDelayed({
                            if (active && ch == currentChannel && !joined && !connecting)
                                runCatching { scan() }
                        }, 1500)
                    } else status("انقطعت المجموعة. اتركي الشبكة وأعيدي الربط")
                }
                return@requestConnectionInfo
            }
            val owner = info.groupOwnerAddress as? Inet4Address ?: return@requestConnectionInfo
            mgr?.requestGroupInfo(currentChannel) { group ->
                if (!active || ch != currentChannel || group == null || !joined) return@requestGroupInfo
                // The first IPv4 address on the group's interface becomes the local address.
                val nif = runCatching { NetworkInterface.getByName(group.getInterface()) }.getOrNull()
                val entry = nif?.interfaceAddresses?.firstOrNull { it.address is Inet4Address }
                val newLocal = entry?.address as? Inet4Address ?: return@requestGroupInfo
                if (!newLocal.isSiteLocalAddress || !owner.isSiteLocalAddress) return@requestGroupInfo
                // disconnectLinks must run before local and owner are set, because it clears both
                // and bumps epoch; listen then gets the new epoch.
                if (local != newLocal || this.owner != owner) {
                    serial++; connecting = false; disconnectLinks()
                    local = newLocal; this.owner = owner; ours = true
                    // For example /24 gives 24, /31 is clamped to 30, and a missing entry falls
                    // back to 24.
                    prefix = entry?.networkPrefixLength?.toInt()?.coerceIn(8, 30) ?: 24
                    event("ip", newLocal.hostAddress.orEmpty()); event("peers", JSONArray())
                    status(if (info.isGroupOwner) "المجموعة جاهزة، شاركي الرمز مع الأعضاء"
                           else "اتصلت بالمجموعة. جاري مطابقة الرمز…")
                    listen(newLocal, epoch)
                }
                // Clients dial the owner on every inspect; dial drops the call when a link or a
                // dial to that address already exists.
                if (!info.isGroupOwner) dial(owner)
            }
        }
    }

    // Only private IPv4 addresses in the local subnet (other than our own) are accepted
    private fun allowed(ip: InetAddress): Boolean {
        val own = local ?: return false
        val remote = ip as? Inet4Address ?: return false
        if (!remote.isSiteLocalAddress || ip == own || remote.isLoopbackAddress) return false
        val myBytes = own.address; val targetBytes = remote.address
        return (0 until prefix).all { bit ->
            (myBytes[bit / 8].toInt() xor targetBytes[bit / 8].toInt()) and (1 shl (7 - bit % 8)) == 0
        }
    }

    @Throws(UnknownHostException::class)
    fun extra(text: String) {
        val parts = text.split('.')
        require(parts.size == 4 && parts.all { it.length in 1..3 && it.all { c -> c in '0'..'9' } && it.toInt() in 0..255 })
        val host = InetAddress.getByAddress(ByteArray(4) { parts[it].toInt().toByte() })
        require(allowed(host))
        dial(host)
    }

    private fun listen(ip: Inet4Address, session: Int) {
        io.execute {
            try {
                ServerSocket().use { socket ->
                    socket.reuseAddress = true
                    // Binds to the group address only, with a backlog of 12.
                    socket.bind(InetSocketAddress(ip, PORT), 12)
                    // Published only if the session is still current, so disconnectLinks can close
                    // it to unblock accept.
                    synchronized(this) { if (epoch == session) server = socket }
                    while (session == epoch) {
                        val peer = socket.accept()
                        // Extra connections beyond 12 links, or from outside the subnet, are
                        // closed at once.
                        if (session != epoch || !allowed(peer.inetAddress) || links.size >= 12) {
                            peer.close()
                            continue
                        }
                        attach(peer, session)
                    }
                }
            } catch (e: IOException) {
                // Closing the socket during disconnectLinks also lands here, but then epoch has
                // moved and no status is sent.
                if (session == epoch) status("ما انفتح منفذ الربط. أعيدي إنشاء المجموعة")
            }
        }
    }

    private fun dial(ip: InetAddress) {
        // Binding to the local group address keeps the outgoing connection on the Wi-Fi Direct
        // interface.
        val source = local ?: return
        val key = ip.hostAddress ?: return
        if (!allowed(ip) || links.values.any { it.socket.inetAddress == ip } || !dialing.add(key)) return
        val session = epoch
        io.execute {
            val socket = Socket()
            try {
                socket.bind(InetSocketAddress(source, 0))
                // Gives up after 3.5 s.
                socket.connect(InetSocketAddress(ip, PORT), 3500)
                attach(socket, session)
            } catch (e: IOException) {
                runCatching { socket.close() }
                if (session == epoch) status("بانتظار الطرف الثاني أو موافقة النظام")
            } finally {
                // Frees the address for later dials whatever the outcome.
                dialing.remove(key)
            }
        }
    }

    @Throws(IOException::class)
    @Synchronized private fun attach(socket: Socket, session: Int) {
        if (session != epoch || links.size >= 12 || links.values.any { it.socket.inetAddress == socket.inetAddress }) {
            socket.close(); return
        }
        // A reader idle for 90 s gets a timeout IOException, and the link is stopped.
        socket.tcpNoDelay = true; socket.soTimeout = 90000
        val link = Link(socket, session); links[link.id] = link
        event("up", link.id); status("تم فتح رابط محلي. إذا ما ظهر اليوزر تأكدي من الرمز والساعة")
        io.execute { link.readLoop() }; io.execute { link.writeLoop() }
    }

    @Throws(IOException::class)
    internal fun acceptAware(socket: Socket) = attach(socket, epoch)

    fun transmit(id: String, raw: String) {
        val link = links[id] ?: return
        // Unknown ids are ignored; a full queue of 48 drops the link instead of blocking the
        // caller.
        if (!link.queue.offer(raw)) link.stop()
    }

    @Synchronized private fun disconnectLinks() {
        // Raising epoch makes every listener, dialer and link loop of the old session stop at its
        // next check.
        epoch++; local = null; owner = null
        runCatching { server?.close() }; server = null
        // Copied to a list because stop removes entries from links.
        links.values.toList().forEach { it.stop() }; dialing.clear()
    }

    fun leave() {
        if (!active) return
        // Removing all callbacks cancels the poll and any pending connect timeout or rescan.
        active = false; main.removeCallbacksAndMessages(null); disconnectLinks()
        runCatching { ctx.unregisterReceiver(receiver) }
        ch?.let { channel ->
            runCatching { mgr?.stopPeerDiscovery(channel, null) }
            if (connecting) runCatching { mgr?.cancelConnect(channel, null) }
            if (ours) runCatching { mgr?.removeGroup(channel, null) }
            // Channel.close exists from API 27 and runs 800 ms after the requests above are
            // issued.
            if (Build.VERSION.SDK_INT >= 27) main.postDelayed({ channel.close() }, 800)
        }
        peers = emptySet(); ours = false; connecting = false; joined = false; hosting = false
        ch = null
    }

    fun close() {
        if (active) leave() else disconnectLinks()
        // shutdownNow interrupts pool threads, which ends a writer blocked in take.
        io.shutdownNow()
    }

    private inner class Link(val socket: Socket, val session: Int) {
        val id: String = UUID.randomUUID().toString()
        val queue = ArrayBlockingQueue<String>(48)
        fun stop() {
            // Only the caller that removes the entry closes the socket and emits "down", so
            // repeated stops from both loops are harmless.
            if (links.remove(id, this)) {
                // An empty message wakes the writer so it can exit
                runCatching { socket.close() }; queue.clear(); queue.offer(""); event("down", id)
            }
        }
        fun readLoop() {
            try {
                val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                var windowStart = System.nanoTime(); var frames = 0
                while (session == epoch && !socket.isClosed) {
                    // Each frame is a 4-byte big-endian length followed by that many bytes; a
                    // length outside 1..32768 ends the link.
                    val length = input.readInt()
                    if (length !in 1..32768) return
                    val buf = ByteArray(length); input.readFully(buf)
                    val now = System.nanoTime()
                    // At most 80 frames per second; a faster peer is dropped
                    if (now - windowStart > 1_000_000_000) { windowStart = now; frames = 0 }
                    if (++frames > 80) return
                    if (session == epoch) event("frame", JSONObject().put("id", id).put("raw", String(buf, Charsets.UTF_8)))
                }
            } catch (e: IOException) { } finally { stop() }
        }
        fun writeLoop() {
            try {
                val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
                while (session == epoch && !socket.isClosed) {
                    val message = queue.take()
                    // The empty sentinel ends the writer, so an empty string passed to transmit
                    // also closes the link.
                    if (message.isEmpty()) return
                    val bytes = message.toByteArray(Charsets.UTF_8)
                    // An oversized outgoing message ends the link rather than being split.
                    if (bytes.size > 32768) return
                    out.writeInt(bytes.size); out.write(bytes); out.flush()
                }
            } catch (e: IOException) { } catch (e: InterruptedException) { Thread.currentThread().interrupt() } finally { stop() }
        }
    }

    /**
     * Used both for the listening socket and as the destination of every dial.
     */
    companion object { private const val PORT = 47721 }
}
