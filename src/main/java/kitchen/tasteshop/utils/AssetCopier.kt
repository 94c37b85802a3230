package kitchen.tasteshop.utils

import android.content.Context
import java.io.File
import java.io.FileOutputStream

/**
 * Copies files out of the app's assets.
 */
class AssetCopier(private val context: Context) {

    /** Copies the asset at assetPath to destPath (its folder is made when missing); false when it fails. */
    fun copyAsset(assetPath: String, destPath: String): Boolean {
        return try {
            val dest = File(destPath)
            dest.parentFile?.mkdirs()
            context.assets.open(assetPath).use { input -> FileOutputStream(dest).use { input.copyTo(it) } }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
