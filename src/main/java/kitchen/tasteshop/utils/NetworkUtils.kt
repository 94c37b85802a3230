/*
 * Reads the active network from ConnectivityManager and sorts it into the three codes documented
 * on getNetworkState.
 */
package kitchen.tasteshop.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /** 0: no network, 1: Wi-Fi, 2: any other connected network. */
    @Suppress("DEPRECATION")
    fun getNetworkState(context: Context): Int {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        return when {
            // A network that exists but is not yet connected also counts as none, code 0.
            info == null || !info.isConnected -> 0
            info.type == ConnectivityManager.TYPE_WIFI -> 1
            else -> 2
        }
    }
}
