/*
 * Turns the options endpoint's WebAuthn JSON into platform credential requests by putting its text
 * under the request-JSON key of a Bundle, which serves as both the credential data and the
 * candidate-query data.
 */
package tech.zendania.justpassme.model

import android.credentials.CreateCredentialRequest
import android.credentials.CredentialOption
import android.credentials.GetCredentialRequest
import android.os.Bundle
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The options endpoint's reply, with the WebAuthn options whole. */
@Serializable
data class PublicKeyWrapper(val publicKey: JsonObject)

// What passkey providers read. also, not apply, where toString() would be the Bundle's.
private const val TYPE = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL"
/**
 * Each call returns a new Bundle, so the two Bundle arguments below are separate objects holding
 * the same text.
 */
private fun JsonObject.toBundle() = Bundle().also { it.putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", toString()) }

fun JsonObject.toPublicKeyCredentialCreation() = CreateCredentialRequest.Builder(TYPE, toBundle(), toBundle()).build()

fun JsonObject.toPublicKeyCredentialRequest(): GetCredentialRequest = GetCredentialRequest.Builder(Bundle())
    .addCredentialOption(CredentialOption.Builder(TYPE, toBundle(), toBundle()).build()).build()
