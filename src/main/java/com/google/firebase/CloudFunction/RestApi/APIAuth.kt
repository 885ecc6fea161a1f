package com.google.firebase.CloudFunction.RestApi

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The token is fixed at construction; a new token needs a new APIAuth.
 */
class APIAuth(authToken: String) {
    val retrofit: Retrofit
    init {
        val httpClient = OkHttpClient.Builder()

        // Attach the bearer token to every outgoing request
        httpClient.addInterceptor { chain: Interceptor.Chain ->
            val original = chain.request()
            // header() replaces any Authorization already on the request.
            val request = original.newBuilder()
                .header("Authorization" , "Bearer " + authToken)
                .build()
            chain.proceed(request)
        }

        val client = httpClient.build()
        val builder = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
        retrofit = builder.build()
    }

    companion object {
        /**
         * Retrofit requires the base URL to end with "/"; endpoint paths resolve under it. The
         * system property bitaim.functions.url points it elsewhere, such as at this machine.
         */
        private val BASE_URL = System.getProperty("bitaim.functions.url", "https://functions.backend.example/app-api/")
    }
}
