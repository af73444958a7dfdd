/*
 * Runs the web app from src/main/webapp on an embedded Jetty server and checks it over HTTP. The
 * companion object starts the server once for the class, adds a /grant servlet, and builds SOAP
 * envelopes whose body element is the service name plus Region, wrapping a root of regions or
 * filters. Imported regions stay between tests, and each test uses its own codes.
 */
package uz.greenwhite.core

import java.net.{URI, URL}
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}

import scala.xml.XML

import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.webapp.WebAppContext
import org.junit.Assert.assertEquals
import org.junit.{AfterClass, BeforeClass, Test}

object WebModuleTest {
  /**
   * Port 0 lets Jetty pick a free port, which port reads back once the server has started.
   */
  private val server = new Server(0)
  private val client = HttpClient.newHttpClient()

  @BeforeClass def start(): Unit = {
    // DBConnection reads db.url on every call, so it must be set before any request opens a
    // connection; db.user and db.password stay unset.
    System.setProperty("db.url", "jdbc:standin:")
    val app = new WebAppContext("src/main/webapp", "/")
    // A servlet of the rest of the program: it keeps the caller's session value, then asks GrantHas.
    app.addServlet(new ServletHolder(new HttpServlet {
      override def doPost(req: HttpServletRequest, resp: HttpServletResponse): Unit = {
        // A session is created only when a session parameter is sent, so the request without one
        // reaches GrantHas with no session.
        Option(req.getParameter("session")).foreach(req.getSession(true).setAttribute("SESSION", _))
        resp.getWriter.print(new GrantHas(req, resp, "core", "1", "/core/region", "export").check())
      }
    }), "/grant")
    server.setHandler(app)
    server.start()
  }

  @AfterClass def stop(): Unit = server.stop()

  private def port = server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort

  private def send(path: String, body: String): HttpResponse[String] =
    client.send(HttpRequest.newBuilder(URI.create(s"http://localhost:$port$path")).header("Content-Type", "text/xml")
      .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())

  def call(service: String, root: String): HttpResponse[String] = send("/region/" + service,
    s"""<S:Envelope xmlns:S="http://schemas.xmlsoap.org/soap/envelope/"><S:Body><r:${service}Region
       |xmlns:r="http://core.vendor.example/region/"><root>$root</root></r:${service}Region></S:Body></S:Envelope>""".stripMargin)

  /**
   * The elements follow the order the export check expects; an empty name, as for I3, puts that
   * code under errors instead of successes.
   */
  def region(code: String, name: String, parent: String = ""): String =
    s"<region><name>$name</name><region_kind>district</region_kind><state>A</state><parent_code>$parent</parent_code>" +
      s"<code>$code</code><latlng>41.3,69.2</latlng></region>"
}

class WebModuleTest {
  import WebModuleTest._

  @Test def importListsSuccessesAndErrors(): Unit = {
    val answer = XML.loadString(call("import", region("I1", "Tashkent") + region("I2", "Chilanzar", "I1") +
      region("I3", "")).body)
    assertEquals(Seq("I1", "I2"), (answer \\ "successes" \ "code").map(_.text))
    assertEquals(Seq("I3"), (answer \\ "errors" \ "code").map(_.text))
    assertEquals(false, (answer \\ "errors" \ "message").text.isEmpty)
  }

  @Test def exportByCodeGivesThatRegion(): Unit = {
    // The entity is escaped inside the envelope, so the stored name, and the exported text, read
    // Fergana & Margilan.
    call("import", region("E1", "Fergana &amp; Margilan") + region("E2", "Namangan"))
    val answer = XML.loadString(call("export", "<code>E1</code>").body)
    // E1 has no parent, so its empty parent_code is left out and five values remain.
    assertEquals(Seq(Seq("Fergana & Margilan", "district", "A", "E1", "41.3,69.2")),
      (answer \\ "region").map(_.child.map(_.text)))
    val schema = XML.load(new URL(s"http://localhost:$port/region/export?xsd=1"))
    assertEquals(Seq("tns:filter_request"), (schema \ "element").filter(_ \@ "name" == "root").map(_ \@ "type"))
  }

  @Test def refusedCallIsSoapFault(): Unit = {
    val answer = call("export", "<begin_created_on>yesterday</begin_created_on>")
    assertEquals(500, answer.statusCode)
    assertEquals("begin_created_on is not a date: yesterday", (XML.loadString(answer.body) \\ "faultstring").text)
  }

  @Test def grantHasLetsOnlyGrantedSessions(): Unit = {
    for ((query, status, body) <- Seq(("?session=granted-session", 200, "true"),
      ("?session=other-session", 401, "Unauthorized\nfalse"), ("", 401, "Unauthorized\nfalse"))) {
      val answer = send("/grant" + query, "")
      assertEquals(status, answer.statusCode)
      assertEquals(body, answer.body)
    }
  }
}
