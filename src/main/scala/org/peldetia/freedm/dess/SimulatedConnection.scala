/*
 * Stands in for a device link: each query name returns random values in [0, 1), either one number
 * or labelled lists like "[1] 0.42 [2] 0.87".
 */
package org.peldetia.freedm.dess

object SimulatedFactory extends ConnectionFactory {
  def buildConnection(address: String, port: Int): DessConnection = new SimulatedConnection

  class SimulatedConnection extends DessConnection {

    def sendCommand(cmd: String): String = {
      // Surrounding whitespace is trimmed first; any other command matches no case and throws a
      // MatchError.
      cmd.trim match {
        case "get_soc" => util.Random.nextDouble.toString
        case "get_inverter_w_out_total" => util.Random.nextDouble.toString
        case "get_charger_w_out_total" => util.Random.nextDouble.toString
        case "get_charger_v_out" => (1 to 2).map { i => "[" + i + "] " + util.Random.nextDouble() }.mkString(" ")
        case "get_charger_i_out" => (1 to 2).map { i => "[" + i + "] " + util.Random.nextDouble() }.mkString(" ")
        case "get_cell_capacity" => (1 to 16).map { i => "[" + i + "] " + util.Random.nextDouble() }.mkString(" ")
      }
    }

    def close(): Unit = {}
  }
}
