/*
 * Downloads one or more URLs on an AsyncTask background thread into the app's private files
 * directory, reporting progress and an estimated time left through a callback. downloadAll starts
 * a scheduler that calls this object's run() every 250 ms. run() raises progressDue and advances
 * elapsedSeconds, and the download loop reads both to throttle publishProgress and to estimate
 * speed. The loop clears progressDue after each report, which keeps reports to about four per
 * second. When the background work ends, onPostExecute hands outputPath to onComplete, and that
 * path is null after a failed download.
 */
package com.oblario.brandboost.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class VideoDownloadTask extends AsyncTask<URL, Integer, String> implements Runnable {

    private static final String logTag = "com.oblario.brandboost__" + VideoDownloadTask.class.getSimpleName();

    private Context appContext;
    private String outputPath;
    private DownloadCallback callback;
    private final int bufferSize = 1024 * 64;
    private boolean finished;
    private int contentLength;
    private String mimeType;
    private String fileBaseName;
    /**
     * These are written by the scheduler thread and read by the download thread, hence volatile.
     */
    private volatile boolean progressDue;
    private volatile int elapsedSeconds;
    private int ticks;
    private int secondsRemaining;
    private ScheduledThreadPoolExecutor scheduler;

    public interface DownloadCallback {
        void onProgress(int progress, int max, int remaining);

        void onComplete(String outputPath);
    }

    public VideoDownloadTask(Context appContext, String mimeType, DownloadCallback postLoadCallback, String baseFilename) {
        this.outputPath = null;
        this.finished = false;
        this.contentLength = 0;
        this.progressDue = true;
        this.appContext = appContext;
        this.mimeType = mimeType;
        this.callback = postLoadCallback;
        // The base name falls back to a default when null; the extension is added per download
        // from mimeType.
        this.fileBaseName = (baseFilename != null) ? baseFilename : "tempAcmeVideo";
    }

    // Runs every 250 ms on the scheduler: marks progress as due and tracks elapsed time.
    @Override
    public void run() {
        this.progressDue = true;
        ++this.ticks;
        // Update elapsed time.
        this.elapsedSeconds = ticks / 4;
        BrandBoostLog.debug(logTag, "Seconds = " + this.elapsedSeconds + ", ticks = " + this.ticks);
        // Clamping to at least 1 keeps the speed estimate's division by elapsedSeconds off zero
        // during the first second.
        if (this.elapsedSeconds < 1) {
            this.elapsedSeconds = 1;
        }
    }
    protected void notifyLoaded(String filespec) {
        try {
            if (this.callback != null) {
                this.callback.onComplete(this.outputPath);
            }
        }
        catch(Throwable t) {
            BrandBoostLog.error(logTag, "onPostExecute image load callback failed!", t);
        }
    }

    @Override
    protected String doInBackground(URL... urls) {
        return downloadAll(urls);
    }

    @Override
    protected void onPostExecute(String path) {
        notifyLoaded(path);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        reportProgress(progress);
    }

    protected String downloadAll(URL... urls) {

        this.scheduler = new ScheduledThreadPoolExecutor(5);
        // The first run has zero delay, so progress is due and elapsedSeconds is set almost at
        // once; the pool is shut down after all URLs.
        this.scheduler.scheduleAtFixedRate(this, 0, 250, TimeUnit.MILLISECONDS);

        if (urls != null) {
            // Every URL writes to the same file name, so later downloads replace earlier ones and
            // the returned path belongs to the last one.
            for (URL url : urls) {
                if (!this.isCancelled()) {
                    downloadVideo(url);
                }
                else {
                    BrandBoostLog.warn(logTag, "ImageLoadTask canceled.");
                }
            }
        }
        this.scheduler.shutdown();
        this.scheduler = null;
        this.finished = true;
        return this.outputPath;
    }

    private void downloadVideo(URL url) {
        BufferedInputStream inputStream = null;
        FileOutputStream fileStream = null;
        BufferedOutputStream outputStream = null;
        int totalBytesReceived = 0;

        // Only video/3gpp, compared case-insensitively, maps to .3gp; any other MIME type is saved
        // as .mp4.
        String fileExt = (this.mimeType.equalsIgnoreCase("video/3gpp")) ? ".3gp" : ".mp4";
        String filename = this.fileBaseName + fileExt;
        this.outputPath = this.appContext.getFilesDir().getAbsolutePath() + File.separator + filename;

        try {
            URLConnection connection = url.openConnection();
            // getContentLength returns -1 when the server sends no length, and the progress branch
            // below handles that case.
            this.contentLength = connection.getContentLength();

            inputStream = new BufferedInputStream(url.openStream());
            fileStream = this.appContext.openFileOutput(filename, Context.MODE_PRIVATE);
            outputStream = new BufferedOutputStream(fileStream, this.bufferSize);
            byte buffer[] = new byte[this.bufferSize];
            int len;
            while ((len = inputStream.read(buffer, 0, buffer.length)) >= 0) {

                outputStream.write(buffer, 0, len);
                totalBytesReceived += len;
                // Only publish progress about 4 times per second.
                if (this.progressDue || len == -1) {
                    // Speed is bytes so far over whole elapsed seconds: 32768 bytes after 2 s
                    // gives 16384 B/s, and with 98304 bytes left the estimate is 6 + 1 = 7
                    // seconds.
                    int bytesLeft = this.contentLength - totalBytesReceived;
                    float bytesPerSec = (float) totalBytesReceived / this.elapsedSeconds;
                    this.secondsRemaining = (int) (bytesLeft/bytesPerSec) + 1;

                    BrandBoostLog.debug(logTag, "Video Download Progress: " + totalBytesReceived + "/" + this.contentLength + " " +  ((this.contentLength > 0) ? ((100L * totalBytesReceived) / this.contentLength) + "%" : ""));
                    // With no known length, raw bytes and -1 are sent as progress and max.
                    // Otherwise a percentage out of 100 is sent, using long math so 100 times a
                    // count above about 21 MB cannot overflow int: 32768 of 131072 bytes gives 25.
                    if (this.contentLength == -1) {
                        publishProgress(totalBytesReceived, this.contentLength, this.secondsRemaining);
                    }
                    else {
                        publishProgress((int) ((100L * totalBytesReceived) / this.contentLength), 100, this.secondsRemaining);
                    }
                    this.progressDue = false;
                }
            }
        }
        catch(Exception ex) {
            // Clearing the path makes onComplete receive null, signalling failure.
            this.outputPath = null;
            BrandBoostLog.error("Video download failed: " + ex.getMessage());
        }
        finally {

            // An IOException while flushing or closing is only logged, so a download whose loop
            // finished keeps its path.
            try {
                if (fileStream != null) {
                    fileStream.flush();
                }
                if (outputStream != null) {
                    outputStream.flush();
                }
                if (fileStream != null) {
                    fileStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                BrandBoostLog.debug("Video download completed.");
            }
            catch(IOException ioe) {
                BrandBoostLog.info(logTag, "Failed to flush and close streams");
            }
        }
    }

    /**
     * progress holds progress, max and seconds remaining, in the order passed to publishProgress;
     * this runs on the UI thread through onProgressUpdate.
     */
    protected void reportProgress(Integer... progress) {
        if (this.callback != null) {
            this.callback.onProgress(progress[0], progress[1], progress[2]);
        }
    }

    public String getOutputPath() {
        return this.outputPath;
    }
}
