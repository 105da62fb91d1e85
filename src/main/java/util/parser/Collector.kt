package util.parser

/**
 * [parse] gives a Product or a List of them for one link.
 */
class Collector(private val parse: (String) -> Any) {
  /**
   * A link whose parse throws is printed with its error and skipped.
   */
  fun collectProducts(links: Collection<String>): List<Product> =
    links.flatMap { link ->
      try {
        parse(link).let { if (it is Product) listOf(it) else (it as List<*>).map { p -> p as Product } }
      } catch (e: Exception) {
        println("$link: $e")
        emptyList()
      }
    }
}
