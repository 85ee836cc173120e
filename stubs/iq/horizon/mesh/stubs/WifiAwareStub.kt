/*
 * Stand-in for the Wi-Fi Aware hardware, a device that is not rebuilt here: Robolectric's own
 * WifiAwareManager shadow, reporting Aware as available, where each attach hands over a new
 * session whose publish and subscribe start new discovery sessions. Registered in
 * robolectric.properties.
 */
package iq.horizon.mesh.stubs

import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.WifiAwareManager
import android.os.Binder
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiAwareManager

@Implements(WifiAwareManager::class)
class WifiAwareStub : ShadowWifiAwareManager() {
    @RealObject
    private lateinit var manager: WifiAwareManager
    private var ids = 0

    init { setAvailable(true) }

    @Implementation
    override fun attach(callback: AttachCallback, handler: Handler?) {
        val client = ++ids
        setWifiAwareSession(newWifiAwareSession(manager, Binder(), client))
        setDiscoverySessionToPublish(newPublishDiscoverySession(manager, client, ++ids))
        setDiscoverySessionToSubscribe(newSubscribeDiscoverySession(manager, client, ++ids))
        super.attach(callback, handler)
    }
}
