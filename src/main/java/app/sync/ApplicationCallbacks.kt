package app.sync

import com.vallador.android.ValladorApplication

/** The application's session and upload callbacks: [SessionEventTask] of the given kind. */
fun ApplicationCallback(kind: Int, application: ValladorApplication): () -> Unit {
    val task = SessionEventTask(kind, application)
    return { task.invoke() }
}

/** The application's upload-scheduling and update-notice callbacks: [AppUploadScheduler] of the given kind. */
fun ApplicationListener(application: ValladorApplication, kind: Int): (Any?) -> Unit {
    val listener = AppUploadScheduler(application, kind)
    return { value -> listener.invoke(value) }
}
