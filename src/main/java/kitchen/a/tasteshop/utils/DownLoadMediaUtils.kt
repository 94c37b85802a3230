/*
 * Downloads a recipe's media URLs into a per-recipe cache folder, skips files already there, and
 * reports status through a LiveData the caller passes in. downloadMedia creates a new listener,
 * counts the missing files into mediaNum and queues them to run one after another. The listener's
 * completed and error callbacks then post progress, completion or error states. downloadMedia must
 * run before any callback fires, because the LiveData field is lateinit.
 */
package kitchen.a.tasteshop.utils

import androidx.lifecycle.MutableLiveData
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloadListener
import com.liulishuo.filedownloader.FileDownloadQueueSet
import com.liulishuo.filedownloader.FileDownloader
import java.io.File
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.viewmodel.DownLoadViewModel
import kitchen.tasteshop.utils.FileUtils

object DownLoadMediaUtils {

    /**
     * Number of queued tasks not yet completed. downloadMedia sets it and completed lowers it; it
     * is not lowered on error.
     */
    var mediaNum = 0
    lateinit var downLoadMutableLiveData: MutableLiveData<DownLoadViewModel>

    /**
     * Listener of the latest queue. Every callback compares it by reference, so tasks from an
     * earlier queue are ignored.
     */
    private var downloadListener: FileDownloadListener? = null

    // 只处理属于当前队列监听器的任务回调
    private fun createLis(): FileDownloadListener {
        return object : FileDownloadListener() {
            override fun pending(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                if (task.listener !== downloadListener) return
            }

            override fun connected(task: BaseDownloadTask?, etag: String?, isContinue: Boolean, soFarBytes: Int, totalBytes: Int) {
                super.connected(task, etag, isContinue, soFarBytes, totalBytes)
                if (task!!.listener !== downloadListener) return
            }

            override fun progress(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                if (task.listener !== downloadListener) return
            }

            override fun blockComplete(task: BaseDownloadTask?) {
                if (task!!.listener !== downloadListener) return
            }

            override fun retry(
                task: BaseDownloadTask?,
                ex: Throwable?,
                retryingTimes: Int,
                soFarBytes: Int
            ) {
                super.retry(task, ex, retryingTimes, soFarBytes)
                if (task!!.listener !== downloadListener) return
            }

            override fun completed(task: BaseDownloadTask) {
                if (task.listener !== downloadListener) return
                // Each completed task lowers the count, and reaching zero posts COMPLATED. For
                // example, three tasks post PROGRESS_LOADING, PROGRESS_LOADING, then COMPLATED.
                mediaNum--
                if (mediaNum < 1) {
                    this@DownLoadMediaUtils.downLoadMutableLiveData.value =
                        DownLoadViewModel(DownLoadViewModel.DOWNLOAD_MEDIA_COMPLATED, System.currentTimeMillis())
                } else {
                    this@DownLoadMediaUtils.downLoadMutableLiveData.value =
                        DownLoadViewModel(DownLoadViewModel.DOWNLOAD_MEDIA_PROGRESS_LOADING, System.currentTimeMillis())
                }
            }

            override fun paused(task: BaseDownloadTask, soFarBytes: Int, totalBytes: Int) {
                if (task.listener !== downloadListener) return
            }

            /**
             * Any single failed task posts ERROR, even if other tasks in the queue are still
             * running or later complete.
             */
            override fun error(task: BaseDownloadTask, e: Throwable) {
                if (task.listener !== downloadListener) return
                this@DownLoadMediaUtils.downLoadMutableLiveData.value =
                    DownLoadViewModel(DownLoadViewModel.DOWNLOAD_MEDIA_ERROR, System.currentTimeMillis())
            }

            override fun warn(task: BaseDownloadTask) {
                if (task.listener !== downloadListener) return
            }
        }
    }

    fun downloadMedia(
        recipeID : Int,
        mediaArray: ArrayList<String>,
        downLoadMutableLiveData: MutableLiveData<DownLoadViewModel>) {

        this.downLoadMutableLiveData = downLoadMutableLiveData

        // Reset before counting so the count reflects only this call's tasks.
        mediaNum = 0

        // Replacing the listener here means callbacks from any previous queue fail the identity
        // check and are dropped.
        downloadListener = createLis()

        val queueSet = FileDownloadQueueSet(downloadListener)
        val tasks = ArrayList<BaseDownloadTask>()
        // mkdir creates a single level, so the root cache folder is made before the recipe folder
        // inside it.
        val rootFile = File(AKApplication.getRootPath() + "video-cache/")
        if (!rootFile.exists()) {
            rootFile.mkdir()
        }
        val recipeFile = File(AKApplication.getRootPath() + "video-cache/$recipeID")
        if (!recipeFile.exists()) {
            recipeFile.mkdir()
        }
        val savePath = recipeFile.path

        if (mediaArray.size > 0) {
            for (j in mediaArray.indices) {
                //生成文件名，将特殊字符处理下
                val array = mediaArray[j].split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val name = array[array.size - 1].split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // With a query string, the query is put before the file name, as in
                // ".../a.mp4?v=2" → "v=2a.mp4". Without one, the last path segment is used as is,
                // as in ".../a.mp4" → "a.mp4".
                val fileName = if (name.size > 1) { name[1] + name[0] } else { name[0] }
                val targetPath = "$savePath/$fileName"
                // Files already on disk are neither counted nor downloaded.
                if (!FileUtils.isFileExist(targetPath)) {
                    mediaNum++
                    val task = FileDownloader.getImpl().create(mediaArray[j])
                        .setPath(targetPath)
                        .setTag(mediaArray[j])
                    tasks.add(task)
                }
            }
        }

        // When nothing is missing, COMPLATED is posted right away and the queue is never started.
        if (mediaNum < 1) {
            this.downLoadMutableLiveData.value =
                DownLoadViewModel(DownLoadViewModel.DOWNLOAD_MEDIA_COMPLATED, System.currentTimeMillis())
        } else {
            this.downLoadMutableLiveData.value =
                DownLoadViewModel(DownLoadViewModel.DOWNLOAD_MEDIA_PROGRESS, System.currentTimeMillis())
            queueSet.disableCallbackProgressTimes() // 由于是队列任务, 这里是我们假设了现在不需要每个任务都回调`FileDownloadListener.progress`, 我们只关系每个任务是否下载完成
            // 失败时自动重试一次
            queueSet.setAutoRetryTimes(1)
            queueSet.downloadSequentially(tasks)
            // Tasks only begin after start; each callback from them goes to the listener given to
            // the queue set.
            queueSet.start()
        }
    }
}
