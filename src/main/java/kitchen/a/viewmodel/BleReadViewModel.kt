package kitchen.a.viewmodel

/**
 * Whether the serial, hardware and software numbers were read from the connected oven, with the time.
 */
class BleReadViewModel(var status: Int, var time: Long) {
    companion object {
        const val READ_FAILURE = 0
        const val READ_SUCCESS = 1
    }
}
