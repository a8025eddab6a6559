// Stand-in for the SCADA host's optional accessors on its messages.
package org.peldetia.reef.client.service.proto

import org.peldetia.reef.client.service.proto.Model.ConfigFile

object OptionalProtos {
  implicit class OptConfigFile(config: ConfigFile) {
    def mimeType: Option[String] = if (config.hasMimeType) Some(config.getMimeType) else None
  }
}
