package app.sync

import android.app.Activity
import android.os.Build
import android.os.Trace
import fonts.TypefaceFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import logging.LogHelper
import recreation.ActivityRestarter
import recreation.CallbackAction
import recreation.RecreationCallbacks
import tasks.DeferredTask
import tracing.TraceUtils

/**
 * The type of target must match kind, or the cast in that branch throws ClassCastException.
 */
class BackgroundTask(val kind: Int, val target: Any?) : Runnable {
	override fun run() {
		when(kind){
			0 -> {
                val tok = target as String
                try {
                    val conn = (URL("https://service.example/api/user/sign-out/").openConnection() as HttpURLConnection).apply {
                        connectTimeout = 5_000
                        readTimeout = 5_000
                        requestMethod = "POST"
                        setRequestProperty("Authorization", "Bearer $tok")
                        setRequestProperty("Content-Type", "application/json")
                        doOutput = true
                    }
                    // Sends an empty JSON object as the body.
                    conn.outputStream.use { it.write("{}".toByteArray()) }
                    // Reading the response code waits for the server's reply; the value itself is
                    // ignored.
                    conn.responseCode
                    conn.disconnect()
                } catch (e: IOException) {
                    // Only IOException is caught; other exceptions leave run().
                    LogHelper.error("Signing out on the server failed: ", e.message, "Api")
                }
            }
			1 -> {
				val it = target as androidx.activity.i_2
				val task = it.b
				// Clearing b after running means the task runs at most once; if it throws, b stays
				// set.
				if (task != null) {
					task.run()
					it.b = null
				}
			}
			2 -> {
				DeferredTask.execute(target as DeferredTask)
			}
			3 -> {
				val loader = target as androidx.emoji2.text.t_2
				synchronized(loader.d) {
					// With no h there is nobody to report to, so nothing is loaded.
					if (loader.h == null) {
						return
					}
				}
				// Any failure while loading the font is reported to the callback instead of the metadata.
				val throwable = try {
					val fontInfo = loader.b()
					val resultCode = fontInfo.resultCode
					if (resultCode == 2) {
						synchronized(loader.d) {
						}
					}
					// Any non-zero result code ends up in the catch below and goes to A instead of
					// B.
					if (resultCode != 0) {
						throw RuntimeException(
							"fetchFonts result is not OK. ($resultCode)"
						)
					}
					val metadata = try {
						Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
						TraceUtils.beginSection("TypefaceCompat.createFromFontInfo")
						val typeface = try {
							TypefaceFactory.impl.m(loader.a, arrayOf(fontInfo), 0)
						} finally {
							Trace.endSection()
						}
						val buffer = androidx.emoji2.text.k_2.y(loader.a, fontInfo.uri)
						if (buffer == null || typeface == null) {
							throw RuntimeException("Unable to open file.")
						}
						try {
							Trace.beginSection("EmojiCompat.MetadataRepo.create")
							PaymentTerminalService(
								typeface,
								androidx.emoji2.text.k_2.F(buffer))
						} finally {
							Trace.endSection()
						}
					} finally {
						Trace.endSection()
					}
					// h is read again under the same lock, so a result is dropped if h was cleared
					// meanwhile.
					synchronized(loader.d) {
						loader.h?.B(metadata)
					}
					// a() runs on both the success and the failure path.
					loader.a()
					return
				} catch (th: Throwable) {
					th
				}
				synchronized(loader.d) {
					loader.h?.A(throwable)
				}
				loader.a()
			}
			4 -> {
				val owner = target as androidx.lifecycle.y_2
				val registry = owner.f
				// ON_PAUSE is dispatched only when b is zero.
				if (owner.b == 0) {
					owner.c = true
					registry.d(androidx.lifecycle.l_2.ON_PAUSE)
				}
				// ON_STOP needs c, which is set here or on an earlier run, so it never precedes a
				// pause.
				if (owner.a == 0 && owner.c) {
					registry.d(androidx.lifecycle.l_2.ON_STOP)
					owner.d = true
				}
			}
			5 -> {
				val activity = target as Activity
				// A finishing activity is never recreated.
				if (!activity.isFinishing) {
					val handler = ActivityRestarter.mainHandler
					val relaunchMethod = ActivityRestarter.relaunchMethod
					val sdk = Build.VERSION.SDK_INT
					if (sdk >= 28) {
						activity.recreate()
					} else {
						// Relaunch through the activity thread when the reflective hooks are available,
						// otherwise fall back to a plain recreate.
						if ((sdk != 26 && sdk != 27 || relaunchMethod != null) &&
							(ActivityRestarter.stopActivityMethod != null || ActivityRestarter.stopActivityFallbackMethod != null)
						) {
							try {
								val token = ActivityRestarter.tokenField.get(activity)
								if (token != null) {
									val activityThread = ActivityRestarter.activityThreadField.get(activity)
									if (activityThread != null) {
										val application = activity.application
										val callbacks = RecreationCallbacks(activity)
										application.registerActivityLifecycleCallbacks(callbacks)
										handler.post(CallbackAction(callbacks, token, 0))
										// relaunchMethod is used only on 26 and 27, where the
										// condition above guarantees it is non-null.
										val needsRelaunch = sdk == 26 || sdk == 27
										try {
											if (needsRelaunch) {
												relaunchMethod.invoke(activityThread, token, null, null, 0, false, null, null, false, false)
											} else {
												activity.recreate()
											}
										} finally {
											// Posted in finally, so the callbacks are removed even
											// when relaunch or recreate throws.
											handler.post(CallbackAction(application, callbacks, 1, false))
										}
										return
									}
								}
							} catch (ignored: Throwable) {
							}
						}
						// Reached when the hooks are missing, token or thread is null, or
						// reflection throws.
						activity.recreate()
					}
				}
            }
		}
	}
}
