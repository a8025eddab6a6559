/*
 * Builds DESS channels from a connection factory, a measurement publisher and settings taken from
 * configuration files. The settings are parsed only once, when the factory is constructed, into a
 * list of measurement requests and a map from property value to command name. Each buildChannel
 * call gets a fresh connection but reuses the same publisher, requests and commands.
 */
package org.peldetia.freedm.dess

import org.peldetia.reef.client.service.proto.Model.ConfigFile
import org.peldetia.reef.protocol.api.Publisher
import org.peldetia.reef.client.service.proto.Measurements.MeasurementBatch
import scala.collection.JavaConversions._
import java.util.Properties
import java.io.ByteArrayInputStream
import org.peldetia.reef.client.service.proto.OptionalProtos._

class DessChannelFactory(address: String, port: Int,
    connFactory: ConnectionFactory, pub: Publisher[MeasurementBatch], config: List[ConfigFile])
  extends ChannelFactory {

  private val (requests, commands) = DessChannelFactory.loadConfig(config)

  def buildChannel = new DessChannel(connFactory.buildConnection(address, port), pub, requests, commands)

}

object DessChannelFactory {

  def loadConfig(configs: List[ConfigFile]): (List[DessRequest], Map[String, String]) = {
    // With no usable properties file, channels get no requests and no commands rather than an
    // error.
    getProperties(configs).map { p => (getRequests(p), getCommands(p)) }.getOrElse((Nil, Map()))
  }

  // reads the first "text/properties" config file, None if absent or unreadable
  def getProperties(configs: List[ConfigFile]): Option[Map[String, String]] = {

    // Only the first matching file is tried; if it fails to load, the result is None even when a
    // later file would have loaded.
    configs.find { _.mimeType == Some("text/properties") }.flatMap { config =>
      try {
        val props = new Properties()
        props.load(new ByteArrayInputStream(config.getFile.toByteArray))
        Some(props)
      } catch {
        case ex: Exception => None
      }
    }.map { properties => propertiesAsScalaMap(properties).toMap }

  }

  sealed trait Parsed { def cmd: String }
  case class Multi(cmd: String, index: Int, meas: String) extends Parsed
  case class Single(cmd: String, meas: String) extends Parsed

  // keys of the form "meas.single.<cmd>" or "meas.multi.<cmd>.<index>", grouped by command
  def getRequests(props: Map[String, String]): List[DessRequest] = {

    props.flatMap {
      case (key, v) =>
        key.split("\\.").toList match {
          case "meas" :: "single" :: cmd :: Nil =>
            Some(Single(cmd, v))
          case "meas" :: "multi" :: cmd :: index :: Nil =>
            try {
              // A non-numeric index such as "meas.multi.pump.x" drops only that key.
              Some(Multi(cmd, index.toInt, v))
            } catch {
              case ex: Exception => None
            }
          case _ => None
        }
    }.groupBy(_.cmd).flatMap {
      case (cmd, parsedList) =>
        if (parsedList == Nil) None
        else if (parsedList.size == 1) {
          parsedList.head match {
            case single: Single => Some(new SimpleDoubleRequest(single.cmd, single.meas))
            case multi: Multi => Some(new MultiDoubleRequest(multi.cmd, Map(multi.index -> multi.meas)))
          }
        } else if (parsedList.size > 1) {
          // In a mixed group, Single entries are dropped; for example "meas.single.pump" plus
          // "meas.multi.pump.0"="a" yields Map(0 -> "a").
          Some(new MultiDoubleRequest(cmd, parsedList.flatMap {
            case Multi(cmd, index, meas) => Some(index -> meas)
            case _ => None
          }.toMap))
        } else None
    }.toList

  }

  // keys of the form "command.<cmd>", mapped from the property value to the command name
  def getCommands(props: Map[String, String]): Map[String, String] = {
    props.flatMap {
      case (key, v) =>
        key.split("\\.").toList match {
          // If two commands share a value, only one survives in the map.
          case "command" :: cmd :: Nil => Some(v -> cmd)
          case _ => None
        }
    }.toMap
  }
}
