package uz.greenwhite.biruni.connection

import java.sql.DriverManager

import oracle.jdbc.OracleConnection

object DBConnection {
  // A new connection on each call, from the settings db.url, db.user and db.password; the caller closes it.
  def getSingletonConnection(): OracleConnection =
    DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"),
      System.getProperty("db.password")).asInstanceOf[OracleConnection]
}
