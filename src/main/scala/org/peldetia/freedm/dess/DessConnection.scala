/*
 * Adapts a TcpConnection into a DessConnection whose close delegates to it and whose commands go
 * out carriage-return terminated.
 */
package org.peldetia.freedm.dess

trait DessConnection {
  def sendCommand(cmd: String): String

  def close(): Unit
}

object DessConnection {

  def apply(connection: TcpConnection): DessConnection = {
    new DessTcpConnection(connection)
  }

  class DessTcpConnection(c: TcpConnection) extends DessConnection {

    def close(): Unit = c.close()

    def sendCommand(cmd: String): String = {
      val result = c.sendReceive(cmd + "\r")
      // Only the first line of the response is returned
      val r = new java.io.BufferedReader(new java.io.StringReader(result))
      // readLine yields null if the response is empty.
      r.readLine
    }
  }

}
