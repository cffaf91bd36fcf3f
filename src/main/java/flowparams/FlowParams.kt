/*
 * Carries an optional service source for a mode change; it is null by default.
 */
package flowparams

import content.ServiceSource

class FlowParams(val source: ServiceSource? = null)
