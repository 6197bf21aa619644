/*
 * Declares a metadata source contract: a BehaviorSubject keeping the latest station, plus
 * observable streams of songs and artwork bitmaps.
 */
package melviro.allfmplayer.data.repo

import android.graphics.Bitmap

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import melviro.allfmplayer.data.dto.Song
import melviro.allfmplayer.data.dto.Station

interface MetaRepositoring {
    fun changeSong(playing: Station)

    val station: BehaviorSubject<Station>

    val playing: Observable<Song>

    val artBitmap: Observable<Bitmap>
}
