/*
 * Gives Gson the WebViewBaseModel type for parsing SkipTipDialog call data.
 */
package kitchen.store.tasteshop.dialog

import com.google.gson.reflect.TypeToken
import kitchen.a.model.WebViewBaseModel

class WebViewBaseModelToken : TypeToken<WebViewBaseModel>()
