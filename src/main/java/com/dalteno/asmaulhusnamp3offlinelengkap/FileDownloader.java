/*
 * Two threads share two volatile fields: onStartCommand runs on the main thread and onHandleIntent
 * handles one request at a time on the service's worker thread. While a transfer runs,
 * downloadingUri names its source, so a CANCEL intent with a matching EXTRA_FROM_URI sets
 * cancelled. The copy loop reads cancelled before each read. Each outcome is announced with an
 * intent built by result, and listeners tell requests apart only by the URI and path extras.
 */
package com.dalteno.asmaulhusnamp3offlinelengkap;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * then DOWNLOADED, CANCELLED or ERROR with both extras. The body goes to a ".part" file beside the
 * target and is renamed only when complete, so a cancelled or failed download leaves no file.
 */
public class FileDownloader extends IntentService {

    /**
     * Sent as an intent action, whereas a download request carries no action at all.
     */
    static final String ACTION_CANCEL =
            "com.dalteno.asmaulhusnamp3offlinelengkap.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING =
            "com.dalteno.asmaulhusnamp3offlinelengkap.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED =
            "com.dalteno.asmaulhusnamp3offlinelengkap.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED =
            "com.dalteno.asmaulhusnamp3offlinelengkap.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR =
            "com.dalteno.asmaulhusnamp3offlinelengkap.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.FROM_URI";
    static final String EXTRA_TO_PATH =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.TO_PATH";
    static final String EXTRA_AUTOPLAY =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.AUTOPLAY";
    static final String EXTRA_OVERWRITE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.OVERWRITE";
    static final String EXTRA_ERROR_MESSAGE =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.ERROR_MESSAGE";
    static final String EXTRA_ACCEPT_HEADER =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.dalteno.asmaulhusnamp3offlinelengkap.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The running download, read and cancelled from the main thread by onStartCommand.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here, on the main thread, because onHandleIntent runs one request at a
     * time and would only see it after the download. The transfer stops at its next read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL for another URI, or one that arrives while nothing downloads, is ignored, so it
        // is never applied to a later request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
                && downloadingUri != null && downloadingUri.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any intent with a non-null action is dropped here, so a download request must be sent
        // without one.
        if (intent == null || intent.getAction() != null) {
            return; // CANCEL was handled in onStartCommand
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final File target = new File(toPath);
        final File part = new File(toPath + ".part");
        // An existing target counts as done: DOWNLOADED goes out at once, with the autoplay flag,
        // and no DOWNLOADING comes before it.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            sendBroadcast(result(BROADCAST_DOWNLOADED, fromUri, toPath)
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false)));
            return;
        }
        // The flag is reset before the URI is published, so a cancel left over from an earlier
        // download can't stop this one. A cancel matching this URI after the next line still takes
        // effect.
        cancelled = false;
        downloadingUri = fromUri;
        sendBroadcast(result(BROADCAST_DOWNLOADING, fromUri, toPath));
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            final String contentType = connection.getContentType();
            // Only the media type is kept and lowercased: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", which is then matched against the refused list.
            final String mimeType = contentType == null ? ""
                    : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            final ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Any 2xx code passes. A 404, for example, gives 404 / 100 = 4 and the message "404
            // Not Found".
            if (code / 100 != 2) {
                error = getString(R.string.download_failed, code + " " + connection.getResponseMessage());
            } else if (refused != null && refused.contains(mimeType)) {
                error = getString(R.string.download_refused_type, mimeType);
            } else {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // Cancelling ends the loop before the stream's end, leaving a partial ".part"
                    // file behind.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException e) {
            error = getString(R.string.download_failed, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared once the transfer is over, so a CANCEL that arrives later no longer matches.
            downloadingUri = null;
        }
        // Because of short-circuiting, the rename is tried only when the download was neither
        // cancelled nor failed. A failed rename is reported as ERROR with the target path in the
        // message.
        if (cancelled || error != null || !part.renameTo(target)) {
            part.delete();
            if (cancelled) {
                sendBroadcast(result(BROADCAST_CANCELLED, fromUri, toPath));
            } else {
                sendBroadcast(result(BROADCAST_ERROR, fromUri, toPath).putExtra(EXTRA_ERROR_MESSAGE,
                        error != null ? error : getString(R.string.download_failed, toPath)));
            }
        } else {
            sendBroadcast(result(BROADCAST_DOWNLOADED, fromUri, toPath)
                    .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false)));
        }
    }

    /**
     * Each broadcast carries the default category and both the source URI and the target path.
     */
    private static Intent result(final String action, final String fromUri, final String toPath) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        return intent;
    }
}
