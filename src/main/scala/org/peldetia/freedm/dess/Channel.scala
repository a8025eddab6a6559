/*
 * Declares the contract for a device link that polls measurements, issues commands with their
 * status published back, and closes, plus a factory for channels.
 */
package org.peldetia.freedm.dess

import org.peldetia.reef.client.service.proto.Commands.{ CommandStatus, CommandRequest }
import org.peldetia.reef.protocol.api.Publisher

trait Channel {
  def poll(): Unit
  def issue(cmd: CommandRequest, publisher: Publisher[CommandStatus])
  def close(): Unit
}

trait ChannelFactory {
  def buildChannel: Channel
}
