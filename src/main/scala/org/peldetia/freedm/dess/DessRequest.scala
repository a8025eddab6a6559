/*
 * Turns text replies to DESS commands into measurements. Each request holds the command to send
 * and parses its reply, returning Left with the raw reply when parsing throws. Single replies
 * parse as one double; multi replies parse as index/value pairs that measNames maps to measurement
 * names.
 */
package org.peldetia.freedm.dess

import org.peldetia.reef.client.service.proto.Measurements.{ Quality, Measurement }

object DessRequest {
  /**
   * Stamps the current wall time, unit "raw" and a default Quality on every value.
   */
  def simpleDouble(name: String, v: Double): Measurement = {
    Measurement.newBuilder().setName(name)
      .setType(Measurement.Type.DOUBLE)
      .setDoubleVal(v)
      .setQuality(Quality.newBuilder)
      .setUnit("raw")
      .setTime(System.currentTimeMillis).build
  }
}

trait DessRequest {
  def command: String

  def interpret(result: String): Either[String, List[Measurement]]

  override def toString(): String = {
    "DessRequest(" + command + ")"
  }
}

abstract class BaseDessRequest(cmd: String) extends DessRequest {
  def command = cmd
}

case class MultiDoubleRequest(cmd: String, measNames: Map[Int, String]) extends BaseDessRequest(cmd) {
  def interpret(result: String): Either[String, List[Measurement]] = {
    try {
      val vmap = MultiDoubleRequest.dessMultiInterpret(result)
      // Reply indexes without a configured name are dropped, as are names whose index is missing;
      // e.g. reply "[1] 2.5 [3] 4" with Map(1 -> "a") gives only a = 2.5.
      val measList = measNames.flatMap { case (k, name) => vmap.get(k).map(v => DessRequest.simpleDouble(name, v)) }
      Right(measList.toList)
    } catch {
      case ex: Exception => Left(result)
    }
  }

  override def toString(): String = {
    "MultiDoubleRequest(" + command + ")"
  }
}
object MultiDoubleRequest {
  // reads space separated pairs of an index (wrapped in one character on each side) and a value,
  // skipping pairs that don't parse
  def dessMultiInterpret(s: String): Map[Int, Double] = {
    s.split(" ").toList.grouped(2).flatMap { pair =>
      if (pair.size == 2) {
        val t = pair.head.trim
        try {
          // Strips one character from each end, so "[12]" gives 12; a one-character token throws
          // and its pair is skipped.
          val i = t.substring(1, t.length - 1).toInt
          val d = pair(1).toDouble
          Some(i -> d)
        } catch {
          case ex: Exception => None
        }
      } else {
        None
      }
    }.toMap
  }
}

case class SimpleDoubleRequest(cmd: String, measName: String) extends BaseDessRequest(cmd) {
  def interpret(result: String): Either[String, List[Measurement]] = {
    try {
      val d = result.toDouble
      Right(List(DessRequest.simpleDouble(measName, d)))
    } catch {
      case ex: Exception => Left(result)
    }
  }

  override def toString(): String = {
    "SimpleDoubleRequest(" + command + ", " + measName + ")"
  }
}
