/*
 * Tests the Wi-Fi Direct side: hosting starts MeshService, and either its notification action or a
 * leave call stops it. A denied prompt must reply with the error text, and Radio's framing is
 * checked over a loopback socket. The service is built by hand from the started intent, since
 * Started plays no system part for services.
 */
package iq.horizon.mesh

import android.Manifest
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MeshTest : Started() {
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES,
        Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun hostStartsMeshServiceWhoseDisconnectStopsIt() {
        grant()
        assertTrue(call("host").has("value"))
        assertTrue(iq.horizon.mesh.stubs.PageWebView.scripts.toList().any { it.startsWith("window.hzEvent && window.hzEvent(\"status\"") })
        val start = shadowOf(app).nextStartedService
        assertEquals(MeshService::class.java.name, start.component!!.className)
        // Created and started with start id 1, as the system would do.
        val service = Robolectric.buildService(MeshService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification!!
        assertEquals("قطع الاتصال", notification.actions.single().title)
        // Feeding the action's saved intent back as start id 2 must tell the page to stop, make
        // the service stop itself and record the stop.
        service.onStartCommand(shadowOf(notification.actions.single().actionIntent).savedIntent, 0, 2)
        assertTrue(iq.horizon.mesh.stubs.PageWebView.scripts.toList().contains("window.hzStop && window.hzStop()"))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(MeshService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun leaveStopsTheLinkAndTheService() {
        grant()
        call("host")
        assertTrue(call("leave").has("value"))
        assertEquals(MeshService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Hosting again after leave must succeed.
        assertTrue(call("host").has("value"))
    }

    @Test
    fun deniedPermissionRepliesWithTheError() {
        val id = send("host", org.json.JSONObject())
        val ask = shadowOf(controller.get()).lastRequestedPermission
        // Every requested permission is answered -1, as a denial.
        controller.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            IntArray(ask.requestedPermissions.size) { -1 })
        assertEquals("السماح بالأجهزة القريبة مطلوب للاتصال", reply(id).getString("error"))
    }

    @Test
    fun extraRefusesAnAddressThatIsNotDottedIPv4() {
        grant()
        call("host")
        // 999 is outside the 0–255 range of a dotted IPv4 part, so the address is refused.
        assertEquals("افتحي التطبيق وتحققي من الاتصال",
            call("extra", JSONObject().put("ip", "10.47.0.999")).getString("error"))
    }

    @Test
    fun framesCrossALinkAndAFrameOutsideTheSizeRuleEndsIt() {
        val events = LinkedBlockingQueue<Pair<String, Any?>>()
        val radio = Radio(app) { name, value -> events.add(name to value) }
        fun next(name: String): Any? {
            // Events of other names are dropped; waiting 5 seconds with no event throws on the !!.
            while (true) events.poll(5, TimeUnit.SECONDS)!!.let { if (it.first == name) return it.second }
        }
        ServerSocket(0, 2, InetAddress.getLoopbackAddress()).use { server ->
            fun link(): Triple<String, DataInputStream, DataOutputStream> {
                val remote = Socket(server.inetAddress, server.localPort)
                radio.acceptAware(server.accept())
                return Triple(next("up") as String, DataInputStream(remote.getInputStream()), DataOutputStream(remote.getOutputStream()))
            }
            val (id, input, output) = link()
            radio.transmit(id, "ضوء")
            // A frame is a 4-byte big-endian length followed by that many bytes, as
            // DataInputStream reads it.
            assertEquals("ضوء", String(ByteArray(input.readInt()).also { input.readFully(it) }))
            output.writeInt(5); output.write("hello".toByteArray()); output.flush()
            assertEquals(JSONObject().put("id", id).put("raw", "hello").toString(), next("frame").toString())
            // A declared length of 32,769 ends the link with a down event before any body is sent.
            output.writeInt(32_769); output.flush()
            assertEquals(id, next("down"))
            val second = link().first
            // 16,385 copies of a two-byte UTF-8 character make 32,770 bytes, so the outgoing frame
            // breaks the rule too and the link goes down.
            radio.transmit(second, "ض".repeat(16_385))
            assertEquals(second, next("down"))
        }
        radio.close()
    }
}
