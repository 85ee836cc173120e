/*
 * Stand-in for the Wi-Fi Aware data paths that the device's ConnectivityManager sets up:
 * Robolectric's own ConnectivityManager shadow, where a requestNetwork with a
 * WifiAwareNetworkSpecifier waits for the other side of its pair (the discovery session and peer
 * swapped, the same passphrase). Once both have asked, each side gets onCapabilitiesChanged whose
 * WifiAwareNetworkInfo carries the peer address and the port of the other side's specifier (the
 * host's, for the joiner). Both devices are this machine, so the peer address is the link-local
 * IPv6 address, with its scope, of the interface named by the system property
 * wifiAware.interface; without it nothing links. unregisterNetworkCallback and a closed session
 * end the path: the other side gets onLost. Registered in robolectric.properties.
 */
package iq.horizon.mesh.stubs

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.aware.WifiAwareNetworkInfo
import android.net.wifi.aware.WifiAwareNetworkSpecifier
import android.os.Handler
import java.net.Inet6Address
import java.net.NetworkInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

@Implements(ConnectivityManager::class)
class AwareNetworkStub : ShadowConnectivityManager() {
    /** One side's request; other is the side it is linked with. */
    private class Ask(val spec: WifiAwareNetworkSpecifier, val callback: ConnectivityManager.NetworkCallback,
        val handler: Handler, val network: Network) {
        var other: Ask? = null
    }

    @Implementation
    override fun requestNetwork(request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, handler: Handler) {
        val spec = request.networkSpecifier as? WifiAwareNetworkSpecifier ?: return super.requestNetwork(request, callback, handler)
        val ask = Ask(spec, callback, handler, ShadowNetwork.newInstance(++networks))
        asks.add(ask)
        val pair = asks.firstOrNull { it !== ask && it.other == null && it.spec.sessionId == spec.peerId && it.spec.peerId == spec.sessionId &&
            it.spec.passphrase == spec.passphrase } ?: return
        val address = System.getProperty("wifiAware.interface")?.let { name -> NetworkInterface.getByName(name)?.inetAddresses
            ?.toList()?.firstOrNull { it is Inet6Address && it.isLinkLocalAddress } as Inet6Address? } ?: return
        ask.other = pair; pair.other = ask
        answer(ask, address, pair.spec); answer(pair, address, spec)
    }

    private fun answer(ask: Ask, address: Inet6Address, other: WifiAwareNetworkSpecifier) {
        val info = WifiAwareNetworkInfo(address, other.port, other.transportProtocol, emptyList())
        val caps = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI_AWARE).setTransportInfo(info).build()
        ask.handler.post { ask.callback.onCapabilitiesChanged(ask.network, caps) }
    }

    @Implementation
    override fun unregisterNetworkCallback(callback: ConnectivityManager.NetworkCallback) {
        asks.filter { it.callback === callback }.forEach { drop(it) }
        super.unregisterNetworkCallback(callback)
    }

    companion object {
        private val asks = ArrayList<Ask>()
        private var networks = 100

        /** Removes ask; the side linked with it loses its path. */
        private fun drop(ask: Ask) {
            asks.remove(ask)
            ask.other?.let { other -> other.other = null; other.handler.post { other.callback.onLost(other.network) } }
        }

        /** Ends the paths of a closed discovery session. */
        fun end(sessionId: Int) = asks.filter { it.spec.sessionId == sessionId }.forEach { drop(it) }

        @Resetter
        @JvmStatic
        fun clear() {
            ShadowConnectivityManager.reset()
            asks.clear()
        }
    }
}
