/*
 * Retrofit call that fetches song metadata from any full URL as an Observable.
 */
package melviro.allfmplayer.service

import io.reactivex.Observable

import melviro.allfmplayer.data.dto.Song

import retrofit2.http.GET
import retrofit2.http.Url

interface RadiusXmlService {

    @GET
    fun meta(@Url url : String): Observable<Song>
}
