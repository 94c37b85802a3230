package kitchen.a.viewmodel

/**
 * The state of a recipe's media download, with the time it was posted.
 */
class DownLoadViewModel(var status: Int, var time: Long) {
    companion object {
        const val DOWNLOAD_MEDIA_PROGRESS = 0
        const val DOWNLOAD_MEDIA_PROGRESS_LOADING = 1
        const val DOWNLOAD_MEDIA_COMPLATED = 2
        const val DOWNLOAD_MEDIA_ERROR = 3
    }
}
