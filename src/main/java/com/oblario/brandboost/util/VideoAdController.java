package com.oblario.brandboost.util;

import android.content.Context;
import android.widget.RelativeLayout;

import com.oblario.brandboost.video.VideoOverlay;
import com.oblario.wtads.WTAds;
import com.oblario.wtads.request.NetworkRequest;
import com.oblario.wtads.request.VastAdLoader;
import com.oblario.wtads.request.VideoRequest;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.List;

/**
 * Used to manage video ads from the Android application. This includes parsing, loading, tracking,
 * and display/playback of video assets.
 *
 */
public class VideoAdController  {

    private static String logTag = "com.oblario.brandboost__" + VideoAdController.class.getSimpleName();

    /**
     * Order defines the index stored in Impression.eventIndex; reordering changes the meaning of
     * stored indices.
     */
    static final String[] eventNames = new String[] {"display",
        "start",
        "midpoint",
        "firstQuartile",
        "thirdQuartile",
        "complete",
        "close",
        "clickThrough"
    };

    static final String[] supportedMimeTypes = new String[] {
        "video/mp4",
        "video/3gpp"
    };

    public static class Impression {
        int eventIndex;
        String url;
        NetworkRequest tracker;

        public Impression(int type, String url) {
            this.eventIndex = type;
            this.url = url;
            this.tracker = null;
        }

        /**
         * An unrecognised event name gives index -1, which fireImpression never matches.
         */
        public Impression( String type, String url ) {
            this(indexOfEvent(type), url);
        }
    }

    /**
     * Callbacks for video loading, playback and error events.
     */
    public interface VideoEventListener {
        public void onStart();
        public void onProgress(int progress, int max);
        /**
         *
         * @param pathOrUrl The URL of the video.
         */
        public void onVideoLoaded(String pathOrUrl);
        public void onError(Throwable ex);
        public void onComplete();
        /**
         * @param pathOrUrl Where the video can be found. This may point to a URL
         * (such as an rtsp:// path), or to an absolute path on the phone's storage.
         * It is up to the developer to handle the resulting data appropriately.
         */
        public void onPrepared( String pathOrUrl );

        /**
         * This event is triggered when playback can now begin.
         * @param pathOrUrl Where the video can be found. This may point to a URL
         * (such as an rtsp:// path), or to an absolute path on the phone's storage.
         * It is up to the developer to handle the resulting data appropriately.
         */
        public void onCanPlay( String pathOrUrl );

        public void onClickThrough( String url );
    }

    /**
     * See the constants listed in this class for values for type.
     * @param type Can be one of the entries in the supportedMimeTypes variable.
     * @return Returns true if the MIME type is supported by this processor, false otherwise.
     */
    public static boolean isSupportedMimeType( String type ) {
        boolean result = false;

        for( String supportedType : supportedMimeTypes ) {
            // A null type returns false rather than throwing.
            if ( supportedType.equalsIgnoreCase(type)) {
                result = true;
                break;
            }
        }

        return result;
    }

    VideoRequest videoDownloader;
    List<Impression> impressions;
    String videoPath;
    boolean canPlay;
    int duration;
    int width;
    int height;
    String mimeType;
    Context context;

    VideoEventListener callbacks = null;

    VastAdLoader vastParser = null;

    private VideoOverlay player;

    /**
     * The address of the video to stream or download. The definitive value of a "media" URL,
     * as opposed to a tracking or click through.
     */
    String videoUrl = null;

    private String vastData;
    private String clickThroughUrl;
    private boolean paused = false;

    public static boolean isSupportedVideo(String xml) {
        return VastAdLoader.isVastXml(xml);
    }

    /**
     * @param xml A string representing the complete xml of the VAST document.
     * @return Returns true if the VAST document has neither a media file nor a wrapper URI, false
     *         otherwise.
     */
    public static boolean isEmptyVast(String xml) {
        return VastAdLoader.isEmptyVast(xml);
    }

    /**
     * Convert a textual event name to the internal mapped number.
     * Values are listed in the eventNames collection, which this method scans.
     * @param eventName
     * @return If the event name is supported, a 0-based index is returned.
     * If the value of the eventName is not supported, a -1 is returned.
     */
    public static int indexOfEvent(String eventName) {
        int index = -1;
        for( int i = 0; i < eventNames.length; i++ ) {
            if ( eventNames[i].equalsIgnoreCase(eventName)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private boolean playFromUrl = false;

    public void fireImpression( String type ) {
        int eventIndex = indexOfEvent(type);
        if ( eventIndex >= 0 ) {
            BrandBoostLog.debug(logTag, "Firing impression for " + type );
            // Throws if called before loadVast has succeeded, since impressions is still null.
            for( Impression impression : this.impressions ) {
                if (impression.eventIndex == eventIndex ) {
                    // Each matching impression is sent on every call; repeat firing for the same
                    // event is not suppressed.
                    impression.tracker = new NetworkRequest(context, impression.url, null);
                }
            }
        }
    }

    public VideoAdController(Context context, String data, VideoEventListener callback) {
        this.context = context;
        this.callbacks = callback;
        this.vastData = data;
    }

    /**
     * Cancels any running video download and stops playback.
     */
    public void cancel() {
        if ( this.videoDownloader != null ) {
            this.videoDownloader.cancel();
        }

        if ( this.player != null ) {
            this.stopPlayback();
        }
    }

    public void loadVast() {

        // Fails fast before any loading is started; no callback is invoked for this error.
        if ( !VastAdLoader.isVastXml(vastData) ) {
            throw new InvalidParameterException("The data does not represent a supported video format");
        }

        vastParser = new VastAdLoader(context, vastData, new VastAdLoader.VastCallback() {

            @Override
            public void onSuccess() {
                // The fields below are populated only after the asynchronous load succeeds;
                // prepareVideo and createView rely on them.
                videoUrl = vastParser.getVideoUrl();
                BrandBoostLog.debug(logTag, "VAST file processed. Video identified: " + videoUrl );
                impressions = vastParser.getTrackingEvents();
                duration = vastParser.getDurationSeconds();
                width = vastParser.getVideoWidth();
                height = vastParser.getVideoHeight();
                mimeType = vastParser.getMimeType();
                clickThroughUrl = vastParser.getClickThroughUrl();
                if ( callbacks != null) {
                    callbacks.onVideoLoaded(videoUrl);
                }
            }

            @Override
            public void onError(Throwable t) {
                if ( callbacks != null ) {
                    callbacks.onError( t );
                }
            }
        });

        vastParser.execute();
    }

    public boolean prepareVideo() {

        boolean result = true;

        // Returns false without notifying listeners when the VAST load has not yet produced a
        // video URL.
        if ( videoUrl != null ) {

            if (playFromUrl ) {
                videoPath = videoUrl;
                if ( callbacks != null ) {
                    // canPlay is set only on this path; the download path never sets it.
                    canPlay = true;
                    BrandBoostLog.debug( "Progress: Can Play Triggered (playing from URL)" );
                    callbacks.onCanPlay(videoPath);
                    callbacks.onPrepared(videoPath);
                    // Returning early skips the download, which only happens when a listener
                    // exists to receive the URL.
                    return result;
                }
            }

            // without listeners to notify, the video is downloaded even when playing from URL
            videoDownloader = new VideoRequest(context, videoUrl,
                    new NetworkRequest.RequestListener() {
                        @Override
                        public void onData(Object data) {
                            // Clearing the downloader first means cancel() and deleteVideo() no
                            // longer touch a finished request.
                            videoDownloader = null;
                            videoPath = (String) data;
                            BrandBoostLog.debug(logTag, "Progress: Can Play triggered");
                            if (callbacks != null) {
                                callbacks.onCanPlay(videoPath);
                                callbacks.onPrepared(videoPath);
                            }
                        }

                        @Override
                        public void onFailure(Throwable t,
                                              String path) {
                            if (callbacks != null) {
                                callbacks.onError(t);
                            }
                        }

                    }, new VideoRequest.ProgressListener() {

                @Override
                public void onProgress(int progress,
                                       int max, int secondsLeft) {
                    if (callbacks != null) {
                        callbacks.onProgress(progress,
                                max);
                    }
                }
            }, this.mimeType, null, true, WTAds.sharedInstance.isTestMode);
        }
        else {
            result = false;
        }

        return result;
    }

    public RelativeLayout createView( Context context ) {

        RelativeLayout result = new RelativeLayout(context);

        player = new VideoOverlay(context, result, new VideoOverlay.VideoEventListener() {
            @Override
            public void onProgress(int percent) {

                BrandBoostLog.debug("Video Progress mark: " + percent + "%");

                // Percentages other than 0, 25, 50 and 75 leave the event empty, which
                // fireImpression ignores.
                String event = "";

                switch( percent ) {
                    case 0: {
                        // "display" is fired before "start" so both impressions go out on the
                        // first progress mark.
                        fireImpression("display");
                        event = "start";
                        if ( callbacks != null ) {
                            callbacks.onStart();
                        }
                    }  break;
                    case 25: event = "firstQuartile"; break;
                    case 50: event = "midpoint"; break;
                    case 75: event = "thirdQuartile"; break;
                    default:
                }

                fireImpression(event);
            }

            @Override
            public void onPlaybackError(int errorCode) {
                BrandBoostLog.debug("Video playback error encountered: " + errorCode);
                // Stops the player before reporting, so listeners see playback already ended.
                player.requestStop();
                if ( callbacks != null ) {
                    callbacks.onError(new Throwable("Video playback encountered an error: " + errorCode));
                }
            }

            @Override
            public void onPlaybackFinished() {
                BrandBoostLog.debug("Video play complete.");
                fireImpression("complete");
                if ( callbacks != null ) {
                    callbacks.onComplete();
                }
            }

            @Override
            public boolean isPauseAllowed() {

                // Firing the click-through, pausing and notifying happen only when both a URL and
                // a listener exist; pausing is permitted either way.
                if ( clickThroughUrl != null && callbacks != null ) {
                    fireImpression("clickThrough");
                    pause();
                    callbacks.onClickThrough( clickThroughUrl );
                }

                return true;
            }
        });

        // videoPath must already be set by prepareVideo; otherwise the overlay is given null.
        player.setupVideo(videoPath, width, height, duration);
        player.play();

        return result;
    }

    /**
     * The videoPath variable should have already been set by this class during a callback method.
     * This method only has to confirm, if the variable is not populated, then try to acquire it
     * from the videoDownloader.
     */
    public void deleteVideo() {

        try {
            if( videoPath == null ) {
                // Throws when there is neither a path nor a downloader; the catch below swallows
                // it along with delete failures.
                videoPath = videoDownloader.getFilePath();
            }

            if ( videoPath != null ) {
                File videoFile = new File(videoPath);
                videoFile.delete();
            }
        }
        catch( Exception ex) {
            ;
        }
    }

    /**
     * Stops an active playback and fires the close impression.
     */
    public void closeVideo() {
        if (player != null && player.isActive() ) {
            stopPlayback();
            // "close" is fired only when playback was active, so closing an idle controller sends
            // no close impression.
            fireImpression("close");
        }
    }

    /**
     * Asks the player to stop if it is currently active.
     */
    public void stopPlayback() {
        if ( player != null && player.isActive()) {
            player.requestStop();
        }
    }

    public void pause() {

        if ( player != null && player.isActive() )  {
            player.pausePlayback();
        }

        paused = true;
    }

    public void resume() {
        // Handed to the player even while it reports active (pause() leaves a player that was not
        // yet playing so); resumePlayback acts only when its view is not playing. The flag is
        // cleared regardless.
        if ( player != null ) {
            player.resumePlayback();
        }

        paused = false;
    }

    public boolean isPlaying() {
        // A paused controller reports not playing even while the player still counts as active.
        return isPaused() ? false : (player != null ? player.isActive() : false);
    }

    public int getDuration() {
        return duration;
    }

    public VastAdLoader getVastParser() {
        return vastParser;
    }

    public void setPlayFromUrl( boolean trueFalse ) {
        this.playFromUrl = trueFalse;
    }

    public boolean isPaused() {
        return this.paused;
    }
}
