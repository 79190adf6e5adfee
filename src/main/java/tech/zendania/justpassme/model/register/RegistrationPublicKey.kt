package tech.zendania.justpassme.model.register

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The passkey prompt's answer to a registration; response is kept whole. */
@Serializable
data class RegistrationPublicKey(val id: String, val rawId: String, val type: String, val response: JsonObject)

/** The server's verdict on a registration or a sign-in. */
@Serializable
data class RegistrationVerifyResponseApi(val status: String)
