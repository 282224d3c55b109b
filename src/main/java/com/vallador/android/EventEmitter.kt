package com.vallador.android

/** Sends one event, a name and its payload, to the page. */
fun interface EventEmitter {
	fun emit(event: String, payload: Any?)
}
