package org.peldetia.freedm.dess

import org.peldetia.reef.client.service.proto.FEP.{ EndpointConnection, CommChannel }
import org.peldetia.reef.client.service.proto.Commands.{ CommandRequest, CommandStatus }

import org.peldetia.reef.protocol.api.{ Publisher, CommandHandler }

import com.weiglewilczek.slf4s.Logging

/**
 * Polls a Dess channel built by the factory, reconnecting whenever the channel goes down
 */
class DessEndpoint(
  name: String,
  endpointPublisher: Publisher[EndpointConnection.State],
  commPublisher: Publisher[CommChannel.State],
  factory: ChannelFactory)
    extends CommandHandler with Logging {

  private var channel = Option.empty[Channel]

  private def attemptConnect(): Unit = {
    // Status is published only after buildChannel returns, so a failed build leaves channel None
    // and the next poll retries.
    channel = try {
      val ch = factory.buildChannel
      endpointPublisher.publish(EndpointConnection.State.COMMS_UP)
      commPublisher.publish(CommChannel.State.OPEN)
      Some(ch)
    } catch {
      case ex: Exception =>
        logger.info("endpoint " + name + " connection error: " + ex.toString)
        None // any exceptions leave the channel closed
    }
  }

  private def onDown() = {
    try {
      endpointPublisher.publish(EndpointConnection.State.COMMS_DOWN)
      commPublisher.publish(CommChannel.State.CLOSED)
      channel.foreach(_.close())
    } catch {
      case ex: Exception => logger.error("endpoint " + name + " error closing channel: " + ex.toString)
    } finally {
      // Runs even if publish or close throws, so the next poll always starts a fresh connect.
      channel = None
    }
  }

  // if an exception is thrown at any during processing we destroy the comm channel
  // and start the channel opening process over
  private def attempt(f: => Unit): Unit = {
    try {
      f
    } catch {
      case ex: Exception =>
        logger.error("endpoint " + name + " polling error: " + ex.toString)
        onDown()
    }
  }

  /**
   * Poll, issue and close share one lock, so none of them sees channel mid-change.
   */
  def poll(): Unit = synchronized {
    channel match {
      case None => {
        attemptConnect()
        channel.foreach { ch => attempt(ch.poll()) } // if we connected this cycle try polling immediately
      }
      case Some(ch) => attempt(ch.poll())
    }
  }

  def issue(cmd: CommandRequest, publisher: Publisher[CommandStatus]): Unit = synchronized {
    logger.info("command issued: endpoint: " + name + ", command: " + cmd + ", publisher: " + publisher)
    logger.info("commands disabled for dess-protocol")
    // Every command is answered NOT_SUPPORTED, whatever its content.
    publisher.publish(CommandStatus.NOT_SUPPORTED)
  }

  def close(): Unit = synchronized {
    try {
      channel.foreach(_.close())
    } catch {
      case ex: Exception => logger.error("endpoint " + name + " error shutting down: " + ex.toString)
    } finally {
      // Down states are published even when there is no channel or its close throws.
      endpointPublisher.publish(EndpointConnection.State.COMMS_DOWN)
      commPublisher.publish(CommChannel.State.CLOSED)
    }
  }
}
