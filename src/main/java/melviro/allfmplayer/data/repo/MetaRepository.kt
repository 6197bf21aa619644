package melviro.allfmplayer.data.repo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.squareup.picasso.Picasso

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

import melviro.allfmplayer.R
import melviro.allfmplayer.data.dto.Empty
import melviro.allfmplayer.data.dto.Song
import melviro.allfmplayer.data.dto.Station
import melviro.allfmplayer.service.RadioService
import melviro.allfmplayer.service.RadiusXmlService

class MetaRepository(
    context: Context,
    radioService: RadioService,
    radiusApiServiceXML: RadiusXmlService
) : MetaRepositoring {
    override val station = BehaviorSubject.create<Station>()
    override val playing: Observable<Song>
    override val artBitmap: Observable<Bitmap>

    init {
        // Re-emit the current station every 5 minutes so the song metadata gets reloaded
        val timer = Observable.interval(5, TimeUnit.MINUTES)
        val intervals: Observable<Station> = timer.map {}
            .switchMap {
                station.take(1L)
            }

        // A station change loads metadata at once, and the timer reloads it every 5 minutes for
        // the same station.
        playing = Observable.merge(
            station,
            intervals
        )
            .switchMap { station ->
                radiusApiServiceXML.meta(station.nowplaying.replace("http://", "https://"))
                    .onErrorReturn {
                        // A failed request emits an empty song instead of an error, so the stream
                        // keeps running for later stations.
                        Empty.song()
                    }
            }
            .replay(1)
            .refCount()

        artBitmap = station.observeOn(
            Schedulers.computation())
            .concatMap {
                // Picasso's get() blocks, so this runs on the computation scheduler rather than
                // the caller's thread. Each load is materialized on its own, so a station whose
                // image fails is skipped and later stations still get their artwork.
                Observable.fromCallable {
                    Picasso.get()
                        .load(it.img)
                        .get()
                }.materialize()
            }
            .filter {
                it.isOnNext
            }
            .dematerialize<Bitmap>()
            .startWith(
                BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.allfm_logo_image
                )
            )
            .replay(1)
            .refCount()
    }

    override fun changeSong(playing: Station) {
        station.onNext(playing)
    }

}
