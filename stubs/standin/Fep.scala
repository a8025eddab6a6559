// Stand-in for the SCADA host's front-end processor (the host program): runs Felix with the
// bundle's Activator, finds the dess-console Protocol and drives it from lines on standard input,
// printing what is published back.
package standin

import java.nio.file.{ Files, Paths }
import scala.collection.JavaConverters._
import com.google.protobuf.ByteString
import org.apache.felix.framework.Felix
import org.peldetia.freedm.dess.activator.Activator
import org.peldetia.reef.client.Client
import org.peldetia.reef.client.service.proto.Commands.{ Command, CommandRequest }
import org.peldetia.reef.client.service.proto.FEP.{ CommChannel, IpPort }
import org.peldetia.reef.client.service.proto.Measurements.MeasurementBatch
import org.peldetia.reef.client.service.proto.Model.ConfigFile
import org.peldetia.reef.protocol.api.{ CommandHandler, Protocol, Publisher }

object Fep {

  def printer[A](owner: String): Publisher[A] = new Publisher[A] {
    def publish(value: A): Unit = println(owner + ": " + (value match {
      case batch: MeasurementBatch => batch.getMeasList.asScala.map(m => m.getName + "=" + m.getDoubleVal).mkString("batch ", " ", "")
      case other => other
    }))
  }

  // Starts Felix, which calls the activator as part of its system bundle, and finds the Protocol it registered.
  def start(activator: Activator): (Felix, Protocol) = {
    val storage = Files.createTempDirectory("felix").toString
    val config = Map[String, AnyRef]("felix.systembundle.activators" -> List(activator).asJava,
      "org.osgi.framework.storage" -> storage, "org.osgi.framework.storage.clean" -> "onFirstInit", "felix.resolver.parallelism" -> "1")
    val felix = new Felix(config.asJava)
    felix.start()
    val context = felix.getBundleContext
    val reference = context.getServiceReferences(classOf[Protocol].getName, "(protocol=dess-console)").head
    (felix, context.getService(reference).asInstanceOf[Protocol])
  }

  def main(args: Array[String]): Unit = {
    val (felix, protocol) = start(new Activator)
    val client = new Client {}
    var handlers = Map.empty[String, CommandHandler]

    for (line <- io.Source.stdin.getLines) line.trim.split("\\s+").toList match {
      case "channel" :: name :: host :: port :: Nil =>
        val ip = IpPort.newBuilder.setAddress(host).setPort(port.toInt)
        protocol.addChannel(CommChannel.newBuilder.setName(name).setIp(ip).build, printer("channel " + name), client)
      case "endpoint" :: name :: channel :: file :: Nil =>
        val configFile = ConfigFile.newBuilder.setMimeType("text/properties")
          .setFile(ByteString.copyFrom(Files.readAllBytes(Paths.get(file)))).build
        handlers += name -> protocol.addEndpoint(name, channel, List(configFile),
          printer("endpoint " + name), printer("endpoint " + name), client)
      case "issue" :: endpoint :: command :: Nil =>
        val request = CommandRequest.newBuilder.setCommand(Command.newBuilder.setName(command)).build
        handlers(endpoint).issue(request, printer("command " + command + " on " + endpoint))
      case "remove-endpoint" :: name :: Nil => protocol.removeEndpoint(name)
      case "remove-channel" :: name :: Nil => protocol.removeChannel(name)
      case _ => println("unknown line: " + line)
    }
    felix.stop()
    felix.waitForStop(0)
  }
}
