/*
 * Checks how DessChannelFactory.loadConfig turns a list of config files into polling requests and
 * a command map, how a MultiDoubleRequest reads an indexed reply, and that a channel built on
 * SimulatedFactory answers a poll. Each test builds its config files in memory through
 * TestSupport, so no file on disk is read.
 */
package org.peldetia.freedm.dess

import org.junit.Test
import org.junit.Assert._
import org.peldetia.freedm.dess.TestSupport._
import org.peldetia.reef.client.service.proto.Measurements.MeasurementBatch

class ConfigTest {

  @Test def loadsTheFirstPropertiesFile(): Unit = {
    // Only a "text/properties" file counts, so this XML file is skipped; so is the last properties
    // file, because only the first readable one is used and "command.c=d" never reaches the map.
    val xml = configFile("text/xml", "command.a=b".getBytes)
    val (requests, commands) = DessChannelFactory.loadConfig(List(xml, properties(
      "meas.single.get_soc=soc\nmeas.multi.get_charger_v_out.1=v1\nmeas.multi.get_charger_v_out.2=v2\ncommand.set_charge=charge"),
      properties("command.c=d")))
    assertEquals(Set(SimpleDoubleRequest("get_soc", "soc"), MultiDoubleRequest("get_charger_v_out", Map(1 -> "v1", 2 -> "v2"))),
      requests.toSet)
    // The command map is keyed by the property's value: "command.set_charge=charge" gives "charge"
    // -> "set_charge".
    assertEquals(Map("charge" -> "set_charge"), commands)
  }

  @Test def requestRules(): Unit = {
    val (requests, _) = DessChannelFactory.loadConfig(List(properties(
      "meas.single.v=s\nmeas.multi.v.1=m1\nmeas.multi.w.3=w3\nmeas.multi.x.one=x\nmeas.multi.y.1.2=y\nmeas.single.z.1=z")))
    // Each dropped line here shows a rule: "single.v" is left out once "multi.v" exists, "x.one"
    // has a non-numeric index, "y.1.2" has two indexes, and "single.z.1" puts an index on a single
    // request.
    assertEquals(Set(MultiDoubleRequest("v", Map(1 -> "m1")), MultiDoubleRequest("w", Map(3 -> "w3"))), requests.toSet)
  }

  @Test def noReadablePropertiesFileGivesNothing(): Unit = {
    for (configs <- List(Nil, List(configFile("text/xml", "meas.single.a=b".getBytes)), List(properties("a=\\uZZZZ"))))
      assertEquals((Nil, Map()), DessChannelFactory.loadConfig(configs))
  }

  @Test def indexedRepliesKeepTheWellFormedPairs(): Unit = {
    val result = MultiDoubleRequest("get_charger_v_out", Map(1 -> "a", 2 -> "b", 3 -> "c", 5 -> "e"))
      .interpret("[1] 48.1 [2] volts [4] 7 [5]")
    assertEquals(Map("a" -> 48.1), result.right.get.map(m => m.getName -> m.getDoubleVal).toMap)
  }

  @Test def simulatedConsoleAnswersItsSixCommands(): Unit = {
    val batches = new Recorder[MeasurementBatch]
    val config = properties("meas.single.get_soc=soc\nmeas.single.get_inverter_w_out_total=inverter\n" +
      "meas.single.get_charger_w_out_total=charger\nmeas.multi.get_charger_v_out.2=v2\n" +
      "meas.multi.get_charger_i_out.1=i1\nmeas.multi.get_cell_capacity.16=cell16")
    // One direct poll() is enough; the six configured names must all appear in the single batch it
    // publishes.
    new DessChannelFactory("simulated", 0, SimulatedFactory, batches, List(config)).buildChannel.poll()
    assertEquals(Set("soc", "inverter", "charger", "v2", "i1", "cell16"), values(batches.seen.head).keySet)
  }
}
