/*
 * Decides whether the HTTP session's "SESSION" token may perform a form action by calling the
 * Oracle procedure Kauth_Route.Grant_Has, and returns true only when it answers "Y". A missing or
 * empty token, any other answer, or any exception writes "Unauthorized" with status 401 and
 * returns false.
 */
package uz.greenwhite.core

import javax.servlet.http.{HttpServletRequest, HttpServletResponse}

import oracle.jdbc.{OracleCallableStatement, OracleConnection, OracleTypes}
import uz.greenwhite.biruni.connection.DBConnection

class GrantHas(request: HttpServletRequest, response: HttpServletResponse,
               projectCode: String, filialId: String, form: String, actionKey: String) {
  def check(): Boolean = {
    val session = request.getSession(false)
    val sessionVal = if (session == null) null else session.getAttribute("SESSION").asInstanceOf[String]
    if (sessionVal != null && sessionVal != "") {
      var conn: OracleConnection = null
      var cs: OracleCallableStatement = null
      try {
        conn = DBConnection.getSingletonConnection()
        // With auto-commit off, the rollback in the finally block discards any changes the
        // procedure makes before the connection is closed.
        conn.setAutoCommit(false)
        cs = conn.prepareCall("BEGIN Kauth_Route.Grant_Has(?,?,?,?,?,?); END;").asInstanceOf[OracleCallableStatement]
        cs.setString(1, sessionVal)
        cs.setString(2, projectCode)
        cs.setString(3, filialId)
        cs.setString(4, form)
        cs.setString(5, actionKey)
        cs.registerOutParameter(6, OracleTypes.VARCHAR)
        cs.execute()
        if ("Y".equals(cs.getString(6))) true
        else unauthorized()
      } catch {
        // A database failure counts as a denial rather than being passed on to the caller.
        case _: Exception => unauthorized()
      } finally {
        if (cs != null) cs.close()
        if (conn != null) {
          conn.rollback()
          conn.close()
        }
      }
    } else unauthorized()
  }

  private def unauthorized(): Boolean = {
    response.getWriter.println("Unauthorized")
    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED)
    false
  }

}
