// Stand-in for the app's JSON parser, handing on to Gson.
package w2

import com.google.gson.Gson

class m {
  private val gson = Gson()

  fun c(type: Class<*>, json: String): Any? = gson.fromJson(json, type)
}
