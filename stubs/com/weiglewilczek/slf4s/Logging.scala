// Stand-in for slf4s's Logging (served only for Scala 2.9): a logger for the class, over slf4j.
package com.weiglewilczek.slf4s

import org.slf4j.{ Logger, LoggerFactory }

trait Logging {
  protected lazy val logger: Logger = LoggerFactory.getLogger(getClass)
}
