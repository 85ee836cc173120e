/*
 * Drives the page's aware and endAware calls on a device with permissions granted, using a
 * 32-character uppercase hex key. Checks the slot, key and group-count rules, and that a joining
 * AwareGroup reaches the host only with the host's key. Every refusal arrives as the same
 * unavailable text.
 */
package iq.horizon.mesh

import android.Manifest
import android.content.ContextWrapper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class AwareTest : Started() {
    private val key = "0123456789ABCDEF0123456789ABCDEF"
    private val unavailable = "Wi-Fi Aware غير متاح حالياً. شغّلي الواي فاي والموقع أو استخدمي Wi-Fi Direct"

    private fun aware(slot: String, code: String = key) =
        call("aware", JSONObject().put("slot", slot).put("key", code).put("host", true))

    @Before
    fun grant() {
        // Granted up front so the calls go straight on without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun awareHostsAGroupAndEndAwareStopsMeshService() {
        assertTrue(aware("00112233445566778899AABB").has("value"))
        assertEquals(MeshService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(call("endAware", JSONObject().put("slot", "00112233445566778899AABB")).has("value"))
        assertEquals(MeshService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun slotKeyAndGroupCountRules() {
        // Refused: a lowercase slot, a 22-character slot and a lowercase key. Then six distinct
        // 24-character slots are hosted and the seventh is refused.
        assertEquals(unavailable, aware("00112233445566778899aabb").getString("error"))
        assertEquals(unavailable, aware("00112233445566778899AA").getString("error"))
        assertEquals(unavailable, aware("00112233445566778899AABB", key.lowercase()).getString("error"))
        for (n in 1..6) assertTrue(aware("00112233445566778899AA0$n").has("value"))
        assertEquals(unavailable, aware("00112233445566778899AA07").getString("error"))
    }

    @Test
    fun aJoinerReachesTheHostsPathOnlyWithTheSameKey() {
        assertTrue(aware("00112233445566778899AABB").has("value"))
        val statuses = ArrayList<String>()
        fun join(code: String) = AwareGroup(ContextWrapper(app), "00112233445566778899AABB", code, false) { _, value ->
            statuses.add((value as JSONObject).get("value").toString())
        }.also { it.start(); ShadowLooper.idleMainLooper() }
        val stranger = join(key.reversed())
        // A joiner with the reversed key must never report the path-building status, while one
        // with the same key must.
        assertFalse(statuses.contains("جاري إنشاء مسار Aware…"))
        val member = join(key)
        assertTrue(statuses.contains("جاري إنشاء مسار Aware…"))
        stranger.close(); member.close()
    }
}
