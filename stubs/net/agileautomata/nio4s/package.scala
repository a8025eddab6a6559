// Stand-in for nio4s (not served): TCP over java.nio's SocketChannel in blocking mode, so each
// Future is already settled when it is returned.
package net.agileautomata.nio4s

import java.io.EOFException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import scala.util.Try
import net.agileautomata.executor4s.Future

private object Settled {
  def apply[A](body: => A): Future[Try[A]] = {
    val result = Try(body)
    new Future[Try[A]] { def await = result }
  }
}

// Operations here complete before they return, so there is nothing for a strand to order.
class Strand

class Channel(socket: SocketChannel) {
  // End of stream, the peer having closed the connection, is a failure.
  def read(buffer: ByteBuffer): Future[Try[Int]] = Settled {
    val count = socket.read(buffer)
    if (count < 0) throw new EOFException("connection closed by peer")
    count
  }

  def write(buffer: ByteBuffer): Future[Try[Int]] = Settled {
    var count = 0
    while (buffer.hasRemaining) count += socket.write(buffer)
    count
  }

  def close(): Unit = socket.close()
}

class TcpConnector(strand: Strand) {
  def connect(address: String, port: Int): Future[Try[Channel]] = Settled {
    new Channel(SocketChannel.open(new InetSocketAddress(address, port)))
  }
}

class IoService {
  def createStrand(): Strand = new Strand
  def createTcpConnector(strand: Strand): TcpConnector = new TcpConnector(strand)
  // Nothing runs in the background here, so there is nothing to stop.
  def shutdown(): Unit = ()
}

object IoService {
  def apply(): IoService = new IoService
}
