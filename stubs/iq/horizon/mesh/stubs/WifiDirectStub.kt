/*
 * Stand-in for the Wi-Fi Direct hardware, a device that is not rebuilt here: Robolectric's own
 * WifiP2pManager shadow, plus the calls it does not carry (discoverPeers, requestPeers,
 * stopPeerDiscovery, cancelConnect). Each context that starts Wi-Fi Direct is one device. A created group is reported on
 * the interface named by the system property wifiDirect.owner, owned at that interface's first
 * IPv4 address; requestPeers lists the devices that created a group in this run; connect to such
 * a device joins its group as a client on the interface named by wifiDirect.client; removeGroup
 * ends the group, or leaves it. Without the settings a group is owned on loopback and has no
 * interface, so nothing links. Registered in robolectric.properties.
 */
package iq.horizon.mesh.stubs

import android.content.Context
import android.content.Intent
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pDeviceList
import android.net.wifi.p2p.WifiP2pGroup
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowWifiP2pManager

@Implements(WifiP2pManager::class)
class WifiDirectStub : ShadowWifiP2pManager() {
    private val main = Handler(Looper.getMainLooper())

    @Implementation
    override fun initialize(context: Context, looper: Looper, listener: WifiP2pManager.ChannelListener?): WifiP2pManager.Channel =
        super.initialize(context, looper, listener).also { channel ->
            channels[channel] = devices.getOrPut(context) {
                WifiP2pDevice().apply { deviceAddress = "02:00:00:00:00:%02x".format(devices.size + 1); deviceName = "Horizon ${devices.size + 1}" }
            }
        }

    /** Reports channel's group: formed, with that owner address, on iface (none without its setting). */
    private fun form(channel: WifiP2pManager.Channel, owner: InetAddress, isOwner: Boolean, iface: String?) {
        setConnectionInfo(channel, WifiP2pInfo().apply { groupFormed = true; isGroupOwner = isOwner; groupOwnerAddress = owner })
        setGroupInfo(channel, WifiP2pGroup().apply { setIsGroupOwner(isOwner); iface?.let { setInterface(it) } })
    }

    private fun end(channel: WifiP2pManager.Channel) {
        setConnectionInfo(channel, WifiP2pInfo())
        setGroupInfo(channel, null)
        members.remove(channel)
    }

    @Implementation
    override fun createGroup(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        val iface = System.getProperty("wifiDirect.owner")
        val address = iface?.let { name -> NetworkInterface.getByName(name)?.inetAddresses?.toList()?.firstOrNull { it is Inet4Address } }
        form(channel, address ?: InetAddress.getLoopbackAddress(), true, iface)
        owners[channel] = address ?: InetAddress.getLoopbackAddress()
        main.post { listener?.onSuccess() }
    }

    @Implementation
    override fun connect(channel: WifiP2pManager.Channel, config: WifiP2pConfig, listener: WifiP2pManager.ActionListener?) {
        val owner = owners.keys.firstOrNull { channels[it]?.deviceAddress == config.deviceAddress }
        if (owner == null) { main.post { listener?.onFailure(WifiP2pManager.ERROR) }; return }
        form(channel, owners.getValue(owner), false, System.getProperty("wifiDirect.client"))
        members[channel] = owner
        main.post { listener?.onSuccess() }
    }

    @Implementation
    override fun removeGroup(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) {
        if (owners.remove(channel) != null) members.filterValues { it == channel }.keys.forEach { end(it) }
        end(channel)
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).setPackage(app.packageName))
        main.post { listener?.onSuccess() }
    }

    @Implementation
    fun discoverPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) { listener?.onSuccess() }

    @Implementation
    fun requestPeers(channel: WifiP2pManager.Channel, listener: WifiP2pManager.PeerListListener) =
        listener.onPeersAvailable(WifiP2pDeviceList(ArrayList(owners.keys.mapNotNull { channels[it] }.filter { it != channels[channel] })))

    @Implementation
    fun stopPeerDiscovery(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) { listener?.onSuccess() }

    @Implementation
    fun cancelConnect(channel: WifiP2pManager.Channel, listener: WifiP2pManager.ActionListener?) { listener?.onSuccess() }

    companion object {
        /** A device for each context that starts Wi-Fi Direct, numbered in that order, and each channel's device. */
        private val devices = LinkedHashMap<Context, WifiP2pDevice>()
        private val channels = HashMap<WifiP2pManager.Channel, WifiP2pDevice>()
        /** The channels that own a group, with the owner address. */
        private val owners = LinkedHashMap<WifiP2pManager.Channel, InetAddress>()
        /** Client channel to the owner channel of the group it joined. */
        private val members = HashMap<WifiP2pManager.Channel, WifiP2pManager.Channel>()

        @Resetter
        @JvmStatic
        fun clear() {
            ShadowWifiP2pManager.reset()
            devices.clear(); channels.clear(); owners.clear(); members.clear()
        }
    }
}

/** The Wi-Fi Direct channel, which here holds no connection to a framework service, so close has nothing to end. */
@Implements(WifiP2pManager.Channel::class)
class WifiP2pChannelStub {
    @Implementation
    fun close() {}
}
