package com.evsanor.pressreader.android.view

import android.view.View

// Constructed by VideoView and used by nothing yet.
class ViewListener(val view: View, val case: Int)
