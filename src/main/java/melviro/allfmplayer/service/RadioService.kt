/*
 * Declares Retrofit calls: the station list from a fixed path under the base URL, and song data
 * from any full URL, either suspending or as an Observable.
 */
package melviro.allfmplayer.service

import io.reactivex.Observable

import melviro.allfmplayer.data.dto.Digital
import melviro.allfmplayer.data.dto.Song

import retrofit2.http.GET
import retrofit2.http.Url

interface RadioService {

    @GET("channellist_radio.xml")
    suspend fun getRadio(): Digital

    @GET
    fun rxLive(@Url url: String): Observable<Song>

    @GET
    suspend fun getLive(@Url url: String): Song
}
