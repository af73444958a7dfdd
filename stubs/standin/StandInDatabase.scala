// Stand-in for the Oracle database server, for the tests and `mvn jetty:run` only (never in the war).
// A JDBC driver for URLs that start with jdbc:standin:, whose connections and callable statements are
// proxies of the real oracle.jdbc interfaces answering only the members the module calls. It runs the
// two PL/SQL procedures the module calls: Kauth_Route.Grant_Has against the grants in
// META-INF/standin-grants (one a line: session, project code, filial id, form, action key), and
// Kx_Route.Execute for /core/kx/region$import and /core/kx/region$export on a region table in memory.
package standin

import java.lang.reflect.{InvocationHandler, Method, Proxy}
import java.sql.{Connection, Driver, DriverManager, DriverPropertyInfo, SQLException, SQLFeatureNotSupportedException}
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Properties

import scala.collection.mutable
import scala.io.Source
import scala.xml.{Elem, Node, Null, Text, TopScope, XML}

import oracle.jdbc.{OracleCallableStatement, OracleConnection}

class StandInDriver extends Driver {
  DriverManager.registerDriver(this)

  def acceptsURL(url: String): Boolean = url != null && url.startsWith("jdbc:standin:")
  def connect(url: String, info: Properties): Connection = if (acceptsURL(url)) StandInDatabase.connect() else null
  def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array.empty
  def getMajorVersion: Int = 1
  def getMinorVersion: Int = 0
  def jdbcCompliant: Boolean = false
  def getParentLogger = throw new SQLFeatureNotSupportedException()
}

object StandInDatabase {
  private case class Region(fields: Map[String, String], createdOn: LocalDate, modifiedOn: LocalDate)

  private val Fields = Seq("name", "region_kind", "state", "parent_code", "code", "latlng")
  private val regions = mutable.LinkedHashMap[String, Region]()
  private val grants = Source.fromInputStream(getClass.getResourceAsStream("/META-INF/standin-grants"))
    .getLines().map(_.trim.split("\\s+").toSeq).toSet

  def connect(): OracleConnection = proxy(classOf[OracleConnection]) {
    case ("prepareCall", Seq(sql: String)) => statement(sql)
    case ("setAutoCommit" | "commit" | "rollback" | "close", _) => ()
  }

  private def statement(sql: String): OracleCallableStatement = {
    val params = mutable.Map[Int, String]()
    proxy(classOf[OracleCallableStatement]) {
      case ("setString", Seq(i: Integer, value)) => params(i) = value.asInstanceOf[String]
      case ("registerOutParameter" | "close", _) => ()
      case ("getString", Seq(i: Integer)) => params(i)
      case ("execute", _) => synchronized(execute(sql, params)); true
    }
  }

  private def proxy[T](cls: Class[T])(answer: PartialFunction[(String, Seq[AnyRef]), Any]): T = {
    val handler: InvocationHandler = (_: AnyRef, m: Method, args: Array[AnyRef]) =>
      answer.applyOrElse((m.getName, Option(args).fold(Seq.empty[AnyRef])(_.toSeq)),
        (_: Any) => throw new SQLFeatureNotSupportedException(m.getName)).asInstanceOf[AnyRef]
    cls.cast(Proxy.newProxyInstance(cls.getClassLoader, Array[Class[_]](cls), handler))
  }

  private def execute(sql: String, p: mutable.Map[Int, String]): Unit =
    if (sql.contains("Kauth_Route.Grant_Has(")) p(6) = if (grants(Seq(p(1), p(2), p(3), p(4), p(5)))) "Y" else "N"
    else if (sql.contains("Kx_Route.Execute(")) p(4) = route(p(2), XML.loadString(p(3))).toString
    else throw new SQLException("unknown procedure: " + sql)

  private def route(uri: String, in: Elem): Elem = uri match {
    case "/core/kx/region$import" =>
      <results>{(in \ "region").map(importRegion)}</results>
    case "/core/kx/region$export" =>
      def date(name: String) = Some((in \ name).text).filter(_.nonEmpty).map { s =>
        try LocalDate.parse(s) catch { case e: DateTimeParseException => throw new SQLException(name + " is not a date: " + s, e) }
      }
      def within(on: String) = {
        val (begin, end) = (date("begin_" + on), date("end_" + on))
        (d: LocalDate) => begin.forall(!d.isBefore(_)) && end.forall(!d.isAfter(_))
      }
      val (code, created, modified) = ((in \ "code").text, within("created_on"), within("modified_on"))
      <results>{regions.values.filter(r => (code.isEmpty || r.fields("code") == code) &&
        created(r.createdOn) && modified(r.modifiedOn)).map(r =>
        <region>{Fields.filter(r.fields(_).nonEmpty).map(n => Elem(null, n, Null, TopScope, true, Text(r.fields(n))))}</region>)}</results>
    case _ => throw new SQLException("unknown route: " + uri)
  }

  private def importRegion(region: Node): Elem = {
    val f = Fields.map(n => n -> (region \ n).text.trim).toMap
    val missing = Fields.filter(n => n != "parent_code" && f(n).isEmpty)
    if (missing.nonEmpty) <errors><code>{f("code")}</code><message>{missing.mkString(", ")} missing</message></errors>
    else if (f("parent_code").nonEmpty && !regions.contains(f("parent_code")))
      <errors><code>{f("code")}</code><message>parent region {f("parent_code")} not found</message></errors>
    else {
      val today = LocalDate.now
      regions(f("code")) = Region(f, regions.get(f("code")).fold(today)(_.createdOn), today)
      <successes><code>{f("code")}</code></successes>
    }
  }
}
