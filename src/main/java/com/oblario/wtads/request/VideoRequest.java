package com.oblario.wtads.request;

import android.content.Context;

import com.oblario.brandboost.util.VideoDownloadTask;

import java.net.URL;

public class VideoRequest extends NetworkRequest
{
	// The interface used to tell the world what's going on
	public interface ProgressListener
	{
		void onProgress(int size, int complete, int estimatedTimeRemaining);
	}
	
	// The loader doing the work
	VideoDownloadTask loader;

	// The path of the downloaded file
	String filePath = null;

	// Who to tell about our progress
	VideoRequest.ProgressListener progressListener;
	
	// The output path
	String outputPath;
	
	public VideoRequest(
			Context context, 
			String requestUrl,
			RequestListener listener, 
			ProgressListener progressCallback,
			String contentType, 
			String cachedPath, 
			boolean start,
			boolean testMode
		)
	{
		// Let the parent set itself up, without starting the request
		super(context, requestUrl, listener, contentType, false, testMode);

		// We don't retry videos
		this.retryEnabled = false;
		
		// Save our progress listener for later
		this.progressListener = progressCallback;
		
		// The only content types we support are mp4 and 3gpp
		if ( !(contentType.equalsIgnoreCase("video/mp4") || contentType.equalsIgnoreCase("video/3gpp"))	)
			this.handleError(new Throwable("Unsupported mime type"), requestUrl);

		// Save off the path
		this.outputPath = cachedPath;
		
		// If we're supposed to start, then start!
		if (start)
			this.initiate();
	}
	
	@Override
	protected void dispatch(String contentType, final URL url)
	{
		// The download is written to outputPath, the cached path given to the constructor.
		loader = new VideoDownloadTask(
	            context, 
	            contentType, 
	            new VideoDownloadTask.DownloadCallback() {
	                @Override
		            public void onComplete(String filespec)
	                {
		            	VideoRequest.this.filePath = filespec;
		            	// A null filespec counts as a failed download.
		            	if (filespec == null)
		            		VideoRequest.this.handleError(new Throwable("Video failed to load"), url.toString());
		            	else
		            		VideoRequest.this.deliverResult(filespec);
		            }

					@Override
					public void onProgress(int size, int completed, int estimatedTimeRemaining)
					{
			        	if (VideoRequest.this.progressListener != null)
			        		VideoRequest.this.progressListener.onProgress(size, completed, estimatedTimeRemaining);
					}
		        },
		            this.outputPath
		      );

		  loader.execute(new URL[] {url});
	}

	public String getFilePath()
	{
		// Before completion, the path is taken from the loader, so a partly downloaded file's path
		// can be returned.
		if ((this.filePath == null) && (loader != null))
			this.filePath = loader.getOutputPath();
		return this.filePath;
	}
}
