/*
 * Implements MetaRepositoring with fixed data: station starts at the first MockStationRepository
 * station, playing emits one song then completes, and artBitmap completes without a bitmap.
 */
package melviro.allfmplayer.data.mock

import android.graphics.Bitmap
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import melviro.allfmplayer.data.dto.Song
import melviro.allfmplayer.data.dto.Station
import melviro.allfmplayer.data.repo.MetaRepositoring

class MockMetaRepository : MetaRepositoring {
    override val station: BehaviorSubject<Station> = BehaviorSubject.createDefault(MockStationRepository().stations.first())
    override val playing: Observable<Song> = Observable.just(Song("song name", "this is a very long artist name", ""))
    /**
     * Ignores the station passed in, so station and playing never change.
     */
    override fun changeSong(playing: Station) {
    }

    override val artBitmap: Observable<Bitmap> = Observable.empty()
}
