package com.galnodor.services.geocode

import com.galnodor.services.geocode.api.NominatimService
import com.mobapps.client.like.BuildConfig
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit services of the geocoding provider, whose host is the LOCATIONIQ_URL setting.
 */
object RetrofitClient {

    /** LocationIQ wants the key and the JSON format on every request. */
    fun createLocationIqService(apiKey: String): NominatimService {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val url = chain.request().url().newBuilder()
                    .addQueryParameter("key", apiKey)
                    .addQueryParameter("format", "json")
                    .build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(BuildConfig.LOCATIONIQ_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(NominatimService::class.java)
    }
}
