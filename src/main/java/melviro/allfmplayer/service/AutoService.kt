/*
 * Serves a media browse tree to media browser clients and links them to the shared media session.
 * onCreate starts the session through MediaSessionManager and publishes its token, and onGetRoot
 * gives every client the same root id. The first onLoadChildren detaches its result, reloads the
 * repository off the main thread and builds four category nodes. It caches them in tree, hands
 * them to MediaSessionManager, then answers, while later calls answer straight from the cache.
 * buildResult turns the root into category items and a category id into its stations.
 */
package melviro.allfmplayer.service

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat

import androidx.media.MediaBrowserServiceCompat

import melviro.allfmplayer.data.dto.AutoItem
import melviro.allfmplayer.data.dto.PlaylistType
import melviro.allfmplayer.data.repo.RadioRepository
import melviro.allfmplayer.manager.MediaSessionManager
import melviro.allfmplayer.manager.MusicService
import melviro.allfmplayer.utils.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

class AutoService : MediaBrowserServiceCompat() {

    companion object {
        private const val TAG = "AutoService"
    }

    private val radioRepository by inject<RadioRepository>()
    private val mediaSessionManager by inject<MediaSessionManager>()
    private val musicService by inject<MusicService>()
    private val context by inject<Context>()

    /**
     * Empty until the first load finishes; once set it always holds the four categories, even when
     * each is empty, so this service instance does not reload the repository again.
     */
    private var tree = emptyList<AutoItem>()
    /**
     * Runs on the main thread and is cancelled in onDestroy, so a load still in flight stops and
     * its detached result is never sent.
     */
    private val scope = MainScope()

    override fun onCreate() {
        super.onCreate()
        Logger.d(TAG, "onCreate")
        mediaSessionManager.startMediaSession()
        // The session must be started first, because its token is read right after.
        sessionToken = mediaSessionManager.mediaSession?.sessionToken
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        Logger.d(TAG, "onDestroy")
    }

    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot? {
        Logger.d(TAG, "onGetRoot")
        val extras = Bundle().apply {
            putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
        }
        // Every client gets the same root, and its id "root" is the value buildResult checks to
        // list categories rather than stations.
        return BrowserRoot("root", extras)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        Logger.d(TAG, "onLoadChildren")
        if (tree.isNotEmpty()) {
            buildResult(parentId, tree, result)
            return
        }else{
            // First request: load the stations before building the browse tree
            result.detach()
        }

        // The reload runs on the IO dispatcher, so the service's main thread stays free while the
        // stations load; the tree is then built and sent on the main thread.
        scope.launch {
            withContext(Dispatchers.IO) {
                radioRepository.reload()
            }

            // Favorites come straight from the repository; each of the other three categories
            // keeps the stations whose tag equals that category's value, so a station with any
            // other tag appears in none of them.
            tree = listOf(
                AutoItem(
                    PlaylistType.FAVORITES.value,
                    context.getString(PlaylistType.FAVORITES.title()),
                    "", radioRepository.favorites
                ),
                AutoItem(
                    PlaylistType.LOCAL.value,
                    context.getString(PlaylistType.LOCAL.title()),
                    "",
                    radioRepository.stations.filter { it.tag == PlaylistType.LOCAL.value }),
                AutoItem(
                    PlaylistType.NATIONAL.value,
                    context.getString(PlaylistType.NATIONAL.title()),
                    "",
                    radioRepository.stations.filter { it.tag == PlaylistType.NATIONAL.value }),
                AutoItem(
                    PlaylistType.INTERNET.value,
                    context.getString(PlaylistType.INTERNET.title()),
                    "",
                    radioRepository.stations.filter { it.tag == PlaylistType.INTERNET.value })
            )
            // Shared with the session manager so both work from the same list.
            mediaSessionManager.tree = tree
            buildResult(parentId, tree, result)
        }
    }

    private fun buildResult(
        parentId: String,
        tree: List<AutoItem>,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        val items = mutableListOf<MediaBrowserCompat.MediaItem>()
        Logger.d(TAG, "parentId : $parentId")
        if (parentId != "root") {
            // findLast means that if two categories share an id, the later one wins; an unknown id
            // leaves data null, and an empty list is sent.
            val data = tree.findLast { it.id == parentId}

            data?.child?.forEach {
                items += MediaBrowserCompat.MediaItem(
                    MediaDescriptionCompat.Builder()
                        .setMediaId("${parentId}.${items.size}")
                        .setTitle(it.name)
                        .setIconUri(if (it.img.isNotEmpty()) Uri.parse(it.img) else null)
                        .build(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                )
            }
        } else {
            tree.forEach {
                // Entries with a non-empty id can be opened as folders, and an entry with an empty
                // id is offered as playable instead.
                items += MediaBrowserCompat.MediaItem(
                    MediaDescriptionCompat.Builder()
                        .setMediaId(it.id)
                        .setTitle(it.name)
                        .build(),
                    if (it.id.isNotEmpty()) MediaBrowserCompat.MediaItem.FLAG_BROWSABLE else MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                )
            }
        }
        Logger.d(TAG, "result : ${items.size}")
        result.sendResult(items)
    }
}
