/*
 * Polls a DESS connection by sending each configured request's command in list order and
 * publishing the parsed measurements as one batch stamped with the wall time. It also turns
 * command names into DESS command strings through commandMap and sends them on the same
 * connection. close shuts that shared connection.
 */
package org.peldetia.freedm.dess

import org.peldetia.reef.client.service.proto.Measurements.MeasurementBatch
import org.peldetia.reef.protocol.api.Publisher
import org.peldetia.reef.client.service.proto.Commands.{ CommandStatus, CommandRequest }
import com.weiglewilczek.slf4s.Logging

class DessChannel(conn: DessConnection, batchPublisher: Publisher[MeasurementBatch], requests: List[DessRequest], commandMap: Map[String, String]) extends Channel with Logging {

  def poll() {
    val measList = requests.flatMap { r =>

      r.interpret(conn.sendCommand(r.command)) match {
        case Left(error) =>
          logger.warn("Couldn't interpret response to " + r.command + ": " + error)
          Nil
        case Right(list) => list
      }
    }

    // A poll in which every request fails or yields nothing publishes no batch at all.
    if (!measList.isEmpty) {
      import scala.collection.JavaConversions._
      val batch = MeasurementBatch.newBuilder().addAllMeas(measList).setWallTime(System.currentTimeMillis).build
      batchPublisher.publish(batch)
    }
  }

  def issue(cmd: CommandRequest, publisher: Publisher[CommandStatus]) {

    commandMap.get(cmd.getCommand.getName) match {
      case None =>
        logger.warn("Command not found: " + cmd.getCommand.getName)
        publisher.publish(CommandStatus.NOT_SUPPORTED)
      case Some(dessCmd) =>
        val result = conn.sendCommand(dessCmd)
        logger.info("Issued command: " + cmd.getCommand.getName + " got response: " + result)
        // SUCCESS is published whatever the response text was; only a name absent from commandMap
        // yields NOT_SUPPORTED.
        publisher.publish(CommandStatus.SUCCESS)
    }
  }

  def close() {
    conn.close()
  }
}
