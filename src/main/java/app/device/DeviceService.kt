package app.device

import android.content.Context

/** The device's own services for the printer bridge; it offers none yet. */
class DeviceService(@Suppress("UNUSED_PARAMETER") context: Context)
