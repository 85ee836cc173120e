/*
 * Stand-in for the Wi-Fi Direct hardware, a device that is not rebuilt here: Robolectric's own
 * WifiP2pManager shadow, plus the calls it does not carry (discoverPeers, requestPeers,
 * stopPeerDiscovery, cancelConnect), which succeed with no peers. A created group reports itself
 * formed with this device as owner on this machine's loopback address. Registered in
 * robolectric.properties.
 */
package iq.horizon.mesh.stubs

import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class WifiDirectStub : ShadowWifiP2pManager() {
    @Implementation
    override fun createGroup(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        setConnectionInfo(channel, WifiP2pInfo().apply {
            groupFormed = true; isGroupOwner = true; groupOwnerAddress = InetAddress.getLoopbackAddress()
        })
        super.createGroup(channel, listener)
    }

    @Implementation
    fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) { listener?.onSuccess() }

    @Implementation
    fun requestPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener) =
        listener.onPeersAvailable(WifiP2pDeviceList())

    @Implementation
    fun stopPeerDiscovery(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) { listener?.onSuccess() }

    @Implementation
    fun cancelConnect(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) { listener?.onSuccess() }
}
