/*
 * Scrapes wheel product pages into a spreadsheet. Seed page URLs come from icon.txt. Every
 * spec-panel button link on them is turned into an absolute URL and duplicates are removed.
 * Collector then runs product on each link, and the results are written to an xlsx named icon-raw.
 * For each page, product builds a spec map keyed by SKU from all of the page's spec tables, then
 * keeps the row whose SKU matches the page's part number.
 */
package auto.iconwheels

import util.CarUtil.setCarImages
import util.CarUtil.setSeries
import util.Util.getCached
import util.Util.href
import util.Util.htmlFirst
import util.Util.readLines
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object IconWheels {
  @JvmStatic
  fun main(args: Array<String>) {
    val links = readLines("icon.txt")
      .map { href(it.getCached().select("div.wheel-spec-panel a.wheel-spec-btn"), "https://www.iconvehicledynamics.com") }
      .flatten()
      .distinct()
    val collector = Collector(::product)
    Writer().forCars().writeXlsx("icon-raw", collector.collectProducts(links))
  }

  private fun product(link: String): Product {
    val page = link.getCached()
    val specs = mutableMapOf<String, MutableMap<String, String>>()
    page
      .select("div.wheel-spec-panel")
      .forEach {
        // column header text -> column position in the spec table
        val fieldToIndex = it.select(":root thead th")
          .mapIndexed { i, e -> e.text() to i }
          .toMap()
        // Throws if any panel's table has no "Part Number" header.
        val partNumIndex = fieldToIndex["Part Number"]!!
        it.select(":root tbody tr")
          .forEach { r ->
            val sku = r.child(partNumIndex).text()
            // Maps every header to its cell in this row, so a repeated SKU in a later row or panel
            // overwrites the earlier entry.
            specs[sku] = fieldToIndex.mapValues { e -> r.child(e.value).text() }.toMutableMap()
            // Price is left out of the specs because the price comes from the sale span instead.
            specs[sku]!!.remove("Price")
          }
      }
    // Throws NullPointerException if the page's part number matches no table row. The series is
    // the breadcrumb text before " /", so "Alpha / 17x8" gives "Alpha".
    return Product(
      "",
      "",
      "",
      page.htmlFirst("div.details-overview > div"),
      page.textFirst("div.price > span.sale"),
      "",
      page.textFirst("div.part-number > span.content"),
      "",
      false,
      specs[page.textFirst("div.part-number > span.content")]!!,
      link,
    )
      .also { setSeries(it, page.textFirst("span.breadcrumb-current").substringBefore(" /")) }
      .also { setCarImages(it, page.select("div.images a").map { a -> a.href() }) }
  }
}
