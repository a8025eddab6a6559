// Stand-in for the SCADA host's client: this bundle only passes it on.
package org.peldetia.reef.client

trait Client
