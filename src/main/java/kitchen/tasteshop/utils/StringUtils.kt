package kitchen.tasteshop.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object StringUtils {

    /** A Unix time in seconds as "yyyy.MM.dd". */
    fun formatDate(seconds: Long): String = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()).format(Date(seconds * 1000))

    /** Seconds as minutes, separator and two-digit seconds, then the suffix: 90, ":", "" gives "01:30". */
    fun formatTime(seconds: Int, separator: String, suffix: String): String =
            String.format(Locale.US, "%02d%s%02d%s", seconds / 60, separator, seconds % 60, suffix)
}
