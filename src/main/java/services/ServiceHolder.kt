/*
 * Wraps one Service; BaseFragment builds it from the current service for each adapter.
 */
package services

import com.evsanor.pressreader.android.core.Service

class ServiceHolder(val service: Service)
