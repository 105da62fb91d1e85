/*
 * Sets a product's series and stores image links as one semicolon-joined string.
 */
package util

import util.parser.Product

object CarUtil {
  fun setSeries(product: Product, series: String) {
    product.series = series
  }

  fun setCarImages(product: Product, links: List<String>) {
    product.images = links.joinToString(";")
  }
}
