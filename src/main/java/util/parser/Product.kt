/*
 * Mutable product record; series is outside the constructor and stays empty until set.
 */
package util.parser

class Product(
  var name: String,
  var category: String,
  var images: String,
  var description: String,
  var price: String,
  var oldPrice: String,
  var sku: String,
  var parent: String,
  var available: Boolean,
  var specs: MutableMap<String, String>,
  var link: String,
) {
  var series = ""
}
