package kitchen.tasteshop.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object FileUtils {

    fun isFileExist(path: String): Boolean = File(path).exists()

    /**
     * A file URI gives its path; a content URI is copied into the cache folder and that copy's path is
     * given. Null when the URI cannot be read.
     */
    fun getPathFromUri(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        return try {
            val file = File(context.cacheDir, uri.lastPathSegment?.substringAfterLast('/') ?: "picture")
            context.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(file).use { input.copyTo(it) } } ?: return null
            file.absolutePath
        } catch (e: Exception) {
            null
        }
    }
}
