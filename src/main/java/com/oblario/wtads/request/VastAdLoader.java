package com.oblario.wtads.request;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Display;

import com.oblario.brandboost.util.BrandBoostLog;
import com.oblario.brandboost.util.VideoAdController;
import com.oblario.brandboost.util.connectivity.NetworkStatus;
import com.oblario.wtads.WTAds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Processes a VAST XML document to extract the video to show and all associated data needed for interaction and tracking
 */
public class VastAdLoader extends AsyncTask<URL, Void, String>
{
    /**
     * getElementsByTagName is case-sensitive, so these must match the VAST element and attribute
     * names exactly.
     */
    final String vastTag = "VAST";
    final String versionAttr = "version";
    final String adTag = "Ad";
    final String eventAttr = "event";
    final String trackingTag = "Tracking";
    final String clickThroughTag = "ClickThrough";
    final String clickTrackingTag = "ClickTracking";
    final String videoClicksTag = "VideoClicks";
    final String bitrateAttr = "bitrate";
    final String widthAttr = "width";
    final String heightAttr = "height";
    final String typeAttr = "type";
    final String mediaFileTag = "MediaFile";
    final String durationTag = "Duration";
    final String linearTag = "Linear";
    final String videoTag = "Video";
    final String adParametersTag = "AdParameters";
    final String xmlEncodedAttr = "xmlEncoded";
    final String creativeTag = "Creative";
    final String vastAdTagUriTag = "VASTAdTagURI";
    final String impressionTag = "Impression";
    final String urlTag = "URL";
    final String wrapperTag = "Wrapper";
    final String inlineTag = "InLine";

    String wrapperUrl = null;
    int wrapperCount = 0;
    /**
     * wrapperCount is incremented before this check, so at most three wrapper documents are
     * downloaded before giving up.
     */
    final int maxWrappers = 4;

    /**
     * Filled from every document in the wrapper chain and never cleared, so wrapper impressions
     * and tracking events are kept alongside the inline ones.
     */
    List<VideoAdController.Impression> trackingUrls = new ArrayList<VideoAdController.Impression>();
    VastCallback callback = null;

    Context context;
    String xmlData;
    String videoUrl = null;
    int videoWidth;
    int videoHeight;
    String adId = null;
    String adParameters = null;
    String clickThroughUrl = null;
    int durationSeconds = 0;
    private String mimeType = null;
    /**
     * Read once at construction. It falls back to 400 when WTAds has no shared instance.
     */
    private int cellBitRate = (WTAds.sharedInstance != null) ? WTAds.sharedInstance.getCellBitRate() : 400;
    private boolean finished;
    private int vastVersion = 0;
    Throwable error;

    // Callback from processing document to notify of completion
    public static interface VastCallback
    {
        public void onSuccess();

        public void onError(Throwable error);

    }

    // Test to confirm that the xml data provided is a VAST file
    public static boolean isVastXml(String xml)
    {
        // Matching is case-insensitive, and either a VAST root or a VideoAdServingTemplate root
        // counts.
        boolean result = false;
        if (xml != null)
        {
            String ucXml = xml.toUpperCase();
            if (ucXml.contains("<VAST"))
            {
                result = true;
            }
            else if (ucXml.contains("<VIDEOADSERVINGTEMPLATE"))
            {
                result = true;
            }
        }
        return result;
    }

    // Test whether the xml data contains neither a media file nor a wrapper tag URI
    public static boolean isEmptyVast(String xml)
    {
        // Unlike isVastXml, this match is case-sensitive, and xml must not be null.
        return !xml.contains("<MediaFile") && !xml.contains("<VASTAdTagURI");
    }

    /**
     * AsyncTask method to perform network operations off of main thread
     *
     * @param urls
     * @return
     */
    @Override
    protected String doInBackground(URL... urls)
    {
        // The urls are ignored; the input is the xml given to the constructor. The outcome is left
        // in fields and read by reportResult.
        return resolveAd(urls);
    }

    /**
     * AsyncTask method to report the result once processing is done
     *
     * @param result
     */
    @Override
    protected void onPostExecute(String result)
    {
        // Runs on the main thread after doInBackground, so callbacks fire there.
        reportResult(result);
    }

    /**
     * Constructor initialized with xml to resolve and callback to notify when resolved
     *
     * @param context
     * @param xmlString
     * @param callback
     */
    public VastAdLoader(Context context, String xmlString, VastCallback callback)
    {
        super();
        this.context = context;
        this.callback = callback;
        this.xmlData = xmlString;
    }

    /**
     * Main method to resolve data
     *
     * @param urls
     * @return
     */
    protected String resolveAd(URL... urls)
    {
        // Each pass parses one document. It then either finds a video, fails, or downloads the
        // next wrapper into xmlData and loops. This method always returns null.
        error = null;
        while (videoUrl == null)
        {
            if (!isVastXml(xmlData))
            {
                error = new InvalidParameterException("The xml data (or one it referenced) was not in proper VAST format");
                break;
            }
            // Cleared so that a wrapper url from the previous document is never followed again.
            wrapperUrl = null;

            try
            {
                parseXml(xmlData);
            }
            catch (InvalidParameterException e)
            {
                error = e;
                return null;
            }
            catch (Throwable e)
            {
                // Any other failure gets this generic message instead of the original one. That
                // includes XML parse errors, missing or non-numeric width/height, and a context
                // that is not an Activity.
                error = new Exception("The xml data (or one it referenced) was not in proper VAST format");
                return null;
            }
            if (videoUrl != null)
            {
                break;
            }

            // Follow the wrapper
            if (wrapperUrl == null)
            {
                error = new InvalidParameterException("The XML file (or one it uses) is malformed");
                break;
            }
            wrapperCount++;
            if (wrapperCount == maxWrappers)
            {
                error = new InvalidParameterException("The number of wrapper files has reached the wrapper limit and no video file was found.");
                break;
            }
            downloadWrapper(wrapperUrl);

            // If unable to download wrapper, abort and report error
            if (xmlData == null)
            {
                error = new Exception("Unable to load wrapped VAST content");
                break;
            }
        }

        // If a disaster of any kind occurred bail from the whole thing
        return null;
    }

    /**
     * Report result back to registered callback
     *
     * @param result
     *          ignored
     */
    protected void reportResult(String result)
    {
        // A run that ends without a video and without a recorded error is still reported as a
        // failure.
        if ((videoUrl == null) && (error == null))
        {
            error = new Exception("The VAST file could not be processed successfully");
        }

        if (error != null)
        {
            BrandBoostLog.error("Error processing VAST video: " + error.getMessage());
            // Cleared so getters do not expose a partial result after onError.
            videoUrl = null;
            wrapperUrl = null;
            if (callback != null)
            {
                callback.onError(error);
            }
        }
        else
        {
            BrandBoostLog.debug("VAST file processed indicating video file: " + videoUrl);
            if (callback != null)
            {
                callback.onSuccess();
            }
        }
    }

    /**
     * Download wrapper document (if specified) into xmlData - runs synchronously on background thread
     *
     * @param url
     *          String to download
     */
    private void downloadWrapper(String url)
    {
        // Blocks the background thread until the listener interrupts it. xmlData stays null if the
        // request fails.
        final Thread t = Thread.currentThread();
        xmlData = null;
        // Issue network request to get xml
        new NetworkRequest(context, url, new NetworkRequest.RequestListener()
        {
            @Override
            public void onData(Object result)
            {
                // Update xmlData and notify our thread that we are finished
                xmlData = result.toString();
                t.interrupt();
            }

            @Override
            public void onFailure(Throwable throwable, String url)
            {
                t.interrupt();
            }

        });

        // Sleep when waiting for the network response
        try
        {
            // An interrupt that arrives before sleep starts still ends the wait, because sleep
            // throws at once when the interrupt flag is set.
            while (!finished)
            {
                Thread.sleep(10000);
            }
        }
        catch (InterruptedException e)
        {
            // Interrupted by network response, continue below
        }
    }

    /**
     * Parse xml and process the first ad it contains
     *
     * @param xml
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    private void parseXml(String xml) throws ParserConfigurationException, SAXException, IOException
    {
        // Parses with the platform default charset. Only the first Ad element is processed.
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Refuse external entities where the parser supports it
        try
        {
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            // Parser does not support these features
        }
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(new ByteArrayInputStream(xml.getBytes()));
        doc.getDocumentElement().normalize();

        // Determine the VAST version
        String version = doc.getDocumentElement().getAttribute(versionAttr);
        if ((version == null) || (version.length() == 0))
        {
            vastVersion = 1;
        }
        else
        {
            if (version.equalsIgnoreCase("2.0"))
            {
                vastVersion = 2;
            }
            if (version.equalsIgnoreCase("3.0"))
            {
                vastVersion = 3;
            }
        }
        if (vastVersion == 0)
        {
            throw new InvalidParameterException("The VAST file is an unsupported version");
        }

        NodeList listOfAds = doc.getElementsByTagName(adTag);
        if (listOfAds.getLength() < 1)
        {
            throw new InvalidParameterException("The VAST file specified is invalid");
        }

        // Parse the first ad only
        parseAd((Element) listOfAds.item(0));
    }

    /**
     * Parse Node for contents within tag
     *
     * @param element
     * @param tag
     * @return
     */
    String getElementText(Element element, String tag)
    {
        String contentText = null;
        // Searches all descendants, not just direct children, and takes the first match in
        // document order. Returns null when the tag is absent.
        NodeList items = element.getElementsByTagName(tag);

        // If the parent node is found, then grab the text data from the child node
        if (items.getLength() > 0)
        {
            contentText = items.item(0).getTextContent().trim();
        }
        return contentText;
    }

    // Returns element attribute values
    String getAttributeText(Element element, String attribute)
    {
        String contentText = element.getAttribute(attribute).trim();

        // Ensure that attributes that do not appear within the tag return null
        if (contentText == "")
        {
            contentText = null;
        }
        return contentText;
    }

    /**
     * Entry point for parsing xml document - look for wrapper or inline
     *
     * @param adNode
     */
    void parseAd(Element adNode)
    {
        // When both InLine and Wrapper are present, InLine wins.
        NodeList inlines = adNode.getElementsByTagName(inlineTag);
        if (inlines.getLength() == 0)
        {
            // No InLine element found, so evaluate as a wrapper and copy over data
            NodeList wrappers = adNode.getElementsByTagName(wrapperTag);

            if (wrappers.getLength() == 0)
            {
                throw new InvalidParameterException("The VAST file specified is invalid");
            }

            Element wrapper = (Element) wrappers.item(0);
            parseImpressions(wrapper);
            // Null when the wrapper has no VASTAdTagURI; resolveAd then reports the file as
            // malformed.
            wrapperUrl = getElementText(wrapper, vastAdTagUriTag);
            parseTrackingEvents(wrapper);
        }
        else
        {
            // Inline received, pull values from there
            adId = getAttributeText(adNode, "id");
            Element inline = (Element) inlines.item(0);
            parseImpressions(inline);
            if (vastVersion == 1)
            {
                parseLinear(inline);
            }
            else
            {
                // Every Creative is scanned. Later media files are weighed against the one already
                // chosen, because videoUrl stays set between creatives.
                NodeList creatives = inline.getElementsByTagName(creativeTag);
                for (int x = 0; x < creatives.getLength(); x++)
                {
                    Element creative = (Element) creatives.item(x);
                    parseLinear(creative);
                }
            }
        }
    }

    void parseLinear(Element baseElement)
    {
        // VAST 1 holds the media under Video; later versions hold it under Linear.
        NodeList linears = baseElement.getElementsByTagName((vastVersion > 1) ? linearTag : videoTag);
        Element linear;
        if (linears.getLength() == 0)
        {
            linear = null;
        }
        else
        {
            linear = (Element) linears.item(0);
        }

        // Pull tracking info
        if (vastVersion == 1)
        {
            // VAST 1 tracking events are read from the whole InLine element. Later versions read
            // only those inside Linear.
            parseTrackingEvents(baseElement);
        }
        if (linear != null)
        {
            if (vastVersion > 1)
            {
                parseTrackingEvents(linear);
            }

            // Obtain AdParameters info
            NodeList adParams = linear.getElementsByTagName(adParametersTag);
            if (adParams.getLength() > 0)
            {
                // AdParams found, xml encoded parameters are ignored
                Element adParamElement = (Element) adParams.item(0);
                String isXml = getAttributeText(adParamElement, xmlEncodedAttr);
                // xmlEncoded AdParameters are skipped and leave adParameters unchanged.
                if ((isXml == null) || isXml.equalsIgnoreCase("false"))
                {
                    // Normal case, drop in the raw text data as-is
                    adParameters = getElementText(linear, adParametersTag);
                }
            }

            // Grab the value for duration in seconds
            String durationString = getElementText(linear, durationTag);
            if (durationString == null)
            {
                durationSeconds = 0;
            }
            else
            {
                // Expects HH:MM:SS with two-digit fields, e.g. "00:01:30" gives 0*3600 + 1*60 + 30
                // = 90. Shorter or non-numeric text throws, and the whole ad fails.
                durationSeconds = Integer.parseInt(durationString.substring(0, 2)) * 3600 + Integer.parseInt(durationString.substring(3, 5)) * 60
                        + Integer.parseInt(durationString.substring(6, 8));
            }

            // Pull video clicks info
            parseVideoClicks(linear);

            // Get the media file information
            chooseMediaFile(linear);
        }
    }

    /**
     * Parse the impressions out of the document
     *
     * @param parent
     */
    private void parseImpressions(Element parent)
    {
        NodeList impressionTags = parent.getElementsByTagName(impressionTag);

        // Loop through all of the impression tags
        for (int x = 0; x < impressionTags.getLength(); x++)
        {
            // If there is a URL defined it must be used
            Element impressionElement = (Element) impressionTags.item(x);
            // Nested URL children take priority. The Impression text itself is used only when none
            // exist, because getTextContent would also include the text of the URL children.
            NodeList urls = impressionElement.getElementsByTagName(urlTag);
            for (int y = 0; y < urls.getLength(); y++)
            {
                String url = urls.item(y).getTextContent();
                if ((url != null) && (url.trim().length() > 0))
                {
                    trackingUrls.add(new VideoAdController.Impression("display", url.trim()));
                }
            }

            // Else use the text of the impression tag itself
            String impressionUrl = impressionElement.getTextContent();
            if ((urls.getLength() == 0) && (impressionUrl != null) && (impressionUrl.trim().length() > 0))
            {
                trackingUrls.add(new VideoAdController.Impression("display", impressionUrl.trim()));
            }
        }
    }

    /**
     * Select the best MediaFile to use
     *
     * @param linear
     */
    private void chooseMediaFile(Element linear)
    {
        NodeList mediaFiles = linear.getElementsByTagName(mediaFileTag);

        // Compute preferred configuration - the following logic depends on the for loop order
        // and the clear logic surrounding what is acceptable choice - each choice is mutually
        // exclusive, with the order being important. This is to select a video that can be played
        // correctly, is loaded as small as possible, and still looks good

        // Determine the minimum bitrate for this specific situation
        int chosenBitRate = cellBitRate * 3;
        // On a metered network the bitrate closest to cellBitRate wins. Otherwise, and on a
        // bitrate tie, media files are compared by width against the screen.
        boolean isMetered = NetworkStatus.isActiveNetworkMetered(context);

        // Calculate the screen size (in resolution) where the video will appear
        Display screen = ((Activity) context).getWindowManager().getDefaultDisplay();

        int screenWidth = screen.getWidth();
        int screenHeight = screen.getHeight();

        // If portrate mode we need to set the width of the player correctly
        if (screenHeight > screenWidth)
        {
            // The longer screen side is used as the target width, so portrait and landscape pick
            // the same file.
            screenWidth = screenHeight;
        }

        for (int x = 0; x < mediaFiles.getLength(); x++)
        {
            Element mediaFile = (Element) mediaFiles.item(x);

            // If we do not support the mime type, we cannot select it
            String mimeType = getAttributeText(mediaFile, typeAttr);
            // Files with an unsupported type are never chosen, even if they come first.
            if (!VideoAdController.isSupportedMimeType(mimeType))
            {
                continue;
            }

            // Pull width, height and its bit rate
            int currentWidth = Integer.parseInt(getAttributeText(mediaFile, widthAttr));
            int currentHeight = Integer.parseInt(getAttributeText(mediaFile, heightAttr));
            String bitRateString = getAttributeText(mediaFile, bitrateAttr);
            // A missing bitrate counts as three times cellBitRate, e.g. 400 gives 1200.
            int currentBitRate = cellBitRate * 3;
            if (bitRateString != null)
            {
                currentBitRate = Integer.parseInt(bitRateString);
            }

            // If this is the first one in the document we keep it
            if (videoUrl == null)
            {
                chosenBitRate = currentBitRate;
                useMediaFile(mediaFile);
                videoWidth = currentWidth;
                videoHeight = currentHeight;
                this.mimeType = mimeType;
                continue;
            }

            // If on a metered connection, compute based on bit rate
            if (isMetered)
            {
                int currentBitRateDiff = Math.abs(cellBitRate - currentBitRate);
                int chosenBitRateDiff = Math.abs(cellBitRate - chosenBitRate);
                // Example: with cellBitRate 400, a chosen 1200 (diff 800) is replaced by a current
                // 500 (diff 100). Equal diffs fall through to the width rules.
                if (currentBitRateDiff > chosenBitRateDiff)
                {
                    continue;
                }
                else if (currentBitRateDiff < chosenBitRateDiff)
                {
                    chosenBitRate = currentBitRate;
                    useMediaFile(mediaFile);
                    videoWidth = currentWidth;
                    videoHeight = currentHeight;
                    this.mimeType = mimeType;
                    continue;
                }
            }

            // Typically on WiFi even reverts to this way of choosing the video

            // Now one for dimensions - if bigger than screen use it, else choose smallest

            // If current is > chosen by dimension limits, and chosen does not already match the dimensions
            if ((videoWidth < screenWidth) && (currentWidth > screenWidth))
            {
                continue;
            }

            // If chosen is > by dimension limits, and current not quite equal
            if ((videoWidth > screenWidth) && (currentWidth < screenWidth))
            {
                chosenBitRate = currentBitRate;
                useMediaFile(mediaFile);
                videoWidth = currentWidth;
                videoHeight = currentHeight;
                this.mimeType = mimeType;
                continue;
            }

            // If not either case above, prefer the width closest to the screen width
            if (Math.abs(screenWidth - currentWidth) < Math.abs(screenWidth - videoWidth))
            {
                chosenBitRate = currentBitRate;
                useMediaFile(mediaFile);
                videoWidth = currentWidth;
                videoHeight = currentHeight;
                this.mimeType = mimeType;
            }
        }
    }

    /**
     * Use the provided mediafile - load URL and dimensions
     *
     * @param mediaFile
     */
    private void useMediaFile(Element mediaFile)
    {
        // Also sets videoUrl, which makes later media files compete against this one.
        videoUrl = NetworkRequest.normalizeUrl(mediaFile.getTextContent());
        videoWidth = Integer.parseInt(getAttributeText(mediaFile, widthAttr));
        videoHeight = Integer.parseInt(getAttributeText(mediaFile, heightAttr));
    }

    /**
     * Parse and store the click through and tracking information
     *
     * @param linear
     */
    private void parseVideoClicks(Element linear)
    {
        NodeList clickNodes = linear.getElementsByTagName(videoClicksTag);
        if ((clickNodes != null) && (clickNodes.getLength() > 0))
        {
            String clickThrough = NetworkRequest.normalizeUrl(getElementText((Element) clickNodes.item(0), clickThroughTag));
            // ClickTracking is recorded only when a ClickThrough is also present.
            if (clickThrough != null)
            {
                clickThroughUrl = clickThrough;

                // ClickTracking
                String clickTracking = NetworkRequest.normalizeUrl(getElementText((Element) clickNodes.item(0), clickTrackingTag));
                if (clickTracking != null)
                {
                    trackingUrls.add(new VideoAdController.Impression("clickThrough", clickTracking));
                }
            }
        }
    }

    /**
     * Parse the different tracking URLs defined
     *
     * @param parent
     */
    private void parseTrackingEvents(Element parent)
    {
        // Parse the various tracking url's
        NodeList trackingEvents = parent.getElementsByTagName(trackingTag);
        for (int x = 0; x < trackingEvents.getLength(); x++)
        {
            Element trackingEvent = (Element) trackingEvents.item(x);
            String event = getAttributeText(trackingEvent, eventAttr);
            int eventNum = VideoAdController.indexOfEvent(event);
            // Events that indexOfEvent does not recognize (-1) are dropped.
            if (eventNum != -1)
            {
                String url = NetworkRequest.normalizeUrl(trackingEvent.getTextContent());
                if (url != null)
                {
                    trackingUrls.add(new VideoAdController.Impression(eventNum, url));
                }
            }
        }
    }

    /**
     * Return the video url to use for this ad
     *
     * @return videoUrl
     */
    public String getVideoUrl()
    {
        String url = videoUrl;
        // Non-empty AdParameters text is appended to the media url as a query.
        if ((adParameters != null) && (adParameters.length() != 0))
        {
            url += ((adParameters.charAt(adParameters.length() - 1) != '?') ? "?" : "") + adParameters;
        }
        return url;
    }

    /**
     * @return clickThroughUrl
     */
    public String getClickThroughUrl()
    {
        return clickThroughUrl;
    }

    /**
     * @return trackingEvents
     */
    public List<VideoAdController.Impression> getTrackingEvents()
    {
        // This is the loader's own list, not a copy.
        return trackingUrls;
    }

    /**
     * @return durationSeconds
     */
    public int getDurationSeconds()
    {
        return durationSeconds;
    }

    /**
     * @return videoHeight
     */
    public int getVideoHeight()
    {
        return videoHeight;
    }

    /**
     * @return videoWidth
     */
    public int getVideoWidth()
    {
        return videoWidth;
    }

    /**
     * @return mimeType
     */
    public String getMimeType()
    {
        return mimeType;
    }
}
