/*
 * Stand-in for the Wi-Fi Aware hardware, a device that is not rebuilt here: Robolectric's own
 * WifiAwareManager shadow, reporting Aware as available. Each attach hands over a new session;
 * its publish and subscribe start discovery sessions of this run, and a subscribe discovers each
 * publish of the same service name (onServiceDiscovered with a PeerHandle for the publishing
 * session), whichever starts first. sendMessage delivers onMessageReceived to the session that the
 * PeerHandle names, with a PeerHandle for the sender. Closing a session ends it and its data paths
 * (AwareNetworkStub). Registered in robolectric.properties.
 */
package iq.horizon.mesh.stubs

import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.WifiAwareManager
import android.os.Binder
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowWifiAwareManager

@Implements(WifiAwareManager::class)
class WifiAwareStub : ShadowWifiAwareManager() {
    @RealObject
    private lateinit var manager: WifiAwareManager

    /** A discovery session of this run: its ids, service name, role and where its callbacks go. */
    private class Session(val client: Int, val id: Int, val service: String, val publish: Boolean,
        val callback: DiscoverySessionCallback, val handler: Handler)

    init { setAvailable(true) }

    @Implementation
    override fun attach(callback: AttachCallback, handler: Handler?) {
        val session = newWifiAwareSession(manager, Binder(), ++ids)
        (handler ?: Handler(Looper.getMainLooper())).post { callback.onAttached(session) }
    }

    @Implementation
    override fun publish(clientId: Int, looper: Looper, config: PublishConfig, callback: DiscoverySessionCallback) {
        val session = Session(clientId, ++ids, String(config.mServiceName), true, callback, Handler(looper))
        session.handler.post { callback.onPublishStarted(newPublishDiscoverySession(manager, clientId, session.id)) }
        start(session)
    }

    @Implementation
    override fun subscribe(clientId: Int, looper: Looper, config: SubscribeConfig, callback: DiscoverySessionCallback) {
        val session = Session(clientId, ++ids, String(config.mServiceName), false, callback, Handler(looper))
        session.handler.post { callback.onSubscribeStarted(newSubscribeDiscoverySession(manager, clientId, session.id)) }
        start(session)
    }

    /** Adds session and has each subscriber of its service discover each publisher of it. */
    private fun start(session: Session) {
        sessions[session.id] = session
        for (other in sessions.values.filter { it.service == session.service && it.publish != session.publish }) {
            val (publisher, subscriber) = if (session.publish) session to other else other to session
            subscriber.handler.post { subscriber.callback.onServiceDiscovered(PeerHandle(publisher.id), null, emptyList()) }
        }
    }

    @Implementation
    fun sendMessage(clientId: Int, sessionId: Int, peer: PeerHandle, message: ByteArray, messageId: Int, retryCount: Int) {
        val target = sessions[peer.peerId] ?: return
        target.handler.post { target.callback.onMessageReceived(PeerHandle(sessionId), message) }
    }

    @Implementation
    fun terminateSession(clientId: Int, sessionId: Int) {
        sessions.remove(sessionId)
        AwareNetworkStub.end(sessionId)
    }

    @Implementation
    fun disconnect(clientId: Int, binder: Binder) {
        sessions.values.filter { it.client == clientId }.forEach { terminateSession(clientId, it.id) }
    }

    companion object {
        private var ids = 0
        private val sessions = LinkedHashMap<Int, Session>()

        @Resetter
        @JvmStatic
        fun clear() {
            ShadowWifiAwareManager.reset()
            sessions.clear()
        }
    }
}
