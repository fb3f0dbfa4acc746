package com.jalnevia.strata.ui

import com.jalnevia.strata.data.LoginRequest
import com.jalnevia.strata.data.StrataApiException
import java.io.IOException

/**
 * Performs one sign-in attempt: POST the credentials, then finish via
 * [StrataViewModel.completeSignIn]. On failure re-derives the screen to
 * signed-out with the error; [StrataApiException.mfaRequired] is passed on
 * so the screen knows whether MFA is required. [username] is trimmed for the
 * request and shown as given on failure.
 * Blank `mfaCode` / `backupCode` become `null` on the wire.
 */
internal suspend fun StrataViewModel.signInAttempt(
    username: String,
    password: String,
    mfaCode: String?,
    backupCode: String?,
    baseUrl: String,
) {
    // completeSignIn sits inside the try, so a failure it throws while finishing sign-in also ends
    // in the signed-out state below.
    try {
        val loginRequest = LoginRequest(
            username = username.trim(),
            password = password,
            clientName = "native",
            mfaCode = mfaCode?.trim()?.takeIf { it.isNotBlank() },
            backupCode = backupCode?.trim()?.takeIf { it.isNotBlank() },
        )
        val bundle = repository.login(baseUrl, loginRequest)
        completeSignIn(bundle)
    } catch (e: StrataApiException) {
        // The untrimmed username is kept, so the field is refilled exactly as typed.
        _auth.value = AuthState.SignedOut(
            username = username,
            errorMessage = e.message ?: "Sign-in failed",
            requireMfa = e.mfaRequired,
        )
    } catch (e: IOException) {
        // With no exception message this reads "Could not reach the server: network problem".
        // requireMfa is not passed here and keeps its default.
        _auth.value = AuthState.SignedOut(
            username = username,
            errorMessage = "Could not reach the server: ${e.message ?: "network problem"}",
        )
    } catch (e: IllegalArgumentException) {
        // A malformed server address; surface it instead of crashing the coroutine.
        _auth.value = AuthState.SignedOut(
            username = username,
            errorMessage = e.message ?: "Invalid server address",
        )
    }
}
