/*
 * Builds the WebAuthn stack for one session and exposes its two flows, registration and sign-in. A
 * logging HTTP client and the given URLs feed a WebAuthnHttp, and the activity feeds a
 * WebAuthnProxy. Both go into one repository that holds the session id. Callers pick blocking or
 * suspending entry points to run the same repository calls.
 */
package tech.zendania.justpassme

import android.app.Activity
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import tech.zendania.justpassme.http.WebAuthnHttp
import tech.zendania.justpassme.proxy.WebAuthnProxy

class AndroidAuth(
    activity: Activity, clientUrl: String,
    serviceUrl: String,
    sessionId: String
) {

    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor().apply {
            // BASIC level keeps the session id and the credentials out of the log.
            level = HttpLoggingInterceptor.Level.BASIC
        })
        .build()
    private val repository: WebauthnRepository = WebauthnRepository(
        webAuthnProxy = WebAuthnProxy(activity),
        webAuthnHttp = WebAuthnHttp(
            client = httpClient,
            clientUrl = clientUrl,
            serviceUrl = serviceUrl
        ),
        sessionId = sessionId
    )

    /**
     * runBlocking holds the calling thread until the whole server and authenticator exchange ends,
     * then returns the map from the final back-to-client request.
     */
    fun register(): Map<String, *> = runBlocking {
        repository.register()
    }

    fun auth(): Map<String, *> = runBlocking {
        repository.auth()
    }

    /**
     * These run the same flows inside the caller's coroutine instead of blocking a thread.
     */
    suspend fun suspendRegister() = repository.register()
    suspend fun suspendAuth() = repository.auth()

}
