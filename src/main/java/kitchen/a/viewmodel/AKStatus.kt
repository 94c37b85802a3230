package kitchen.a.viewmodel

/**
 * The oven connection status reported by the BLE service, with the time it was reported.
 */
class AKStatus(var status: Int, var time: Long) {
    companion object {
        const val CONNECT_FAILURE = 0
        const val CONNECT_SUCCESS = 1
    }
}
