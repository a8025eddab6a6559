/*
 * Implements the dess-console Protocol: channels are registered by name with their state
 * publisher, and adding an endpoint looks up its channel, builds a DessEndpoint over a TCP channel
 * factory for the channel's IP address and port, and schedules its poll every five seconds. Each
 * running endpoint is kept with its timer in endpointMap, so replacing, removing or closing it
 * stops both. An endpoint whose channel is not yet registered gets ERROR published and a handler
 * that only logs commands, so addChannel must come before addEndpoint for polling to start.
 */
package org.peldetia.freedm.dess

import org.peldetia.reef.client.service.proto.Model.ConfigFile
import org.peldetia.reef.client.service.proto.FEP.{ CommChannel, EndpointConnection }
import org.peldetia.reef.client.service.proto.Measurements.MeasurementBatch
import org.peldetia.reef.client.service.proto.Commands.CommandRequest

import org.peldetia.reef.protocol.api.Protocol
import org.peldetia.reef.protocol.api.Publisher
import org.peldetia.reef.protocol.api.{ CommandHandler => ProtoCommandHandler }

import org.peldetia.reef.client.Client

import net.agileautomata.executor4s.Executor

import net.agileautomata.executor4s._
import com.weiglewilczek.slf4s.Logging
import net.agileautomata.nio4s

class DessConsoleProtocolManager(exe: Executor, service: nio4s.IoService) extends Protocol with Logging {

  val connFactory = new TcpConnectionFactory(service)

  /**
   * Keyed by channel name; adding a channel with an existing name replaces the earlier entry.
   */
  private var channelMap = Map.empty[String, (CommChannel, Publisher[CommChannel.State])]

  def name = "dess-console"

  case class RunningEndpoint(end: DessEndpoint, timer: Timer)

  def addChannel(channel: CommChannel, channelPublisher: Publisher[CommChannel.State], client: Client): Unit = {
    logger.info("protocol: " + name + ": adding channel: " + channel + ", channelPublisher: " + channelPublisher)
    channelMap += (channel.getName -> (channel, channelPublisher))
  }

  def removeChannel(channel: String): Unit = {
    logger.info("protocol: " + name + ": remove channel: " + channel)
    channelMap -= channel
  }

  def addEndpoint(endpointName: String,
    channelName: String,
    config: List[ConfigFile],
    batchPublisher: Publisher[MeasurementBatch],
    endpointPublisher: Publisher[EndpointConnection.State], client: Client): ProtoCommandHandler = {
    logger.info("protocol: " + name + ": adding endpoint: " + endpointName + ", channelName: " + channelName)

    // Any endpoint already running under this name is stopped first, so re-adding it does not
    // leave a second timer polling.
    removeEntry(endpointName)

    channelMap.get(channelName) match {
      case None =>
        endpointPublisher.publish(EndpointConnection.State.ERROR)
        new LoggingCommandHandler(endpointName) // Channel does not exist, yet
      case Some((channel, publisher)) =>
        val addr = channel.getIp().getAddress()
        val port = channel.getIp().getPort()
        val channelFactory = new DessChannelFactory(addr, port, connFactory, batchPublisher, config)
        val endpoint = new DessEndpoint(endpointName, endpointPublisher, publisher, channelFactory)

        // The returned Timer is kept so removeEntry can cancel this repeating poll.
        val timer = exe.scheduleWithFixedOffset(5L.seconds)(endpoint.poll())

        endpointMap += endpointName -> RunningEndpoint(endpoint, timer)

        // The endpoint itself is returned as the command handler.
        endpoint
    }
  }

  def removeEndpoint(endpoint: String): Unit = {
    logger.info("protocol: " + name + ": remove endpoint: " + endpoint)
    removeEntry(endpoint)
  }

  def close(): Unit = {
    // Iterates over the immutable map as it was at call time, so removeEntry reassigning
    // endpointMap does not disturb the loop.
    endpointMap.keys.foreach(removeEntry)
  }

  private var endpointMap = Map.empty[String, RunningEndpoint]

  /**
   * Cancels the timer before closing the endpoint; an unknown name only reaches the map removal,
   * which then changes nothing.
   */
  private def removeEntry(endpoint: String): Unit = {
    endpointMap.get(endpoint) match {
      case Some(RunningEndpoint(end, timer)) =>
        timer.cancel()
        end.close()
      case _ =>
    }
    endpointMap -= endpoint
  }

  class LoggingCommandHandler(endpoint: String) extends ProtoCommandHandler {
    def issue(cmd: CommandRequest, publisher: Protocol.ResponsePublisher): Unit = {
      logger.info("command issued: endpoint: " + endpoint + ", command: " + cmd + ", publisher: " + publisher)
    }
  }
}
