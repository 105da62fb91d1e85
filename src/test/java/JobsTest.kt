import auto.iconwheels.IconWheels
import auto.product_removal.ProductRemoval
import beltavex.BeltavexCom
import java.io.File
import java.net.Socket
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jsoup.Jsoup
import org.jsoup.parser.Parser
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import util.Util.addCookies
import util.Util.connect

/**
 * Each job as its user runs it, in target/work, against the stand-in in stubs/.
 */
class JobsTest {
  companion object {
    private lateinit var sites: Process

    @JvmStatic
    @BeforeAll
    fun start() {
      // Removing cache/ keeps Util.getCached from serving pages saved by an earlier run, and
      // removing the outputs keeps old files from passing the checks.
      listOf("cache", "icon-raw.xlsx", "beltavex.xml", "beltavex.xlsx").forEach { File(it).deleteRecursively() }
      // The working directory is the basedir property, so the relative stubs/ paths that Sites
      // opens resolve; its output goes to sites.log.
      sites = ProcessBuilder("${System.getProperty("java.home")}/bin/java", "stubs/Sites.java", "src/test/resources/sites")
        .directory(File(System.getProperty("basedir")))
        .redirectErrorStream(true)
        .redirectOutput(File("sites.log"))
        .start()
      // Polls 300 times at 100 ms, about 30 seconds, until port 443 accepts a connection; return
      // leaves start, so error runs only on timeout.
      repeat(300) {
        if (runCatching { Socket("127.0.0.1", 443).close() }.isSuccess) return
        Thread.sleep(100)
      }
      error("the stand-in did not start")
    }

    @JvmStatic
    @AfterAll
    fun stop() {
      sites.destroy()
    }
  }

  /**
   * Reading stringCellValue works because Writer stores every cell as text.
   */
  private fun sheet(name: String) =
    File(name).inputStream().use { XSSFWorkbook(it) }.getSheetAt(0).map { r -> r.map { it.stringCellValue } }

  @Test
  fun iconWheels() {
    // The file holds one blank line and one padded link; the three-row check below expects just
    // two products.
    File("icon.txt").writeText("https://www.iconvehicledynamics.com/wheels/a\n\n https://www.iconvehicledynamics.com/wheels/b\n")
    IconWheels.main(arrayOf())
    val (header, r1, r2) = sheet("icon-raw.xlsx").also { assertEquals(3, it.size) }
    assertEquals(listOf("R1", "R2"), listOf(r1, r2).map { it[header.indexOf("SKU")] })
    assertEquals("Rebound", r1[header.indexOf("Series")])
    assertEquals(
      "https://www.iconvehicledynamics.com/i/1a.jpg;https://www.iconvehicledynamics.com/i/1b.jpg",
      r1[header.indexOf("Images")],
    )
    assertEquals(listOf("17x8.5", "17x9"), listOf(r1, r2).map { it[header.indexOf("Size")] })
    // Writer appends spec keys after the fields without merging them, so a spec named Price would
    // add a second column.
    assertEquals(1, header.count { it == "Price" })
  }

  @Test
  fun beltavexXml() {
    BeltavexCom.main(arrayOf("xml"))
    val products = Jsoup.parse(File("beltavex.xml").readText(), Parser.xmlParser()).select("product")
    val field = { i: Int, css: String -> products[i].expectFirst(css).text() }
    assertEquals(listOf("S1", "S2", "S3", "S4"), products.indices.map { field(it, "sku") })
    assertEquals(listOf("S1", "S1"), listOf(field(0, "parent"), field(1, "parent")))
    assertEquals("Blue", field(1, "param[name=MOD-Color]"))
    assertEquals(listOf("", "false"), listOf(field(2, "price"), field(2, "available")))
    assertEquals("1299", field(3, "price"))
  }

  @Test
  fun beltavexCategory() {
    System.setIn("category\nhttps://beltavex.com/uk/c11-detskie-avtokresla.html\n".byteInputStream())
    BeltavexCom.main(arrayOf())
    val rows = sheet("beltavex.xlsx")
    assertEquals(listOf("S1", "S2", "S3", "S4"), rows.drop(1).map { it[rows[0].indexOf("SKU")] })
  }

  @Test
  fun productRemoval() {
    File("delete").writeText("Rack\nLight\n")
    File("cookies.json").writeText("""[{"domain": "shop.example", "name": "_csrf", "value": "t1"}]""")
    ProductRemoval.main(arrayOf())
    val left = connect("https://shop.example/webasyst/shop/?module=products&view=table&text=")
      .addCookies("cookies.json").execute().body()
    assertEquals(
      listOf("Roof Rack", "Baja Tent", "Fog Light"),
      Regex("\"name\":\"(.*?)\"").findAll(left).map { it.groupValues[1] }.toList(),
    )
  }
}
