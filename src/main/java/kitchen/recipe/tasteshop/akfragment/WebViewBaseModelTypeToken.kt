/*
 * Gson type token that gives the full type for parsing WebViewBaseModel JSON.
 */
package kitchen.recipe.tasteshop.akfragment

import com.google.gson.reflect.TypeToken
import kitchen.a.model.WebViewBaseModel

class WebViewBaseModelTypeToken : TypeToken<WebViewBaseModel>()
