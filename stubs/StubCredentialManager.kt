// Stand-in for the device's passkey provider: a Robolectric shadow of CredentialManager that keeps
// passkeys in memory and answers at once, with no key pair.
package stubs

import android.content.Context
import android.credentials.*
import android.os.*
import kotlinx.serialization.json.*
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.Executor
import kotlin.random.Random

@Implements(CredentialManager::class)
class StubCredentialManager {
    private class Passkey(val id: String, val rpId: String, val userId: String) {
        fun answer(kind: String, type: String, options: JsonObject) = Bundle().also {
            val clientData = """{"type":"$type","challenge":"${options.text("challenge")}","origin":"https://$rpId"}"""
            it.putString("androidx.credentials.BUNDLE_KEY_${kind}_RESPONSE_JSON", """{"id":"$id","rawId":"$id",""" +
                """"type":"public-key","authenticatorAttachment":"platform","response":{"clientDataJSON":""" +
                """"${base64Url(clientData.toByteArray())}","userHandle":"$userId"}}""")
        }
    }

    private val passkeys = mutableListOf<Passkey>()

    @Implementation
    protected fun createCredential(
        context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>
    ) {
        val options = options(request.credentialData)
        val passkey = Passkey(base64Url(Random.nextBytes(16)), options.text("rp", "id"), options.text("user", "id"))
        passkeys += passkey
        // Unlike the platform, which answers after its prompt, this calls the executor before
        // returning, so a direct executor gets the callback inside createCredential. The
        // CancellationSignal is ignored.
        executor.execute { callback.onResult(CreateCredentialResponse(passkey.answer("REGISTRATION", "webauthn.create", options))) }
    }

    @Implementation
    protected fun getCredential(
        context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
        executor: Executor, callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        // Only the first credential option is read, whereas the platform considers all of them.
        val options = options(request.credentialOptions[0].credentialRetrievalData)
        val allowed = options["allowCredentials"]?.jsonArray.orEmpty().map { it.jsonObject.text("id") }
        val passkey = passkeys.find { it.rpId == options["rpId"]?.jsonPrimitive?.content && it.id in allowed }
        val data = passkey?.answer("AUTHENTICATION", "webauthn.get", options)
        executor.execute {
            if (data == null) callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No passkey"))
            else callback.onResult(GetCredentialResponse(Credential("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", data)))
        }
    }

    private fun options(data: Bundle) = parse(data.getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON")!!)
}
