/*
 * Recovers from a 401 by getting new OAuth tokens and returning the failed request with a fresh
 * Bearer header, which OkHttp then sends; returning null makes OkHttp hand the 401 back to the
 * caller. It first tries the stored refresh token and, if the token endpoint itself answers 401,
 * falls back to the stored username and password. Either way, the new tokens are saved in Session
 * before the retry.
 */
package com.ralridex.yankeecandle.service

import android.content.Context

import com.ralridex.yankeecandle.helpers.Session
import com.ralridex.yankeecandle.model.GrantType
import com.ralridex.yankeecandle.model.TokenRequest

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

class UnathorizedAuthenticator(val context: Context) : Authenticator {

    override fun authenticate(route: Route?, response: Response?): Request? {
        Timber.i("401, need to authenticate again")
        val token = Session.getRefreshToken(context)
        if (token != null) {
            Timber.i("Got refresh token, request new accessToken")
            // A separate client with no interceptor or authenticator, so a 401 from the token
            // endpoint comes back here as a response instead of re-entering authenticate(); no
            // call adapter is needed because only Call is used.
            val service = Retrofit.Builder().baseUrl(APIService.API_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(APIService::class.java)
            val request = TokenRequest(GrantType.refresh_token.name, refreshToken = token)
            val tokenResponse = service.generateTokensSync(APIService.API_BASIC_AUTHORIZATION_VALUE, request).execute()
            if (tokenResponse.isSuccessful) {
                val tokenResponseBody = tokenResponse.body()
                if (tokenResponseBody != null) {
                    Session.saveTokens(context, tokenResponseBody.accessToken, tokenResponseBody.refreshToken)
                    if (tokenResponseBody.accessToken != null) {
                        Timber.i("Got new accessToken from refreshToken, retrying initial request with it")
                        return response?.request()?.newBuilder()?.header("Authorization", "Bearer ${tokenResponseBody.accessToken}")?.build()
                    } else {
                        return null
                    }
                } else {
                    return null
                }
            } else if (tokenResponse.code() == 401) {
                Timber.i("Unauthorized, refresh token expired, authenticating with user/pass")
                val requestUserPass = TokenRequest(GrantType.password.name, username = Session.getUsername(context),password = Session.getPassword(context))
                // body() is null for any non-2xx reply, so a rejected username or password also
                // ends in null.
                val tokenResponseNewAccessToken = service.generateTokensSync(APIService.API_BASIC_AUTHORIZATION_VALUE, requestUserPass).execute().body()
                if (tokenResponseNewAccessToken != null) {
                    Session.saveTokens(context, tokenResponseNewAccessToken.accessToken, tokenResponseNewAccessToken.refreshToken)
                    if (tokenResponseNewAccessToken.accessToken != null) {
                        Timber.i("Got new accessToken from user/pass, retrying initial request with it")
                        return response?.request()?.newBuilder()?.header("Authorization", "Bearer ${tokenResponseNewAccessToken.accessToken}")?.build()
                    } else {
                        return null
                    }
                } else {
                    return null
                }
            } else return null
        } else {
            return null
        }
    }
}
