package com.vallador.android

import android.app.job.JobParameters
import android.app.job.JobService
import app.sync.JobCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs the scheduled upload work in the application's scope.
 */
class UploadJob : JobService() {
	/** The run under way, cancelled when the system stops the job. */
	private var run: Job? = null

	override fun onStartJob(parameters: JobParameters): Boolean {
		val app = application as ValladorApplication
		run = app.scope.launch {
			(JobCoroutine(app, this@UploadJob, parameters, null, 0) as suspend CoroutineScope.() -> Unit)(this)
		}
		// True tells the system the work continues asynchronously after this returns.
		return true
	}

	/**
	 * True asks the system to reschedule the job when it is stopped.
	 */
	override fun onStopJob(parameters: JobParameters): Boolean {
		run?.cancel()
		return true
	}
}
