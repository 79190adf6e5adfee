// Stand-in for the sign-in service behind clientUrl and serviceUrl, per dsessionId. It checks the
// prompt's client data against a challenge that is used once, and no signature.
package stubs

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.net.InetSocketAddress
import java.util.Base64
import kotlin.random.Random

fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
fun parse(json: String) = Json.parseToJsonElement(json).jsonObject
fun JsonObject.text(vararg path: String) =
    path.fold<String, JsonElement>(this) { element, key -> element.jsonObject.getValue(key) }.jsonPrimitive.content

class StubServer : AutoCloseable {
    private class Session(val id: String, var challenge: String? = null, var passkey: String? = null, var status: String = "pending") {
        fun options(): String {
            challenge = base64Url(Random.nextBytes(32))
            val rest = passkey?.let { """"rpId":"localhost","allowCredentials":[{"type":"public-key","id":"$it"}]""" }
                ?: """"rp":{"id":"localhost"},"user":{"id":"${base64Url(id.toByteArray())}","name":"$id","displayName":"$id"},""" +
                """"pubKeyCredParams":[{"type":"public-key","alg":-7}]"""
            return """{"publicKey":{"challenge":"$challenge",$rest}}"""
        }

        fun verify(body: String, type: String): String {
            val credential = parse(body)
            val clientData = parse(Base64.getUrlDecoder().decode(credential.text("response", "clientDataJSON")).decodeToString())
            val registering = type == "webauthn.create"
            // Unlike a WebAuthn relying party, which must also match the client data's origin to
            // its own, this compares only the challenge, the type and, for a sign-in, the
            // credential id.
            val ok = challenge == clientData.text("challenge") && clientData.text("type") == type &&
                (registering || credential.text("id") == passkey)
            challenge = null
            if (ok) status = if (registering) "registered" else "authenticated"
            if (ok && registering) passkey = credential.text("id")
            return """{"status":"${if (ok) "ok" else "failed"}"}"""
        }
    }

    private val sessions = HashMap<String, Session>() // used by the server's one thread alone
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val id = exchange.requestHeaders.getFirst("dsessionId")
            val session = sessions.getOrPut(id) { Session(id) }
            val request = exchange.requestBody.readBytes().decodeToString()
            val body = when (exchange.requestURI.path) {
                "/oidc/authenticate/" -> session.options()
                "/fido2/reg_complete/" -> session.verify(request, "webauthn.create")
                "/fido2/complete_auth/" -> session.verify(request, "webauthn.get")
                else -> """{"sessionId":"$id","status":"${session.status}"}""" // /back_to_client/
            }.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}
