/*
 * Declares the Retrofit endpoints for users, OAuth tokens, labels and status, and builds their
 * client. With authorized, create() wires an OkHttp client that adds the stored access token as a
 * Bearer header and hands 401 replies to UnathorizedAuthenticator, which gets new tokens and
 * retries. Single results go through the RxJava2 adapter and bodies through Gson, while
 * generateTokensSync returns a plain Call so it can block inside the authenticator.
 */
package com.ralridex.yankeecandle.service

import android.content.Context
import android.util.Base64

import com.ralridex.yankeecandle.helpers.Session
import com.ralridex.yankeecandle.model.Label
import com.ralridex.yankeecandle.model.Token
import com.ralridex.yankeecandle.model.TokenRequest
import com.ralridex.yankeecandle.model.User
import com.ralridex.yankeecandle.model.UserRequest
import com.ralridex.yankeecandle.model.XOStatusResponse

import io.reactivex.Single
import io.reactivex.disposables.Disposable

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

var disposable: Disposable? = null

interface APIService {

    @POST("users")
    fun createUser(@Header("Authorization") authorization: String, @Body request: UserRequest): Single<User>

    @POST("oauth/token")
    fun generateTokens(@Header("Authorization") authorization: String, @Body request: TokenRequest): Single<Token>

    /**
     * Run with execute() on the calling thread, because an OkHttp authenticator must return its
     * retry request synchronously.
     */
    @POST("oauth/token")
    fun generateTokensSync(@Header("Authorization") authorization: String, @Body request: TokenRequest): Call<Token>

    @GET("labels/{id}")
    fun getLabel(@Path("id") id: String): Single<Label>

    @GET("status")
    fun getStatus(@Header("Authorization") authorization: String): Single<XOStatusResponse>

    companion object {

        // The addresses and client credentials are settings: system properties, by default the
        // backend on this machine.
        val API_BASE_URL: String = System.getProperty("api.base.url", "http://127.0.0.1:8765/")
        val API_STATUS_BASE_URL: String = System.getProperty("api.status.base.url", "http://127.0.0.1:8765/")
        // The header value is built once, when the companion first loads, from a "client:secret"
        // pair read at that moment.
        val API_BASIC_AUTHORIZATION_VALUE = basic(System.getProperty("api.client", "video-labels-app:local-secret"))
        val API_STATUS_BASIC_AUTHORIZATION_VALUE = basic(System.getProperty("api.status.client", "status-reader:local-secret"))

        // NO_WRAP keeps the text on one line, since Android's default Base64 output ends with a
        // newline, which a header value cannot hold; for example "user:pass" becomes "Basic
        // dXNlcjpwYXNz".
        private fun basic(credentials: String) = "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)

        /**
         * With authorized, requests without an Authorization of their own carry the stored access
         * token, and a 401 goes through UnathorizedAuthenticator.
         */
        fun create(context: Context, baseUrl: String = API_BASE_URL, authorized: Boolean = true): APIService {
            val client = OkHttpClient.Builder()
            if (authorized) {
                client.addInterceptor { chain ->
                    val request = chain.request()
                    val token = Session.getAccessToken(context)
                    // A header set by the endpoint wins, so createUser and the token calls keep
                    // their Basic credentials while getLabel gets "Bearer <token>"; with no stored
                    // token the request goes out unchanged.
                    chain.proceed(
                        if (token == null || request.header("Authorization") != null) request
                        else request.newBuilder().header("Authorization", "Bearer $token").build()
                    )
                }
                client.authenticator(UnathorizedAuthenticator(context))
            }
            return Retrofit.Builder().baseUrl(baseUrl)
                .client(client.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(APIService::class.java)
        }
    }
}
