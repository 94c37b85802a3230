/*
 * Activity that receives Weibo share callbacks through the Umeng base class.
 */
package kitchen.a.tasteshop.ui

import com.umeng.socialize.media.WBShareCallBackActivity

class WBShareActivity : WBShareCallBackActivity() {

}
