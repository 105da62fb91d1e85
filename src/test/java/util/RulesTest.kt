/*
 * Offline checks: Collector drops only the link whose parse throws and keeps the order of the
 * others, and addCookies skips a missing file only when optional is true.
 */
package util

import java.io.FileNotFoundException
import org.jsoup.Jsoup
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import util.Util.addCookies
import util.parser.Collector
import util.parser.Product

class RulesTest {
  @Test
  fun collectorSkipsPageWhoseParseThrows() {
    val collector = Collector { if (it == "bad") error("no part number") else Product(it, "", "", "", "", "", it, "", true, mutableMapOf(), it) }
    assertEquals(listOf("a", "b"), collector.collectProducts(listOf("a", "bad", "b")).map { it.sku })
  }

  @Test
  fun missingCookiesFile() {
    // request().cookies() shows what would be sent; no request is made here.
    assertEquals(emptyMap<String, String>(), addCookies(Jsoup.connect("https://beltavex.com/"), "missing.json", true).request().cookies())
    // Without optional, readText on the missing file throws FileNotFoundException.
    assertThrows<FileNotFoundException> { Jsoup.connect("https://beltavex.com/").addCookies("missing.json") }
  }
}
