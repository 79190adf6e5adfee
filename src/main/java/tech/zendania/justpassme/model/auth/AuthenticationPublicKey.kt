package tech.zendania.justpassme.model.auth

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The passkey prompt's answer to a sign-in; response is kept whole. */
@Serializable
data class AuthenticationPublicKey(val id: String, val rawId: String, val type: String, val response: JsonObject)

/** The options endpoint's reply for a sign-in: the WebAuthn options whole. */
@Serializable
data class PublicKeyAssertionWrapper(val publicKey: JsonObject)
