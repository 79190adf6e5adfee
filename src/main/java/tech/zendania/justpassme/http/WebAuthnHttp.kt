/*
 * Runs the HTTP side of a WebAuthn flow over OkHttp. It fetches credential options from the client
 * host, posts the authenticator's result to the service host, and asks the service for a string
 * map. Each method sends one request with the session id in the dsessionId header and awaits it
 * with executeAsync. It then reads and decodes the JSON body on the IO dispatcher inside use, so
 * the response is closed even when decoding throws.
 */
package tech.zendania.justpassme.http

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.executeAsync
import tech.zendania.justpassme.model.PublicKeyWrapper
import tech.zendania.justpassme.model.auth.AuthenticationPublicKey
import tech.zendania.justpassme.model.auth.PublicKeyAssertionWrapper
import tech.zendania.justpassme.model.register.RegistrationPublicKey
import tech.zendania.justpassme.model.register.RegistrationVerifyResponseApi

/**
 * Paths are appended to the base URLs as plain text, so a base ending in a slash yields a double
 * slash, and a result that is not a valid http or https URL makes toHttpUrl throw.
 */
class WebAuthnHttp(
    val client: OkHttpClient,
    private val clientUrl: String,
    private val serviceUrl: String,
) {
    companion object {
        /**
         * getPublicKey and getPublicKeyAuth both fetch this path and differ only in the type they
         * decode the body into.
         */
        const val PUBLIC_KEY_PATH = "/oidc/authenticate/"
        const val VERIFY_REGISTRATION_PATH = "/fido2/reg_complete/"
        const val VERIFY_AUTH_PATH = "/fido2/complete_auth/"
        const val BACK_TO_CLIENT_PATH = "/back_to_client/"
    }

    /**
     * Shared by both POST bodies so they are sent as UTF-8 JSON.
     */
    private val jsonContent = "application/json; charset=utf-8".toMediaType()

    internal suspend fun getPublicKey(sessionId: String): PublicKeyWrapper {
        val request = Request.Builder()
            .url("$clientUrl$PUBLIC_KEY_PATH".toHttpUrl())
            .addHeader("ZENDANIA-PLATFORM", "app")
            .addHeader("dsessionId", sessionId)
            .get()
            .build()

        return client.newCall(request).executeAsync().use { response ->
            withContext(Dispatchers.IO) {
                // string() reads the whole body into memory with a blocking read, hence the IO
                // dispatcher; the default Json instance throws on keys the model does not declare.
                Json.decodeFromString<PublicKeyWrapper>(response.body.string())
            }
        }
    }

    internal suspend fun getPublicKeyAuth(sessionId: String): PublicKeyAssertionWrapper {
        val request = Request.Builder()
            .url("$clientUrl$PUBLIC_KEY_PATH".toHttpUrl())
            .addHeader("ZENDANIA-PLATFORM", "app")
            .addHeader("dsessionId", sessionId)
            .get()
            .build()

        return client.newCall(request).executeAsync().use { response ->
            withContext(Dispatchers.IO) {
                Json.decodeFromString<PublicKeyAssertionWrapper>(response.body.string())
            }
        }
    }

    internal suspend fun verifyRegistration(
        registrationPublicKey: RegistrationPublicKey,
        sessionId: String
    ): RegistrationVerifyResponseApi {
        // Serialized with the default Json configuration, so the body holds exactly the fields the
        // model declares.
        val body = Json.encodeToString(registrationPublicKey)
        val request = Request.Builder()
            .url("$serviceUrl$VERIFY_REGISTRATION_PATH".toHttpUrl())
            .addHeader("dsessionId", sessionId)
            .post(body.toRequestBody(jsonContent))
            .build()

        return client.newCall(request).executeAsync().use { response ->
            withContext(Dispatchers.IO) {
                Json.decodeFromString<RegistrationVerifyResponseApi>(response.body.string())
            }
        }
    }

    internal suspend fun auth(
        authenticationPublicKey: AuthenticationPublicKey,
        sessionId: String
    ): RegistrationVerifyResponseApi {
        // The assertion result reuses the registration response model as its decoded type.
        val body = Json.encodeToString(authenticationPublicKey)
        val request = Request.Builder()
            .url("$serviceUrl$VERIFY_AUTH_PATH".toHttpUrl())
            .addHeader("dsessionId", sessionId)
            .post(body.toRequestBody(jsonContent))
            .build()

        return client.newCall(request).executeAsync().use { response ->
            withContext(Dispatchers.IO) {
                Json.decodeFromString<RegistrationVerifyResponseApi>(response.body.string())
            }
        }
    }

    internal suspend fun backToClient(sessionId: String): Map<String, String> {
        val request = Request.Builder()
            .url("$serviceUrl$BACK_TO_CLIENT_PATH".toHttpUrl())
            .get()
            .addHeader("dsessionId", sessionId)
            .build()

        return client.newCall(request).executeAsync().use { response ->
            withContext(Dispatchers.IO) {
                // The body must be a flat JSON object whose values are all strings; nested objects
                // or numbers make decoding fail.
                Json.decodeFromString<Map<String, String>>(response.body.string())
            }
        }
    }

    private fun Map<String, *>.asHttpHeaders() = Headers.Builder().apply {
        forEach {
            // Each value goes through a string template, so a null value is sent as the text
            // "null"; add throws on header names or values it rejects.
            add(it.key, "${it.value}")
        }
    }.build()
}
