/*
 * Bulk-deletes products through a Webasyst shop backend. Search queries are read from the file
 * delete, and each query is searched. Results whose name contains "Baja" (ignoring case) are kept,
 * and all their ids are posted in one deleteList request. Every request passes through prepare,
 * which marks it as XHR, adds cookies from cookies.json and accepts any content type. A CSRF token
 * is fetched only while lastCsrf is blank, so it is reused across calls.
 */
package auto.product_removal

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import org.jsoup.Connection
import util.Util.addCookies
import util.Util.connect
import util.Util.contentType
import util.Util.readLines
import util.Util.valueFirst
import util.Util.xhr

@Suppress("DEPRECATION")
object ProductRemoval {
  @JvmStatic
  fun main(args: Array<String>) {
    val search = readLines("delete")
    // Ids from all queries are sent together, without removing duplicates.
    val results = search.map { find(it) }.flatten().filter { it.name.contains("Baja", true) }
    delete(results.map { it.id })
  }

  /**
   * Empty until getCsrf runs, and never cleared afterwards.
   */
  private var lastCsrf = ""

  /**
   * Generic so that callers keep the concrete Connection type for further chaining.
   */
  private fun <T : Connection> prepare(c: T): T =
    c.also(::xhr).also { it.addCookies("cookies.json") }.also { it.ignoreContentType(true) }

  /**
   * Each id becomes a repeated product_id[] form field; the response is not inspected.
   */
  private fun delete(ids: Collection<String>) {
    if (lastCsrf.isBlank())
      getCsrf()
    "https://shop.example/webasyst/shop/?module=products&action=deleteList".connect()
      .let { prepare(it).method(Connection.Method.POST) }
      .contentType("application/x-www-form-urlencoded; charset=UTF-8")
      .data("get_lists", "true")
      .data("_csrf", lastCsrf)
      .also { r -> ids.forEach { r.data("product_id[]", it) } }
      .execute()
  }

  /**
   * Reads the token from the hidden _csrf input on the product list page, loaded with the same
   * cookies.
   */
  private fun getCsrf() {
    "https://shop.example/webasyst/shop/?action=products#/products/view=table&sort=count&order=desc".connect()
      .let { prepare(it).get() }
      .let { lastCsrf = it.valueFirst("input[name=\"_csrf\"]") }
  }

  // the product list is embedded in the page script as a JSON array
  private fun find(query: String): List<SearchResult> =
    "https://shop.example/webasyst/shop/?module=products&view=table&text=${URLEncoder.encode(query, "utf8")}&_=1696949119366".connect()
      .let(ProductRemoval::prepare)
      .execute()
      .body()
      .substringAfter("products: ")
      .substringBefore("],")
      .let { Gson().fromJson<List<SearchResult>>("$it]", object : TypeToken<List<SearchResult>>() {}.type) }
}
