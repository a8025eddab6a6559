// Stand-in for scalamodules (not served): registers a service through the OSGi BundleContext.
package com.weiglewilczek

import java.util.Hashtable
import scala.reflect.ClassTag
import org.osgi.framework.{ BundleContext, ServiceRegistration }

package object scalamodules {

  def interface[I](implicit tag: ClassTag[I]): Class[I] = tag.runtimeClass.asInstanceOf[Class[I]]

  implicit class RichBundleContext(context: BundleContext) {
    def createService[S <: AnyRef](service: S, property: (String, Any), serviceInterface: Class[_ >: S]): ServiceRegistration[_] = {
      val properties = new Hashtable[String, Any]()
      properties.put(property._1, property._2)
      context.registerService(serviceInterface.getName, service, properties)
    }
  }
}
