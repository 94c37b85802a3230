package kitchen.a.tasteshop.ui

import android.os.Bundle
import android.view.View
import android.widget.VideoView
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.base.BaseActivity

/**
 * After an update the phone must forget the oven's old services: the guide video (step/close_ble_guide.mp4,
 * copied at start) shows how to switch Bluetooth off and on again; "done" closes the guide.
 */
class CloseBLEGuideActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_close_ble_guide)
        val video = findViewById<VideoView>(R.id.video_close_ble)
        video.setVideoPath(AKApplication.holder.getRootPath() + "step/close_ble_guide.mp4")
        video.setOnPreparedListener { it.isLooping = true }
        video.start()
        findViewById<View>(R.id.tv_close_ble_done).setOnClickListener { finish() }
    }
}
