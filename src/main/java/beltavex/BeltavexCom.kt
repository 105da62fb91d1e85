/*
 * Scrapes product data from beltavex.com and saves it to a file. main collects product URLs from
 * category listings, either from a fixed list of eight categories when the first argument is "xml"
 * or from a console choice, and passes them to a Collector built on product. The result goes to
 * beltavex.xml in xml mode and to an XLSX file named beltavex otherwise. product turns a page into
 * one Product per variant through single, and both request pages with cookies.json, whose cookies
 * set the site language.
 */
package beltavex

import kotlin.system.exitProcess
import util.Util
import util.Util.addParent
import util.Util.contentFirst
import util.Util.exists
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.remove
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object BeltavexCom {
    @JvmStatic
    fun main(args: Array<String>) {
        // Collector gets product as a function reference, so each link that collectProducts
        // processes is parsed by product.
        val collector = Collector(this::product)
        // getOrNull makes an empty argument list fall through to the interactive branch instead of
        // throwing.
        if (args.getOrNull(0) == "xml") {
            val links =
                listOf(
                    "https://beltavex.com/uk/c11-detskie-avtokresla.html",
                    "https://beltavex.com/uk/c7-kolyaski.html",
                    "https://beltavex.com/uk/c10-aksessuary.html",
                    "https://beltavex.com/uk/c57-detskaya-mebel.html",
                    "https://beltavex.com/uk/cgigiena.html",
                    "https://beltavex.com/uk/c58-detskiy-transport.html",
                    "https://beltavex.com/uk/cdlya-puteshestviy.html",
                    "https://beltavex.com/uk/cigrushki.html"
                )
                    .map(BeltavexCom::category)
                    .flatten()
            Writer().writeXml("beltavex.xml", collector.collectProducts(links))
        } else {
            println("Язык без куки - украинский")
            println("Для выбора языка:")
            println("1) Зайти на сайт")
            println("2) Поменять язык")
            println("3) Скопировать куки в файл cookies.json")
            println()
            println("category - Для парсинга по категории")
            println("all - Весь сайт")
            // A null from readLine at end of input matches no branch, so it lands in the else
            // branch and ends the program.
            val links =
                when (readLine()) {
                    "category" -> {
                        println("Введите ссылку на категорию")
                        // A second readLine at end of input would make the non-null assertion
                        // throw here.
                        category(readLine()!!)
                    }

                    "all" -> {
                        listOf(
                            "https://beltavex.com/uk/c11-detskie-avtokresla.html",
                            "https://beltavex.com/uk/c7-kolyaski.html",
                            "https://beltavex.com/uk/c10-aksessuary.html",
                            "https://beltavex.com/uk/c57-detskaya-mebel.html",
                            "https://beltavex.com/uk/cgigiena.html",
                            "https://beltavex.com/uk/c58-detskiy-transport.html",
                            "https://beltavex.com/uk/cdlya-puteshestviy.html",
                            "https://beltavex.com/uk/cigrushki.html"
                        )
                            .map(BeltavexCom::category)
                            .flatten()
                    }

                    else -> {
                        println("Команда не найдена")
                        exitProcess(1)
                    }
                }
            Writer().writeXlsx("beltavex", collector.collectProducts(links))
        }
    }

    private fun product(link: String): List<Product> {
        val page = gget(Util.addCookies(Util.connect(link), "cookies.json", true))
        return when {
            // A page that links to other products is treated as a group: every linked variant is
            // parsed separately and the list goes to addParent; otherwise the page itself is the
            // only product.
            page.exists("div.other_product_list > a") ->
                addParent(
                    page.select("div.other_product_list > a").href().map { single(it) }
                )
            else -> listOf(single(link))
        }
    }

    private fun single(link: String): Product {
        Util.print(link)
        val page = gget(Util.addCookies(Util.connect(link), "cookies.json", true))
        // Each span's own text up to the first colon becomes the key and its first child's text
        // the value, so "Артикул: " with child "A12" gives "Артикул" to "A12". Text without a
        // colon is used whole, and for a repeated key the last one wins.
        val data =
            page.select("div.code_box span").associate { element ->
                val text = element.ownText()
                text.substringBefore(':') to element.child(0).text()
            }
        // Insertion order is kept, so code-box entries come first, then features, then the colour.
        // A feature with a key that already exists replaces the value but keeps its position.
        val specs = LinkedHashMap<String, String>()
        specs.putAll(data)
        // Feature rows with fewer than two children have no name–value pair and are skipped.
        specs +=
            page
                .select("div.features_list > div > div")
                .toList()
                .filter { it.childrenSize() > 1 }
                .map { it.child(0).text() to it.child(1).text() }

        if (page.exists("div.variant_product > span")) {
            specs["MOD-Color"] = page.textFirst("div.variant_product > span")
        }
        // The main photo goes first, before the gallery images
        val img =
            page
                .select("div.img_list > a")
                .href("https://beltavex.com/")
                .toMutableList()
                .apply { page.selectFirst("div.general_photo a")?.let { this.add(0, it.href("https://beltavex.com/")) } }
        return Product(
            page.textFirst("h1[itemprop=\"name\"]"),
            page.select("div.breadcrumbs a").drop(1).joinToString("/") {
                it.text()
            },
            img.joinToString(";"),
            page.htmlFirst("div#tab-body", ""),
            when {
                page.exists(
                    "link[itemprop=\"availability\"][href=\"https://schema.org/InStock\"]"
                ) ->
                    page.contentFirst("meta[itemprop=\"price\"]") {
                        // This text is cut before the first 'г' and has its spaces removed, so "1
                        // 299 грн" becomes "1299". Products not in stock get an empty price.
                        page.textFirst("div.price", "").substringBefore('г').remove(' ')
                    }
                else -> ""
            },
            "",
            data["Артикул"]!!,
            "",
            page.exists(
                "link[itemprop=\"availability\"][href=\"https://schema.org/InStock\"]"
            ),
            specs,
            link
        )
    }

    /**
     * Gathers product links from up to 100 listing pages. The LinkedHashSet drops links that
     * repeat across pages and keeps the order in which they were first seen.
     */
    private fun category(link: String): Collection<String> {
        println(link)

        val res = LinkedHashSet<String>()
        for (i in 1..100) {
            // Page 1 uses the link as given, and later pages add a query, so i = 3 requests
            // "$link?page=3".
            val page = gget(if (i == 1) link else "$link?page=$i")
            if (i == 1) println("Категория ${page.textFirst("h1.h1", "")}")
            println("Страница $i")
            res += page.select("div.image > a").href()
            // Keep paging until the last pagination item is the current page
            if (page.exists("ul.pagination > li") &&
                !page
                    .select("ul.pagination > li")
                    .last()!!
                    .hasAttr("aria-current")
            ) {
                continue
            }
            println("В категории ${page.textFirst("h1.h1", "")} найдено ${res.size} товаров")
            // This break is reached only when a page has no pagination list or its last item is
            // marked current. If page 100 still offers more pages, the loop ends without printing
            // this summary.
            break
        }

        return res
    }
}
