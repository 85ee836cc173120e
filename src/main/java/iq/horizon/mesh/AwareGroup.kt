/*
 * Forms a small device group over Wi-Fi Aware: a host publishes a service and joiners subscribe to
 * it, and each pairing becomes a data path that carries one TCP socket. The service name and the
 * path passphrase are both hashed from the shared code, so only devices holding the same code can
 * find each other and authenticate. Discovery messages "join" and "ready" lead to open, which
 * builds a Path that requests the network, gets a socket once the peer address appears, and hands
 * it to Radio. A generation counter voids callbacks from abandoned attempts, and retry tears
 * everything down and restarts after ten seconds.
 */
package iq.horizon.mesh

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySession
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.net.wifi.aware.WifiAwareSession
import android.os.Handler
import android.os.Looper
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal class AwareGroup(private val ctx: Context, private val slot: String, code: String, private val host: Boolean, private val event: (String, Any?) -> Unit) {
  private val cm = checkNotNull(ctx.getSystemService(ConnectivityManager::class.java))
  private val aware = checkNotNull(ctx.getSystemService(WifiAwareManager::class.java))
  private val main = Handler(Looper.getMainLooper())
  private val io = Executors.newFixedThreadPool(4)
  /**
   * The service name is "hz-" plus the first 24 hex characters of its digest, and the passphrase
   * is the first 48 hex characters of a separate digest.
   */
  private val service = "hz-"+digest("service", code).take(24)
  private val pass = digest("psk", code).take(48)
  private var attach: WifiAwareSession? = null
  private var discovery: DiscoverySession? = null
  private var target: PeerHandle? = null
  /**
   * Keyed by peer, so each peer has at most one live Path; the host stops opening new ones at 8.
   */
  private val paths = linkedMapOf<PeerHandle, Path>()
  private var closed = false
  /**
   * Bumped by begin, retry and close; valid accepts a callback only if its captured token still
   * equals this value.
   */
  private var generation = 0
  /**
   * Running message id passed to sendMessage, incremented on every signal.
   */
  private var messageId = 0

  private fun emit(k: String, x: Any?) = event("aware", JSONObject().put("slot", slot).put("type", k).put("value", x))
  private fun status(s: String) = emit("status", s)
  private fun digest(kind: String, key: String): String {
    // The kind is part of the hashed text, so "service" and "psk" give unrelated values from one
    // code. The result is always 64 hex characters, so both take calls return prefixes.
    val b = MessageDigest.getInstance("SHA-256").digest("HORIZON/aware/1/$kind/$key".toByteArray())
    return b.joinToString("") { "%02x".format(it) }
  }

  fun start() {
    // Throws at once if Aware is unavailable; only failures after this point lead to retry.
    check(aware.isAvailable)
    begin()
  }

  private fun retry(text: String) {
    if (closed) return
    // The delayed begin runs only if no other begin, retry or close has bumped generation during
    // the ten seconds.
    val old = ++generation
    // Drops every pending post, including hello loops, watchdogs and path timeouts.
    main.removeCallbacksAndMessages(null)
    // Copied because release removes entries from paths. Passing false keeps each Path from
    // starting another retry.
    for (p in paths.values.toList()) p.release(false)
    target = null; runCatching { discovery?.close() }; discovery = null
    runCatching { attach?.close() }; attach = null
    status(text)
    main.postDelayed({ if (!closed && generation == old) begin() }, 10_000)
  }

  private fun begin() {
    // Each attempt gets its own token; callbacks from older attempts are ignored.
    val token = ++generation
    val callback = object : DiscoverySessionCallback() {
      override fun onPublishStarted(session: PublishDiscoverySession) {
        if (!valid(token)) return session.close()
        discovery = session; status("بانتظار انضمام الأجهزة · شاركي رمز Aware")
      }
      override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
        if (!valid(token)) return session.close()
        discovery = session; status("جاري البحث عن المضيف القريب…")
        // Watchdog: if the joiner has no path after 45 s, it restarts discovery.
        main.postDelayed({ if (valid(token) && paths.isEmpty()) retry("ما ظهر المضيف، راح نعيد البحث") }, 45_000)
      }
      override fun onSessionConfigFailed() { if (valid(token)) retry("موارد Aware غير متاحة. راح نعيد المحاولة") }
      override fun onSessionTerminated() { if (valid(token)) retry("انتهى الاكتشاف، جاري إعادة الربط") }

      override fun onServiceDiscovered(peer: PeerHandle, info: ByteArray?, filters: MutableList<ByteArray>?) {
        // Only joiners act, and only on the first host they discover in this attempt.
        if (!valid(token) || host || target != null) return
        target = peer
        // Keep asking the host to join until a path exists or the tries run out.
        fun hello(tries: Int) {
          if (!valid(token) || target != peer || paths.containsKey(peer)) return
          if (tries == 0) return retry("تعذّر الوصول للمضيف، جاري البحث")
          // Five tries 2.5 s apart, so about 12.5 s pass before the joiner gives up and retries.
          signal(peer, "join"); main.postDelayed({ hello(tries - 1) }, 2_500)
        }
        hello(5)
      }

      override fun onMessageReceived(peer: PeerHandle, message: ByteArray) {
        // Messages longer than 16 bytes are dropped; both protocol words are far shorter.
        if (!valid(token) || message.size > 16) return
        val s = String(message, Charsets.US_ASCII)
        if (host && s == "join") {
          // A repeated join from a known peer only re-sends "ready" while that path is not yet
          // online, then returns without opening a second path.
          paths[peer]?.let { if (!it.online) signal(peer, "ready"); return }
          if (paths.size < 8) open(peer)
        } else if (!host && peer == target && s == "ready" && paths.isEmpty()) {
          open(peer)
        }
      }
    }
    try {
      aware.attach(object : AttachCallback() {
        override fun onAttachFailed() { if (valid(token)) retry("تعذّر تفعيل Aware. تحققي من Wi-Fi والأذونات") }
        override fun onAttached(session: WifiAwareSession) {
          // A session that arrives for a stale attempt is closed instead of kept.
          if (!valid(token)) return session.close()
          attach = session
          try {
            if (host) session.publish(PublishConfig.Builder().setServiceName(service).build(), callback, main)
            else session.subscribe(SubscribeConfig.Builder().setServiceName(service).build(), callback, main)
          } catch (e: Exception) { retry("تعذّر تشغيل الاكتشاف. راح نعيد المحاولة") }
        }
      }, main)
    } catch (e: Exception) { retry("Aware غير متاح مؤقتاً، جاري إعادة المحاولة") }
  }

  private fun valid(token: Int) = !closed && token == generation

  /**
   * Send failures are swallowed; callers never see the result.
   */
  private fun signal(peer: PeerHandle, s: String) = runCatching {
    discovery?.sendMessage(peer, ++messageId, s.toByteArray(Charsets.US_ASCII))
  }

  private fun open(peer: PeerHandle) {
    // The Path goes into the map before request, so a repeated join in the meantime finds it.
    val p = Path(peer); paths[peer] = p
    // If the request fails, the Path releases itself with reconnect set.
    try { p.request() } catch (_: Exception) { p.release(true) }
  }

  /**
   * Writes go to every path, whether online or not.
   */
  fun send(id: String, raw: String) = paths.values.forEach { it.write(id, raw) }

  fun close() {
    // Setting closed and bumping generation makes every pending callback fail valid.
    closed = true; generation++; main.removeCallbacksAndMessages(null)
    for (p in paths.values.toList()) p.release(false)
    runCatching { discovery?.close() }; runCatching { attach?.close() }; io.shutdownNow()
  }

  private inner class Path(val peer: PeerHandle) : ConnectivityManager.NetworkCallback() {
    /**
     * Radio events other than status are forwarded, and a "down" event releases this path on the
     * main thread.
     */
    private val wire = Radio(ctx) { k, x -> if (k != "status") emit(k, x); if (k == "down") main.post { release(true) } }
    private var listener: ServerSocket? = null
    @Volatile private var socket: Socket? = null
    /**
     * Atomic because the io thread reads it while release sets it; it also makes release run only
     * once.
     */
    private val canceled = AtomicBoolean(false)
    /**
     * Only the first usable capabilities update starts socket setup.
     */
    private var pending = false
    var online = false
    fun write(id: String, raw: String) = wire.transmit(id, raw)

    fun request() {
      val session = requireNotNull(discovery)
      val builder = WifiAwareNetworkSpecifier.Builder(session, peer).setPskPassphrase(pass)
      if (host) {
        // The host listens on an ephemeral port with a backlog of 4. That port goes into the
        // specifier, and the joiner reads it back as info.port.
        listener = ServerSocket(0, 4)
        builder.setPort(listener!!.localPort)
      }
      val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE)
        .setNetworkSpecifier(builder.build()).build()
      cm.requestNetwork(request, this, main)
      // The joiner waits for this "ready" before opening its own request.
      if (host) signal(peer, "ready")
      // A path that is not online within 35 s is released with reconnect.
      main.postDelayed({ if (!online) release(true) }, 35_000)
      status("جاري إنشاء مسار Aware…")
    }

    override fun onLost(network: Network) { release(true) }
    override fun onUnavailable() { release(true) }
    override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
      if (canceled.get() || pending) return
      val info = caps.transportInfo as? WifiAwareNetworkInfo ?: return
      val remote = info.peerIpv6Addr ?: return
      // Only link-local peer addresses are used, and a joiner also needs a port from 1 to 65535.
      if (!remote.isLinkLocalAddress || (!host && info.port !in 1..65535)) return
      pending = true
      io.execute {
        try {
          val s = if (host) {
            val server = requireNotNull(listener)
            var accepted: Socket? = null
            // Only accept the connection coming from the peer's address.
            while (!canceled.get() && accepted == null) {
              // accept blocks. Connections from any other address are closed, and a scopeId of 0
              // on the remote matches any scope.
              val next = server.accept()
              val inc = next.inetAddress as? Inet6Address
              if (inc != null && inc == remote && (remote.scopeId == 0 || remote.scopeId == inc.scopeId)) accepted = next else next.close()
            }
            // The listener is closed once one matching connection has been accepted.
            server.close(); requireNotNull(accepted)
          } else network.socketFactory.createSocket().also { socket = it; it.connect(InetSocketAddress(remote, info.port), 9_000) }
          socket = s
          main.post {
            // If the path was released while connecting, the new socket is closed and dropped.
            if (canceled.get()) return@post runCatching { s.close() }.let { }
            // The status shows how many paths are online at this moment.
            try { wire.acceptAware(s); online = true; status("روابط Aware المفتوحة · ${paths.values.count { it.online }}") }
            catch (_: Exception) { release(true) }
          }
        } catch (_: Exception) {
          main.post { release(true) }
        }
      }
    }

    fun release(reconnect: Boolean) {
      if (!canceled.compareAndSet(false, true)) return
      // The entry is removed only if it still maps to this Path, so a newer Path for the same peer
      // stays.
      paths.remove(peer, this)
      runCatching { cm.unregisterNetworkCallback(this) }
      runCatching { listener?.close() }; runCatching { socket?.close() }
      wire.close()
      if (!closed && reconnect) {
        // A joiner restarts the whole attempt, while a host only updates its status and waits for
        // the next join.
        if (!host) retry("انقطع المسار، جاري إعادة الاتصال")
        else status("بانتظار الأجهزة · متصل ${paths.values.count { it.online }}")
      }
    }
  }
}
