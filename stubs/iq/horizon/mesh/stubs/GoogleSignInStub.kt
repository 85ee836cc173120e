/*
 * Stand-in for Google sign-in, a service that is not rebuilt here: a shadow of the device's
 * credential service (android.credentials.CredentialManager), which androidx Credential Manager
 * calls on Android 14 and later. It answers a request holding a Sign in with Google option with a
 * Google ID token credential made from that option's client id and nonce; the token is an
 * unsigned JWT-shaped string that no real server would accept. Registered in
 * robolectric.properties.
 */
package iq.horizon.mesh.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class GoogleSignInStub {
    @Implementation
    fun getCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
            executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>) {
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
            ?.let { GetSignInWithGoogleOption.createFrom(it.credentialRetrievalData) }
        executor.execute {
            if (option == null || option.serverClientId.isBlank())
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account"))
            else callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                GoogleIdTokenCredential.Builder().setId("user@example.com")
                    .setIdToken(token(option.serverClientId, option.nonce)).build().data)))
        }
    }

    private fun part(json: JSONObject) =
        Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /** header.payload.(empty signature), the payload carrying the audience and the nonce. */
    private fun token(clientId: String, nonce: String?) = part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." +
        part(JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
            .put("sub", "user@example.com").put("nonce", nonce ?: JSONObject.NULL)) + "."
}
