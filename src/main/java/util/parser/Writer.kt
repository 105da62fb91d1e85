/*
 * Writes products to an XLSX sheet or an XML file from one shared field list, and adds each
 * product's specs as extra columns or param elements. forCars sets a flag that fields() reads on
 * each write, so it must be called before writing for Series to appear.
 */
package util.parser

import java.io.File
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

class Writer {
  private var cars = false

  fun forCars() = also { cars = true }

  /** Column header and field, for both formats; the XML element takes the field's name. */
  private fun fields() =
    listOfNotNull(
      "Name" to Product::name,
      ("Series" to Product::series).takeIf { cars },
      "Category" to Product::category,
      "Images" to Product::images,
      "Description" to Product::description,
      "Price" to Product::price,
      "Old price" to Product::oldPrice,
      "SKU" to Product::sku,
      "Parent" to Product::parent,
      "Available" to Product::available,
      "Link" to Product::link,
    )

  /**
   * A header row, then a row per product; spec columns follow in first-seen order.
   */
  fun writeXlsx(name: String, products: List<Product>) {
    val fields = fields()
    // Spec columns are the union of all keys, e.g. {Size} then {Size, Color} give Size, Color.
    val keys = products.flatMap { it.specs.keys }.distinct()
    // A product lacking a key gets an empty cell; every value, available included, is written as
    // text.
    val rows = listOf(fields.map { it.first } + keys) +
      products.map { p -> fields.map { it.second.get(p).toString() } + keys.map { p.specs[it] ?: "" } }
    XSSFWorkbook().use { book ->
      val sheet = book.createSheet()
      rows.forEachIndexed { i, row -> sheet.createRow(i).also { r -> row.forEachIndexed { j, v -> r.createCell(j).setCellValue(v) } } }
      File("$name.xlsx").outputStream().use(book::write)
    }
  }

  fun writeXml(file: String, products: List<Product>) {
    val doc = Jsoup.parse("<?xml version=\"1.0\" encoding=\"UTF-8\"?><products/>", Parser.xmlParser())
    val fields = fields()
    val root = doc.expectFirst("products")
    // Elements are named after the property, e.g. oldPrice, so readers select sku or parent by
    // those names.
    products.forEach { p ->
      root.appendElement("product").also { e ->
        fields.forEach { e.appendElement(it.second.name).text(it.second.get(p).toString()) }
        p.specs.forEach { (k, v) -> e.appendElement("param").attr("name", k).text(v) }
      }
    }
    File(file).writeText(doc.outerHtml())
  }
}
