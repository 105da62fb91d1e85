package auto.product_removal

/**
 * A product as the shop's search page lists it.
 */
class SearchResult(val id: String, val name: String)
