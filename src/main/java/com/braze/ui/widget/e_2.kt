package com.braze.ui.widget

import app.AppContext

object e_2 {
    /** The current service. */
    fun a() = AppContext.get().serviceManager().getCurrentService()
}
