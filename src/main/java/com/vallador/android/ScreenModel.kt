package com.vallador.android

/** The state the screen shows besides the page's own: the connection state, sent to the page as an event. */
object ScreenModel {
	/** Set by the screen to reach the page; events sent before then are dropped. */
	@Volatile
	var events: EventEmitter = EventEmitter { _, _ -> }

	fun publishConnectionState(state: Any?) {
		events.emit("connection-state", state)
	}
}
