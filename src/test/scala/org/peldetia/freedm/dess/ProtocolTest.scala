package org.peldetia.freedm.dess

import java.util.concurrent.{ RejectedExecutionException, ScheduledThreadPoolExecutor }
import scala.collection.JavaConverters._
import scala.concurrent.duration._
import org.junit.{ After, Test }
import org.junit.Assert._
import net.agileautomata.executor4s.{ Executor, Timer }
import net.agileautomata.nio4s.IoService
import org.peldetia.freedm.dess.TestSupport._
import org.peldetia.freedm.dess.activator.Activator
import org.peldetia.reef.client.service.proto.Commands.CommandStatus
import org.peldetia.reef.client.service.proto.Commands.CommandStatus.{ NOT_SUPPORTED, SUCCESS }
import org.peldetia.reef.client.service.proto.FEP.{ CommChannel, EndpointConnection, IpPort }
import org.peldetia.reef.client.service.proto.FEP.CommChannel.State.{ CLOSED, OPEN }
import org.peldetia.reef.client.service.proto.FEP.EndpointConnection.State.{ COMMS_DOWN, COMMS_UP, ERROR }
import org.peldetia.reef.client.service.proto.Measurements.{ Measurement, MeasurementBatch }
import org.peldetia.reef.client.service.proto.Model.ConfigFile
import org.peldetia.reef.protocol.api.Protocol
import standin.{ DessConsole, Fep }

class ProtocolTest {

  /**
   * The reply file is read relative to the working directory, so tests must run from the project
   * root.
   */
  val replies = DessConsole.load("stubs/replies.properties")
  /**
   * Port 0 lets the OS pick a free port; tests read it back through localPort.
   */
  val console = new DessConsole(0, replies)
  /**
   * JUnit creates a new ProtocolTest for each test, so these recorders start empty in every test.
   */
  val channelStates = new Recorder[CommChannel.State]
  val states = new Recorder[EndpointConnection.State]
  val batches = new Recorder[MeasurementBatch]
  val statuses = new Recorder[CommandStatus]

  @After def closeConsole(): Unit = console.close()

  // Records the interval asked for and polls after delay instead.
  class ScheduleExecutor(delay: FiniteDuration) extends Executor(new ScheduledThreadPoolExecutor(2)) {
    /**
     * Volatile because the test thread reads it while the manager sets it from its own thread.
     */
    @volatile var interval = Option.empty[FiniteDuration]
    override def scheduleWithFixedOffset(interval: FiniteDuration)(body: => Unit): Timer = {
      this.interval = Some(interval)
      super.scheduleWithFixedOffset(delay)(body)
    }
  }

  /**
   * The hour-long default delay keeps the timer from polling during a test, leaving poll() calls
   * under the test's control.
   */
  def manager(delay: FiniteDuration = 1.hour) = new DessConsoleProtocolManager(new ScheduleExecutor(delay), IoService())

  def channel(name: String, port: Int) =
    CommChannel.newBuilder.setName(name).setIp(IpPort.newBuilder.setAddress("127.0.0.1").setPort(port)).build

  def endpoint(protocol: Protocol, channelName: String = "c1") =
    // The client is passed as null; these tests never need one.
    protocol.addEndpoint("e1", channelName, List(sampleConfig), batches, states, null)

  def polledEndpoint(protocol: Protocol) = {
    protocol.addChannel(channel("c1", console.localPort), channelStates, null)
    // The cast gives access to poll(), which the CommandHandler returned by addEndpoint does not
    // expose.
    val end = endpoint(protocol).asInstanceOf[DessEndpoint]
    end.poll()
    end
  }

  @Test def bundleLifecycle(): Unit = {
    val activator = new Activator
    val (felix, protocol) = Fep.start(activator)
    assertSame(activator.protocol, protocol)
    polledEndpoint(protocol)
    felix.stop()
    felix.waitForStop(10000)
    // Stopping Felix takes the endpoint down and closes its channel, in that recorded order.
    assertEquals(List(COMMS_UP, COMMS_DOWN), states.seen)
    assertEquals(List(OPEN, CLOSED), channelStates.seen)
    try {
      // After Felix stops, the executor has been shut down, so a ScheduledThreadPoolExecutor
      // rejects any new task with RejectedExecutionException.
      activator.executor.scheduleWithFixedOffset(1L.seconds)(())
      fail("executor still running")
    } catch { case ex: RejectedExecutionException => }
  }

  @Test def channelsAreReplacedAndRemoved(): Unit = {
    val protocol = manager()
    // Port 1 has no console; polledEndpoint then adds "c1" again at the console's port, and
    // COMMS_UP shows the second definition replaced the first.
    protocol.addChannel(channel("c1", 1), channelStates, null)
    polledEndpoint(protocol)
    assertEquals(List(COMMS_UP), states.seen)
    protocol.removeChannel("c1")
    endpoint(protocol)
    // COMMS_DOWN follows the channel removal, and ERROR follows the new endpoint whose channel
    // "c1" no longer exists.
    assertEquals(List(COMMS_UP, COMMS_DOWN, ERROR), states.seen)
  }

  @Test def endpointPollsEveryFiveSecondsAndIsReplaced(): Unit = {
    val executor = new ScheduleExecutor(100.millis)
    val protocol = new DessConsoleProtocolManager(executor, IoService())
    protocol.addChannel(channel("c1", console.localPort), channelStates, null)
    assertTrue(endpoint(protocol).isInstanceOf[DessEndpoint])
    // The manager asks for a five-second interval; the ScheduleExecutor polls every 100 ms
    // instead, so batches arrive quickly.
    assertEquals(Some(5.seconds), executor.interval)
    eventually(batches.seen.nonEmpty)
    // the console serves one connection at a time, so the new endpoint polls only once the old one closed
    val newBatches = new Recorder[MeasurementBatch]
    protocol.addEndpoint("e1", "c1", List(sampleConfig), newBatches, new Recorder, null)
    // Adding "e1" again reports the old endpoint as COMMS_DOWN before addEndpoint returns.
    assertEquals(COMMS_DOWN, states.seen.last)
    eventually(newBatches.seen.nonEmpty)
    protocol.close()
  }

  @Test def endpointOnUnknownChannelReportsErrorAndLogsCommands(): Unit = {
    val handler = endpoint(manager(), "c9")
    assertEquals(List(ERROR), states.seen)
    handler.issue(request("charge"), statuses)
    // A command on an endpoint without a channel publishes no status at all.
    assertEquals(Nil, statuses.seen)
  }

  @Test def pollPublishesConfiguredMeasurements(): Unit = {
    polledEndpoint(manager())
    assertEquals(List(COMMS_UP), states.seen)
    assertEquals(List(OPEN), channelStates.seen)
    val batch = batches.seen.head
    // Published names carry a "dess." prefix and the values come from the stub reply file, so
    // changing either file changes this map.
    assertEquals(Map("dess.soc" -> 0.82, "dess.inverter.w_out" -> 1520.5,
      "dess.charger1.v_out" -> 48.1, "dess.charger2.v_out" -> 47.9,
      "dess.charger1.i_out" -> 10.2, "dess.charger2.i_out" -> 9.8), values(batch))
    assertTrue(batch.getMeasList.asScala.forall(m => m.getUnit == "raw" && m.getType == Measurement.Type.DOUBLE))
  }

  @Test def lostConsoleIsReconnected(): Unit = {
    val end = polledEndpoint(manager())
    console.close()
    end.poll()
    // The poll after the console closed notices the lost connection, reporting the endpoint down
    // and the channel closed.
    assertEquals(List(COMMS_UP, COMMS_DOWN), states.seen)
    assertEquals(List(OPEN, CLOSED), channelStates.seen)
    end.poll() // the connect fails: the endpoint stays down
    assertEquals(List(COMMS_UP, COMMS_DOWN), states.seen)
    val again = new DessConsole(console.localPort, replies)
    // A new console on the same port lets the next poll reconnect; closing it in finally keeps it
    // from outliving the test.
    try end.poll() finally again.close()
    assertEquals(List(COMMS_UP, COMMS_DOWN, COMMS_UP), states.seen)
    assertEquals(List(OPEN, CLOSED, OPEN), channelStates.seen)
    // Only the first and last polls got replies, so exactly two batches were published.
    assertEquals(2, batches.seen.size)
  }

  def dessChannel(config: ConfigFile) =
    // Builds a channel straight from the factory over TCP, skipping the protocol manager, to test
    // command mapping and reply parsing on their own.
    new DessChannelFactory("127.0.0.1", console.localPort, new TcpConnectionFactory(IoService()), batches, List(config)).buildChannel

  @Test def commandsAreRefusedByTheEndpointAndMappedByTheChannel(): Unit = {
    val protocol = manager()
    protocol.addChannel(channel("c1", console.localPort), channelStates, null)
    endpoint(protocol).issue(request("charge"), statuses)
    val dess = dessChannel(sampleConfig)
    dess.issue(request("charge"), statuses)
    dess.issue(request("discharge"), statuses)
    dess.close()
    // The endpoint refuses "charge", the channel maps "charge" to "set_charge" and reports
    // SUCCESS, and "discharge" has no mapping.
    assertEquals(List(NOT_SUPPORTED, SUCCESS, NOT_SUPPORTED), statuses.seen)
    // Only the mapped command reaches the console; refused commands send nothing.
    assertEquals(List("set_charge"), console.received.asScala.toList)
  }

  @Test def unparsableRepliesLoseOnlyTheirMeasurements(): Unit = {
    for (config <- List("meas.single.get_soc=soc\nmeas.single.get_temperature=t", "meas.single.get_temperature=t")) {
      val channel = dessChannel(properties(config))
      try channel.poll() finally channel.close()
    }
    // The first poll publishes soc without the unparsable temperature; the second, with only
    // temperature configured, publishes no batch at all, so one batch is seen.
    assertEquals(List(Map("soc" -> 0.82)), batches.seen.map(values))
  }

  @Test def removedEndpointStopsPolling(): Unit = {
    val protocol = manager(100.millis)
    protocol.addChannel(channel("c1", console.localPort), channelStates, null)
    endpoint(protocol)
    eventually(batches.seen.nonEmpty)
    protocol.removeEndpoint("e1")
    // Removing an unknown endpoint is expected to pass without an exception.
    protocol.removeEndpoint("e9")
    val polled = batches.seen.size
    // Five 100 ms polling intervals pass; an unchanged batch count shows the timer was stopped.
    Thread.sleep(500)
    assertEquals(polled, batches.seen.size)
    assertEquals(List(COMMS_UP, COMMS_DOWN), states.seen)
    assertEquals(List(OPEN, CLOSED), channelStates.seen)
  }
}
