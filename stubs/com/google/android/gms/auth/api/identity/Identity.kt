// A plain stand-in for Google's sign-in service (play-services-auth's Identity API), with only
// the members that MainActivity calls. The real AuthorizationClient talks to Google Play services
// on a device, which no machine here has. This one grants exactly the scopes asked for, with an
// access token that it makes, and needs no consent screen. Task and Scope are the real ones.
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object Identity {
    /**
     * The activity argument is ignored, and every call makes a new client; the real
     * Identity.getAuthorizationClient ties the client to the given activity.
     */
    @JvmStatic
    fun getAuthorizationClient(activity: Activity): AuthorizationClient = AuthorizationClient()
}

class AuthorizationClient {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> =
        Tasks.forResult(
            AuthorizationResult(
                accessToken = "standin-" + UUID.randomUUID(),
                grantedScopes = request.requestedScopes.map { it.scopeUri },
                pendingIntent = null
            )
        )

    // No consent screen is ever shown, so there is no answer in any intent to read.
    @Throws(ApiException::class)
    fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult =
        throw ApiException(Status(CommonStatusCodes.INTERNAL_ERROR, "no authorization result"))
}

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>) {
    class Builder {
        private var scopes: List<Scope> = emptyList()

        fun setRequestedScopes(requestedScopes: List<Scope>): Builder = apply { scopes = requestedScopes }

        fun build(): AuthorizationRequest = AuthorizationRequest(scopes)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class AuthorizationResult(
    val accessToken: String?,
    val grantedScopes: List<String>,
    val pendingIntent: PendingIntent?
) {
    fun hasResolution(): Boolean = pendingIntent != null
}
