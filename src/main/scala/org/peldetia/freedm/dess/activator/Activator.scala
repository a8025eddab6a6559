/*
 * Builds a resizing thread pool, an IO service and a DESS console protocol manager when the
 * activator is constructed, publishes the manager as an OSGi Protocol service on start, and on
 * stop closes all three in reverse order.
 */
package org.peldetia.freedm.dess.activator

import com.weiglewilczek.scalamodules._
import com.weiglewilczek.slf4s.Logging

import org.osgi.framework.{ BundleActivator, BundleContext }
import net.agileautomata.executor4s._
import net.agileautomata.nio4s.IoService
import org.peldetia.freedm.dess.DessConsoleProtocolManager
import org.peldetia.reef.protocol.api.Protocol

class Activator extends BundleActivator with Logging {

  val executor = Executors.newResizingThreadPool(30 seconds)
  val service = IoService()

  logger.info("Loading ChargePoint bundle")
  val protocol = new DessConsoleProtocolManager(executor, service)

  final override def start(context: BundleContext) {
    logger.info("Starting bundle: name: " + context.getBundle().getSymbolicName() + ", id: " + context.getBundle().getBundleId())
    // Registered under the Protocol interface with a "protocol" property holding the manager's
    // name.
    context.createService(protocol, "protocol" -> protocol.name, interface[Protocol])
  }

  final override def stop(context: BundleContext) {
    logger.info("Stopping bundle: name: " + context.getBundle().getSymbolicName() + ", id: " + context.getBundle().getBundleId())
    // Close the manager before shutting down the IO service and executor it was built with.
    protocol.close()
    service.shutdown()
    executor.shutdown()
  }

}
