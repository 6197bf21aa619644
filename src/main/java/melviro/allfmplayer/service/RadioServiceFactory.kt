/*
 * Builds Retrofit clients for the radio backend, both on an OkHttp client from makeOkHttpClient
 * that logs through makeLoggingInterceptor. stationService parses XML strictly against the base
 * URL from the system property, while makeRetrofitServiceXML uses a non-strict, annotation-aware
 * parser against a fixed plain-HTTP base. Each call builds a new client and service, so callers
 * that need a single instance must keep it.
 */
package melviro.allfmplayer.service

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.simpleframework.xml.convert.AnnotationStrategy
import org.simpleframework.xml.core.Persister

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

object RadioServiceFactory {

    fun stationService(): RadioService {
        // The strict converter fails parsing when the XML has elements the DTO does not map. The Rx
        // call adapter serves rxLive. The allfm.server setting points the app at another server.
        return Retrofit.Builder()
            .baseUrl(System.getProperty("allfm.server", "https://digital.100fm.co.il/"))
            .client(makeOkHttpClient())
            .addConverterFactory(SimpleXmlConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .build()
            .create(RadioService::class.java)

    }

    /**
     * Each call returns a new client with its own connection pool; a request waits up to 60
     * seconds to connect or read and up to 30 to write before it fails.
     */
    fun makeOkHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor(makeLoggingInterceptor())
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * BODY level logs the headers and full bodies of every request and response.
     */
    fun makeLoggingInterceptor(): HttpLoggingInterceptor {
        return HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
    }

    /**
     * AnnotationStrategy lets the Persister apply converter annotations on the DTOs, and
     * non-strict mode skips XML elements the DTOs do not map instead of failing.
     */
    fun makeRetrofitServiceXML(): RadiusXmlService {
        return Retrofit.Builder()
            .baseUrl("http://digital.100fm.co.il/")
            .client(makeOkHttpClient())
            .addConverterFactory(
                SimpleXmlConverterFactory.createNonStrict(
                    Persister(
                        AnnotationStrategy()
                    )
                )
            )
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
            .build().create(RadiusXmlService::class.java)
    }
}
