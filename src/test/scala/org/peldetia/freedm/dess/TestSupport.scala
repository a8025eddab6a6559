/*
 * Shared helpers for the DESS tests: a Publisher that records what it receives, a wait-until
 * check, and builders for config files, command requests and batch values. ConfigTest and
 * ProtocolTest import them all through TestSupport._.
 */
package org.peldetia.freedm.dess

import java.nio.file.{ Files, Paths }
import java.util.concurrent.CopyOnWriteArrayList
import scala.collection.JavaConverters._
import com.google.protobuf.ByteString
import org.junit.Assert.assertTrue
import org.peldetia.reef.client.service.proto.Commands.{ Command, CommandRequest }
import org.peldetia.reef.client.service.proto.Measurements.MeasurementBatch
import org.peldetia.reef.client.service.proto.Model.ConfigFile
import org.peldetia.reef.protocol.api.Publisher

object TestSupport {

  class Recorder[A] extends Publisher[A] {
    /**
     * A copy-on-write list, because batches and states are published from executor threads while
     * the test thread reads seen.
     */
    private val values = new CopyOnWriteArrayList[A]
    /**
     * Keeps values in the order they were published, which tests compare against as lists.
     */
    def publish(value: A): Unit = values.add(value)
    def seen: List[A] = values.asScala.toList
  }

  def eventually(check: => Boolean): Unit = {
    val end = System.currentTimeMillis + 7000
    // Rechecks every 20 ms for up to 7 seconds; check is evaluated again on the next line, so the
    // assertion reflects its latest value.
    while (!check && System.currentTimeMillis < end) Thread.sleep(20)
    assertTrue(check)
  }

  def configFile(mimeType: String, bytes: Array[Byte]): ConfigFile =
    ConfigFile.newBuilder.setMimeType(mimeType).setFile(ByteString.copyFrom(bytes)).build

  def properties(text: String): ConfigFile = configFile("text/properties", text.getBytes("UTF-8"))

  /**
   * Read relative to the working directory, like the reply file, so tests must run from the
   * project root.
   */
  def sampleConfig: ConfigFile = configFile("text/properties", Files.readAllBytes(Paths.get("stubs/endpoint.properties")))

  def request(name: String): CommandRequest = CommandRequest.newBuilder.setCommand(Command.newBuilder.setName(name)).build

  /**
   * If two measurements share a name, toMap keeps the last one.
   */
  def values(batch: MeasurementBatch): Map[String, Double] = batch.getMeasList.asScala.map(m => m.getName -> m.getDoubleVal).toMap
}
