/*
 * A LifecycleOwner with nothing added; SearchFlowFragment implements it.
 */
package screens

import androidx.lifecycle.LifecycleOwner

interface ScreenLifecycleOwner : LifecycleOwner
