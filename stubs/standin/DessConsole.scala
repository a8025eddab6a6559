// Stand-in for a DESS unit's text console (a device): on 127.0.0.1, a greeting on connect, then for
// each command ending in "\r" its reply line from a java properties file. One connection at a time.
package standin

import java.io.FileInputStream
import java.net.{ InetAddress, ServerSocket, Socket }
import java.util.Properties

class DessConsole(port: Int, replies: Properties) {

  private val server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress)
  @volatile private var client: Option[Socket] = None
  val received = new java.util.concurrent.ConcurrentLinkedQueue[String]

  val thread = new Thread(new Runnable {
    def run(): Unit = while (!server.isClosed) {
      try serve(server.accept()) catch { case ex: java.io.IOException => }
    }
  })
  thread.setDaemon(true)
  thread.start()

  def localPort: Int = server.getLocalPort

  private def serve(socket: Socket): Unit = {
    client = Some(socket)
    val in = socket.getInputStream
    val out = socket.getOutputStream
    out.write("DESS console ready\r\n".getBytes("UTF-8"))
    val command = new StringBuilder
    var b = in.read()
    while (b >= 0) {
      if (b == '\r') {
        received.add(command.toString)
        val reply = replies.getProperty(command.toString, "error: unknown command " + command)
        out.write((reply + "\r\n").getBytes("UTF-8"))
        command.clear()
      } else if (b != '\n') command += b.toChar
      b = in.read()
    }
    socket.close()
  }

  def close(): Unit = {
    server.close()
    client.foreach(_.close())
  }
}

object DessConsole {
  def load(file: String): Properties = {
    val properties = new Properties
    val in = new FileInputStream(file)
    try properties.load(in) finally in.close()
    properties
  }

  // args: PORT REPLIES_FILE
  def main(args: Array[String]): Unit = {
    val console = new DessConsole(args(0).toInt, load(args(1)))
    println("DESS console stand-in on 127.0.0.1:" + console.localPort)
    console.thread.join()
  }
}
