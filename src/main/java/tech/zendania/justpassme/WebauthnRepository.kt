/*
 * Runs the WebAuthn ceremonies in a fixed order, with each step needing the previous step's
 * output. It fetches server options for the session, converts them to platform options, and hands
 * them to the on-device proxy. It then posts the proxy's response back to the server and finally
 * requests the map returned to the client. Every request carries the same session id.
 */
package tech.zendania.justpassme

import tech.zendania.justpassme.http.WebAuthnHttp
import tech.zendania.justpassme.model.toPublicKeyCredentialCreation
import tech.zendania.justpassme.model.toPublicKeyCredentialRequest
import tech.zendania.justpassme.proxy.WebAuthnProxy

internal class WebauthnRepository(
    private val webAuthnProxy: WebAuthnProxy,
    private val webAuthnHttp: WebAuthnHttp,
    private val sessionId: String
) {

    /**
     * Registration turns the fetched options into creation options, so backToClient is reached
     * only after verifyRegistration has been sent.
     */
    internal suspend fun register(): Map<String, Any?> {
        val publicKeyWrapper =
            webAuthnHttp.getPublicKey(sessionId)

        val publicKey = publicKeyWrapper.publicKey.toPublicKeyCredentialCreation()
        val registrationResponse = webAuthnProxy.registerUser(publicKey)

        webAuthnHttp.verifyRegistration(registrationResponse, sessionId)
        return webAuthnHttp.backToClient(sessionId)
    }

    /**
     * Sign-in follows the same order as registration, but it converts the options into request
     * options and sends the response to the auth endpoint.
     */
    internal suspend fun auth(): Map<String, Any?> {
        val publicKeyWrapper =
            webAuthnHttp.getPublicKeyAuth(sessionId)
        val publicKey = publicKeyWrapper.publicKey.toPublicKeyCredentialRequest()
        val signInResponse = webAuthnProxy.signInUser(publicKey)

        webAuthnHttp.auth(signInResponse, sessionId)
        return webAuthnHttp.backToClient(sessionId)
    }
}
