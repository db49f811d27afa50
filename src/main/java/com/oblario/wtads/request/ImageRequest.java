/*
 * Fetches an image by running an ImageDownloadTask on the URL and reports the first bitmap through
 * the base class's deliverResult or handleError. In test mode the result is a blank 1x1 bitmap, so
 * listeners receive a Bitmap in both modes.
 */
package com.oblario.wtads.request;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.URL;

public class ImageRequest extends NetworkRequest
{
	com.oblario.brandboost.util.ImageDownloadTask imageTask;
	
	public ImageRequest(Context context, String url, NetworkRequest.RequestListener listener, boolean start, boolean testMode)
	{
		super(context, url, listener, "IMAGE", start, testMode);
	}

	@Override
	protected void dispatch(String contentType, final URL url)
	{
		imageTask = new com.oblario.brandboost.util.ImageDownloadTask(
		        new com.oblario.brandboost.util.ImageDownloadTask.Callback() {
		            @Override
		            public void onComplete(Bitmap[] result) {
		            	ImageRequest.this.status     = NetStatus.NetStatusComplete;
		            	ImageRequest.this.lastStatus = ImageRequest.this.status;
		            	// A null first entry means the download failed; handleError then replaces
		            	// the Complete status set just above with Error or a retry wait.
		            	if (result[0] == null)
		            		ImageRequest.this.handleError(new Throwable("Image failed to load"), url.toString());
		            	else
		            		ImageRequest.this.deliverResult(result[0]);
		            }
		        }
		  );

		  imageTask.execute(new URL[] {url});
	}

	@Override
	protected Object createTestData()
	{
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}	
}
