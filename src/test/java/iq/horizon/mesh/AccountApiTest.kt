/*
 * Runs the page's account calls against AccountServerStub. Each test starts the stub, points the
 * endpoint and Google web-client settings at it, and stops it afterwards. Replies come through
 * Started.call, so each assertion sees the JSON that the app hands back to the page.
 */
package iq.horizon.mesh

import android.util.Base64
import iq.horizon.mesh.stubs.AccountServerStub
import iq.horizon.mesh.stubs.BuildSettings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class AccountApiTest : Started() {
    private lateinit var server: AccountServerStub

    @Before
    fun settings() {
        server = AccountServerStub.start()
        // Given with a trailing slash, and every path below must still reach the stub.
        BuildSettings.set(R.string.endpoint, server.endpoint + "/")
        BuildSettings.set(R.string.google_web_id, "web-client.apps")
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun googleSignInRepliesWithTheTokenForTheNonce() {
        assertTrue(JSONObject(port.config()).getBoolean("google"))
        val token = call("google", JSONObject().put("nonce", "n-42")).getJSONObject("value").getString("token")
        val claims = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE)))
        assertEquals("web-client.apps", claims.getString("aud"))
        assertEquals("n-42", claims.getString("nonce"))
        // A second call with empty data, so with no nonce, must reply with the sign-in error text
        // instead of a token.
        assertEquals("لم يكتمل تسجيل الدخول عبر Google", call("google").getString("error"))
    }

    @Test
    fun apiPostsEachPathAndRepliesWithTheServersJson() {
        assertTrue(JSONObject(port.config()).getBoolean("endpoint"))
        for (path in listOf("create", "google", "challenge", "link", "recover", "salt")) {
            val value = call("api", JSONObject().put("path", path).put("args", JSONObject().put("u", "sara")))
                .getJSONObject("value")
            // The reply's value is the stub's JSON: the path echoed back and a 64-character
            // digest.
            assertEquals(path, value.getString("path"))
            assertEquals(64, value.getString("digest").length)
        }
    }

    @Test
    fun apiErrorsArriveAsErrors() {
        assertEquals("u is required", call("api", JSONObject().put("path", "salt").put("args", JSONObject()))
            .getString("error"))
        val apiError = "تعذّر الاتصال بخدمة الحسابات. تأكدي من الإنترنت وإعدادات الخادم"
        // A path outside the six above gets the app's generic account-service error, not the
        // server's own text as "u is required" did.
        assertEquals(apiError, call("api", JSONObject().put("path", "delete").put("args", JSONObject().put("u", "sara")))
            .getString("error"))
        BuildSettings.set(R.string.endpoint, server.endpoint.replace("https", "http"))
        // Recreated so the activity reads the new plain-http endpoint, which must then fail with
        // the same error.
        controller.recreate()
        assertEquals(apiError, call("api", JSONObject().put("path", "salt").put("args", JSONObject().put("u", "sara")))
            .getString("error"))
    }
}
