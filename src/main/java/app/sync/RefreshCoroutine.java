/*
 * Runs one of seventeen actions on the application reached through a ChannelBridge, chosen by
 * kind. Most kinds refresh invoices. Kind 11 acts on an available app update, and the normalized
 * kind 16 starts the update download. invoke builds a fresh instance through create and runs
 * invokeSuspend on it at once, so each call starts from a new instance.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;

import java.io.File;

import org.json.JSONObject;

public final class RefreshCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int kind;
    public final app.sync.ChannelBridge bridge;

    public RefreshCoroutine(app.sync.ChannelBridge channelBridge, Continuation continuation, int kind) {
        super(2, continuation);
        this.kind = kind;
        this.bridge = channelBridge;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        CoroutineScope coroutineScope = (CoroutineScope) scope;
        Continuation completion = (Continuation) continuation;
        ((RefreshCoroutine) create(coroutineScope, completion)).invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Kinds outside 0..15 are recreated as kind 16.
        return new RefreshCoroutine(bridge, continuation, kind >= 0 && kind <= 15 ? kind : 16);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // If the resumed result holds a failure, its exception is rethrown before any action runs.
        ResultKt.throwOnFailure(result);
        // Kind 11 opens the pending update, kinds other than 0..15 start the update download.
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
                // Every kind here makes the same call; false is passed unchanged to refresh.
                bridge.application.invoiceManager().refresh(false);
                return Unit.INSTANCE;
            case 11: {
                AppUpdater updater = bridge.application.updateManager();
                JSONObject updateInfo = updater.updateInfo;
                // Nothing happens when no update info is held.
                if (updateInfo != null) {
                    if (Intrinsics.areEqual(updateInfo.optString("download_link_type"), "external")) {
                        String link = updateInfo.optString("external_download_link");
                        // An external link that is empty after optString is ignored; otherwise it
                        // is opened through a VIEW intent as a new task.
                        if (link.length() > 0) {
                            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(link));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            updater.context.startActivity(intent);
                        }
                    } else {
                        File apk = updater.downloadedApk;
                        if (apk != null) {
                            // A recorded APK that no longer exists on disk clears the download
                            // state, so the installer is not opened for it.
                            if (!apk.exists()) {
                                updater.downloadedApk = null;
                                updater.downloadedVersion = "";
                            } else if (!updater.context.getPackageManager().canRequestPackageInstalls()) {
                                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                        Uri.parse("package:" + updater.context.getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                updater.context.startActivity(intent);
                            } else {
                                Context context = updater.context;
                                // The APK is shared through a FileProvider whose authority is the
                                // package name plus ".files", and the read grant lets the
                                // installer open the content URI.
                                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".files", apk);
                                Intent intent = new Intent("android.intent.action.VIEW")
                                        .setDataAndType(uri, "application/vnd.android.package-archive");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                updater.context.startActivity(intent);
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
            default:
                bridge.application.updateManager().downloadUpdate();
                return Unit.INSTANCE;
        }
    }
}
