package kitchen.a.tasteshop.ui

import kitchen.app.tasteshop.manager.SkipUIManager

/**
 * Firmware update of an oven with software below 62 (53 and the like): the oven must be put into
 * its update mode by hand, so OTAGuideActivity opens on top of the flashing screen; closing the
 * guide leaves the user there.
 */
class FirmwareUpdateActivity53 : FirmwareUpdateActivity() {

    override fun onDownloaded(path: String) {
        SkipUIManager.SkipOTAActivity(this, path)
        SkipUIManager.SkipOTAGuideActivity(this)
        finish()
    }
}
