package kitchen.a.tasteshop.ui

import android.os.Bundle
import android.view.View
import android.widget.VideoView
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.AKApplication
import kitchen.a.tasteshop.base.BaseActivity

/**
 * Tells how to put the oven into its update mode with the connection guide video
 * (step/device_conn_guideak.mp4, copied at start); "next" closes the guide.
 */
class OTAGuideActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ota_guide)
        val video = findViewById<VideoView>(R.id.video_ota_guide)
        video.setVideoPath(AKApplication.holder.getRootPath() + "step/device_conn_guideak.mp4")
        video.setOnPreparedListener { it.isLooping = true }
        video.start()
        findViewById<View>(R.id.tv_ota_guide_next).setOnClickListener { finish() }
    }
}
