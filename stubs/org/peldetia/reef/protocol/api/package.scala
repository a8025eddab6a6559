// Stand-in for the SCADA host's protocol API: the members this bundle implements or calls.
package org.peldetia.reef.protocol.api

import org.peldetia.reef.client.Client
import org.peldetia.reef.client.service.proto.Commands.{ CommandRequest, CommandStatus }
import org.peldetia.reef.client.service.proto.FEP.{ CommChannel, EndpointConnection }
import org.peldetia.reef.client.service.proto.Measurements.MeasurementBatch
import org.peldetia.reef.client.service.proto.Model.ConfigFile

trait Publisher[A] {
  def publish(value: A): Unit
}

trait CommandHandler {
  def issue(cmd: CommandRequest, publisher: Publisher[CommandStatus]): Unit
}

trait Protocol {
  def name: String
  def addChannel(channel: CommChannel, channelPublisher: Publisher[CommChannel.State], client: Client): Unit
  def removeChannel(channel: String): Unit
  def addEndpoint(endpointName: String, channelName: String, config: List[ConfigFile],
    batchPublisher: Publisher[MeasurementBatch],
    endpointPublisher: Publisher[EndpointConnection.State], client: Client): CommandHandler
  def removeEndpoint(endpoint: String): Unit
}

object Protocol {
  type ResponsePublisher = Publisher[CommandStatus]
}
