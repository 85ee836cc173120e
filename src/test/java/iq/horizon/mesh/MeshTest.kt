package iq.horizon.mesh

import android.Manifest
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
        val service = Robolectric.buildService(MeshService::class.java, start).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification!!
        assertEquals("قطع الاتصال", notification.actions.single().title)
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
        assertTrue(call("host").has("value"))
    }

    @Test
    fun deniedPermissionRepliesWithTheError() {
        val id = send("host", org.json.JSONObject())
        val ask = shadowOf(controller.get()).lastRequestedPermission
        controller.get().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            IntArray(ask.requestedPermissions.size) { -1 })
        assertEquals("السماح بالأجهزة القريبة مطلوب للاتصال", reply(id).getString("error"))
    }
}
