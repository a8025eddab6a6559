/*
 * Builds a DessConnection for an address and port; the TCP version wraps a TcpConnection that runs
 * on the supplied IoService.
 */
package org.peldetia.freedm.dess

import net.agileautomata.nio4s.IoService

trait ConnectionFactory {
  def buildConnection(address: String, port: Int): DessConnection
}

class TcpConnectionFactory(service: IoService) extends ConnectionFactory {
  def buildConnection(address: String, port: Int): DessConnection = DessConnection(TcpConnection(address, port, service))
}
