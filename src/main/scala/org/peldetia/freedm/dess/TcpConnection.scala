/*
 * Opens a TCP link through an nio4s IoService and offers a blocking exchange: write a UTF-8
 * request, read one reply, decode it. apply connects on a fresh strand and drains the greeting
 * before returning. Each sendReceive reuses one buffer and decoder, so calls must not overlap.
 */
package org.peldetia.freedm.dess

import java.nio.ByteBuffer
import java.nio.charset.Charset

import net.agileautomata.executor4s._
import net.agileautomata.nio4s._

trait TcpConnection {
  def close(): Unit
  def sendReceive(req: String): String
}

object TcpConnection {

  def apply(address: String, port: Int, service: IoService): TcpConnection = {

    val s = service.createStrand()
    val con = service.createTcpConnector(s)
    // Waits for the connect to finish and unwraps it, so a failed connect throws here.
    val ch = con.connect(address, port).await.get

    val impl = new Nio4sTcpConnection(ch)

    // Reads whatever the peer sends on connect; sendReceive clears the buffer first, so this data
    // is discarded. If that read fails the channel is closed before the error reaches the caller.
    try impl.flushInitial()
    catch { case ex: Exception => impl.close(); throw ex }

    impl
  }

  class Nio4sTcpConnection(channel: net.agileautomata.nio4s.Channel) extends TcpConnection {

    private val readBuffer = ByteBuffer.allocateDirect(2048)
    private val charset = Charset.forName("UTF-8")
    private val decoder = charset.newDecoder

    def flushInitial(): Unit = {
      val readResult = channel.read(readBuffer).await
      if (readResult.isFailure) throw new Exception("Response failure")
    }

    def sendReceive(req: String): String = {

      readBuffer.clear()
      decoder.reset()

      val sendResult = channel.write(ByteBuffer.wrap(req.getBytes("UTF-8"))).await
      if (sendResult.isFailure) throw new Exception("Request failure")

      // The reply is whatever this single read delivers, at most the buffer's 2048 bytes.
      val readResult = channel.read(readBuffer).await
      if (readResult.isFailure) throw new Exception("Response failure")

      // Flipping limits decoding to exactly the bytes just read.
      readBuffer.flip()

      decoder.decode(readBuffer).toString
    }

    def close(): Unit = channel.close()

  }

}
