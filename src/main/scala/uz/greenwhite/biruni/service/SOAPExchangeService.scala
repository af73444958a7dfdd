/*
 * Sends one request object to the database route procedure and turns the reply into a result
 * object. run marshals requestObject to XML with JAXB, then calls Kx_Route.Execute on a new
 * connection with the caller's SESSION attribute, the uri and that XML. It commits and unmarshals
 * the CLOB reply as resultClass.
 */
package uz.greenwhite.biruni.service

import java.io.{StringReader, StringWriter}
import javax.servlet.http.HttpServletRequest
import javax.xml.bind.JAXBContext
import javax.xml.transform.stream.StreamSource

import oracle.jdbc.{OracleCallableStatement, OracleConnection, OracleTypes}
import uz.greenwhite.biruni.connection.DBConnection

class SOAPExchangeService(request: HttpServletRequest, requestObject: AnyRef, requestClass: Class[_],
                          resultClass: Class[_], uri: String) {
  def run(): AnyRef = {
    val input = new StringWriter()
    JAXBContext.newInstance(requestClass).createMarshaller().marshal(requestObject, input)
    val session = request.getSession(false)
    // getSession(false) never creates a session, so a caller without one sends a null session
    // value.
    val sessionVal = if (session == null) null else session.getAttribute("SESSION").asInstanceOf[String]
    var conn: OracleConnection = null
    var cs: OracleCallableStatement = null
    val output = try {
      conn = DBConnection.getSingletonConnection()
      conn.setAutoCommit(false)
      cs = conn.prepareCall("BEGIN Kx_Route.Execute(?,?,?,?); END;").asInstanceOf[OracleCallableStatement]
      cs.setString(1, sessionVal)
      cs.setString(2, uri)
      cs.setString(3, input.toString)
      cs.registerOutParameter(4, OracleTypes.CLOB)
      cs.execute()
      conn.commit()
      cs.getString(4)
    } finally {
      if (cs != null) cs.close()
      if (conn != null) {
        // After a commit this rollback has nothing left to undo; if execute or commit threw, it
        // discards the work before close.
        conn.rollback()
        conn.close()
      }
    }
    JAXBContext.newInstance(resultClass).createUnmarshaller()
      .unmarshal(new StreamSource(new StringReader(output)), resultClass).getValue.asInstanceOf[AnyRef]
  }
}
