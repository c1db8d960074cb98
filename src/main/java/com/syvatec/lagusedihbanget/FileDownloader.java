/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts. A start intent carries the source URI, target path, optional
 * accept header, refused MIME types and overwrite flag. onHandleIntent reads these, downloadFile
 * holds a Wi-Fi lock while Downloader fetches into the target, and DownloadListener turns its
 * progress callbacks into progress broadcasts. A cancel intent is acted on in onStartCommand on
 * the main thread, which sets the cancelled flags on the service and on the current listener. The
 * volatile fields therefore carry state between the two threads.
 */
package com.syvatec.lagusedihbanget;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    //- Event Broadcasting Fields -------------------------------------------------------------------
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    //-- Download Fields -----------------------------------------------------------------------------
    volatile DownloadListener downloadListener;
    /**
     * fromUri and timestamp describe the request being handled; they are null and 0 until the
     * first one is read in onHandleIntent.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    //-- Parameter Keys ------------------------------------------------------------------------------
    public static final String EXTRA_TIMESTAMP = "com.syvatec.lagusedihbanget.extra.TIMESTAMP";
    /**
     * Public so that callers can put their own values into request intents.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.syvatec.lagusedihbanget.extra.ACCEPT_HEADER";

    private static final String EXTRA_TO_PATH = "com.syvatec.lagusedihbanget.extra.TO_PATH";
    private static final String EXTRA_FROM_URI = "com.syvatec.lagusedihbanget.extra.FROM_URI";
    private static final String EXTRA_TOTAL_BYTES = "com.syvatec.lagusedihbanget.extra.TOTAL_BYTES";

    private static final String EXTRA_PROGRESS_BYTES = "com.syvatec.lagusedihbanget.extra.PROGRESS_BYTES";
    private static final String EXTRA_OVERWRITE = "com.syvatec.lagusedihbanget.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.syvatec.lagusedihbanget.extra.ERROR_MESSAGE";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.syvatec.lagusedihbanget.extra.UNACCEPTABLE_MIME_TYPES";

    //-- Event Action Broadcasts ---------------------------------------------------------------------
    private static final String ACTION_DOWNLOADED = "com.syvatec.lagusedihbanget.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_DOWNLOADING = "com.syvatec.lagusedihbanget.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.syvatec.lagusedihbanget.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_ERROR = "com.syvatec.lagusedihbanget.FileDownloader.broadcast.ERROR";

    /**
     * A cancel intent may carry EXTRA_FROM_URI and EXTRA_TIMESTAMP to target one request; with no
     * URI it cancels whatever is current.
     */
    private static final String ACTION_CANCEL = "com.syvatec.lagusedihbanget.FileDownloader.action.CANCEL";

    //-- FileDownloader Constructor ------------------------------------------------------------------
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running download so that the listener's next onProgress returns true to
        // Downloader.
        cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel without a timestamp, or before any request has a timestamp, always
                // passes; for example, a current timestamp of 500 and a cancel stamped 400 fails,
                // so that cancel is ignored.
                final boolean notOlder = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // A null URI cancels unconditionally; otherwise the URI must be non-empty, equal
                // the current fromUri and pass the timestamp check.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && notOlder)) {
                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    // Call stopSelf() so onDestroy is called and the service can clean up.
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent, cancels included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand. It is queued only so that the service
        // stops once the queue is empty.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, overwrite defaults to true.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            final File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes precedence, so a cancelled run reports CANCELLED even when a file
            // was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            // Missing source or target gives an error broadcast; fromUri may be null in it.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }


    //- Download Logic -----------------------------------------------------------------------------
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent params) {
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // When the target is a directory, the file name is guessed from the URI and the file
            // goes inside it.
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    toFile = new File(toFile, filename);
                }
            }

            // With overwrite off and the file present, nothing is fetched and the existing file is
            // returned, so the caller broadcasts DOWNLOADED without a DOWNLOADING.
            if (overwrite || !toFile.exists()) {
                final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // however the download ends.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // If acquiring the lock fails, the download still goes ahead without
                            // it.
                            e.printStackTrace();
                        }
                    }

                    broadcastDownloading(fromUri, toFile.getAbsolutePath(), params);

                    downloadListener = new DownloadListener(fromUri, new Intent(params)); //make a copy of params
                    // A cancel that came before the listener was set is passed on to it.
                    downloadListener.cancelled = cancelled;
                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, downloadListener);
                    return toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // The error is broadcast here and null is returned, so onHandleIntent sends no
                    // DOWNLOADED.
                    broadcastError(fromUri, e.getMessage(), params);
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return toFile;
            }
        }
        return null;
    }

    private final class DownloadListener implements Downloader.DownloadCallback {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;
        DownloadListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            // Until this is set, totalBytes is 0, so progress broadcasts report a total of 0 and
            // bufferSize returns the 2097152 floor.
            this.totalBytes = totalBytes;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop and true is returned to the caller.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        /**
         * For a total of 100,000,000 bytes this gives 5,000,000; for 10,000,000 the 5% is 500,000,
         * so 2097152 is returned.
         */
        @Override
        public int bufferSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }

    //- Broadcast Methods --------------------------------------------------------------------------
    private void broadcastDownloaded(String fromUri, String toPath, Intent params) {
        final Intent i = new Intent();
        i.setAction(FileDownloader.ACTION_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast starts from the request's extras and then overrides the URI and path, so
        // receivers can match the event to their request.
        if (params != null) {
            i.putExtras(params.getExtras());
        }
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        i.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent params) {
        final Intent i = new Intent();
        i.setAction(FileDownloader.ACTION_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (params != null) {
            i.putExtras(params.getExtras());
        }
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        i.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent params) {
        final Intent i = new Intent();
        i.setAction(FileDownloader.ACTION_PROGRESS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (params != null) {
            i.putExtras(params.getExtras());
        }
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        i.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
        i.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri, Intent params) {
        final Intent i = new Intent();
        // This is the only action given as a literal rather than through a constant.
        i.setAction("com.syvatec.lagusedihbanget.FileDownloader.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (params != null) {
            // Copies the extras of the given intent, which for a cancel from onStartCommand is the
            // cancel intent rather than the request.
            i.putExtras(params);
        }
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent params) {
        final Intent i = new Intent();
        i.setAction(FileDownloader.ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (params != null) {
            i.putExtras(params);
        }
        i.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        i.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(i);
    }
}
