/*
 * Bridges CredentialManager callbacks to suspend functions: each method hands over a request,
 * suspends until the OutcomeReceiver answers, then decodes the provider's response JSON from the
 * returned Bundle into a model class.
 */
package tech.zendania.justpassme.proxy

import android.app.Activity
import android.credentials.CreateCredentialRequest
import android.credentials.CredentialManager
import android.credentials.GetCredentialRequest
import android.os.OutcomeReceiver
import kotlinx.serialization.json.Json
import tech.zendania.justpassme.model.auth.AuthenticationPublicKey
import tech.zendania.justpassme.model.register.RegistrationPublicKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Shows the platform's passkey prompt; its exception skips the rest of the flow. Answers are read
 * in the thread that delivers them: register() and auth() may block the main thread.
 */
class WebAuthnProxy(private val activity: Activity) {
    /**
     * getSystemService gives null where the service is missing, and the !! turns that into a
     * NullPointerException at construction.
     */
    private val credentialManager = activity.getSystemService(CredentialManager::class.java)!!

    // Providers add fields such as clientExtensionResults.
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * With Runnable::run, the callback runs on whichever thread the platform calls the executor
     * from. The null CancellationSignal leaves no way to cancel the prompt, and a missing response
     * key throws NullPointerException.
     */
    suspend fun registerUser(request: CreateCredentialRequest): RegistrationPublicKey = json.decodeFromString(
        suspendCoroutine { credentialManager.createCredential(activity, request, null, Runnable::run, it.receiver()) }
            .data.getString("androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON")!!
    )

    suspend fun signInUser(request: GetCredentialRequest): AuthenticationPublicKey = json.decodeFromString(
        suspendCoroutine { credentialManager.getCredential(activity, request, null, Runnable::run, it.receiver()) }
            .credential.data.getString("androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON")!!
    )

    /**
     * E is inferred from the receiver type each call site expects, and resuming the same
     * continuation twice would throw IllegalStateException.
     */
    private fun <R, E : Throwable> Continuation<R>.receiver() = object : OutcomeReceiver<R, E> {
        override fun onResult(result: R) = resume(result)
        override fun onError(error: E) = resumeWithException(error)
    }
}
