package kitchen.a.tasteshop.ui

import android.os.Bundle
import android.view.View
import kitchen.a.tasteshop.R
import kitchen.a.tasteshop.base.BaseActivity

/**
 * Tells how to put the oven into its update mode; "next" closes the guide.
 */
class OTAGuideActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ota_guide)
        findViewById<View>(R.id.tv_ota_guide_next).setOnClickListener { finish() }
    }
}
