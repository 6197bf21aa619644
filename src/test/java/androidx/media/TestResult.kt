package androidx.media

/**
 * Collects what a browse service sends, as a media browser would; Result's constructor is
 * package-private.
 */
class TestResult<T> : MediaBrowserServiceCompat.Result<T>("test") {
    var sent: T? = null

    override fun onResultSent(result: T?) {
        sent = result
    }
}
