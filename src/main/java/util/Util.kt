/*
 * Jsoup helpers: connections, a disk cache of fetched pages, cookies from a JSON export, and
 * extensions that read text, HTML, values and absolute links from elements. Helpers without a
 * default go through expectFirst and throw when nothing matches; those with a default fall back to
 * it.
 */
package util

import com.google.gson.JsonParser
import java.io.File
import java.net.URLEncoder
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.internal.StringUtil
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import util.parser.Product

object Util {
  fun connect(url: String): Connection = Jsoup.connect(url)

  /**
   * Without this name the extension compiles to connect(String), which clashes on the JVM with
   * connect above.
   */
  @JvmName("connectUrl")
  fun String.connect() = connect(this)

  fun gget(connection: Connection): Document = connection.get()

  fun gget(url: String) = gget(connect(url))

  /**
   * The page is fetched once and kept in cache/, one file per URL; the URL stays its base URI.
   */
  fun String.getCached(): Document {
    val file = File("cache", URLEncoder.encode(this, "UTF-8"))
    // Only a missing file triggers a fetch, so deleting cache/ makes every page be fetched again.
    if (!file.exists()) file.also { it.parentFile.mkdirs() }.writeText(connect().execute().body())
    return Jsoup.parse(file, "UTF-8", this)
  }

  fun readLines(name: String) = File(name).readLines().map(String::trim).filter(String::isNotEmpty)

  /**
   * Cookies come from a browser's JSON export. A missing file is an error unless optional.
   */
  fun addCookies(connection: Connection, file: String, optional: Boolean = false): Connection =
    connection.also { c ->
      if (!optional || File(file).exists())
        // Each array object needs name and value; other keys such as domain are ignored.
        JsonParser.parseString(File(file).readText()).asJsonArray
          .map { it.asJsonObject }
          .forEach { c.cookie(it["name"].asString, it["value"].asString) }
    }

  fun Connection.addCookies(file: String) = addCookies(this, file)

  fun xhr(connection: Connection): Connection = connection.header("X-Requested-With", "XMLHttpRequest")

  fun Connection.contentType(type: String): Connection = header("Content-Type", type)

  fun Element.exists(css: String) = selectFirst(css) != null

  fun Element.textFirst(css: String) = expectFirst(css).text()

  fun Element.textFirst(css: String, default: String) = selectFirst(css)?.text() ?: default

  fun Element.htmlFirst(css: String) = expectFirst(css).html()

  fun Element.htmlFirst(css: String, default: String) = selectFirst(css)?.html() ?: default

  fun Element.valueFirst(css: String) = expectFirst(css).attr("value")

  fun Element.contentFirst(css: String, default: () -> String) = selectFirst(css)?.attr("content") ?: default()

  /**
   * abs:href resolves against the document's base URI, which getCached sets to the page URL.
   */
  fun Element.href() = attr("abs:href")

  fun Elements.href() = map { it.href() }

  fun Element.href(base: String): String = StringUtil.resolve(base, attr("href"))

  /**
   * Renamed because this extension and href(elements, base) below would otherwise share one JVM
   * signature.
   */
  @JvmName("hrefAll")
  fun Elements.href(base: String) = map { it.href(base) }

  fun href(elements: Elements, base: String) = elements.href(base)

  /**
   * Drops every occurrence, e.g. "1 299".remove(' ') gives "1299".
   */
  fun String.remove(char: Char) = replace(char.toString(), "")

  fun print(message: String) = println(message)

  /**
   * Variants of one product: each gets the first one's SKU as parent.
   */
  fun addParent(products: List<Product>) = products.onEach { it.parent = products.first().sku }
}
