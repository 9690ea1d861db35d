/*
 * Loads thumbnails for list rows without blocking the caller. A cache hit returns at once;
 * otherwise an AsyncTask fetches the image and later hands it to an ImageCallback on the UI
 * thread. Web images are keyed by URL, while storage files are downloaded through MyStorage into a
 * local folder and keyed by file Id. Entries are soft references, so the memory manager may drop
 * them, and a later call then simply downloads again.
 */
package com.evrinex.Fysc.fyscbrowser.adapter;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.evrinex.Fysc.utilities.FileUtil;
import com.evrinex.OAuth.MyStorage;
import com.evrinex.OAuth.NitrogenFile;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageLoader 
{

	/**
	 * Keys are image URLs or storage file Ids; a value whose reference has been cleared is treated
	 * as a miss by both load methods.
	 */
	private Map<String, SoftReference<Drawable>> imageCache;
	private String mPath = null;
	private MyStorage mStorage = null;
	
	public AsyncImageLoader(){
		imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	}
	
	public AsyncImageLoader(MyStorage storage){
		mStorage = storage;
		imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	}
	
	public void setLocalPath(String path)
	{
		mPath = path;
	}

	/**
	 * Returns null whenever the image is not in memory yet; the real result arrives through
	 * imageCallback with imageUrl as its key. A URL ending in "null" is treated as having no image
	 * and starts no download.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) 
	{
		if (imageCache.containsKey(imageUrl)) 
		{
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		
		if ( imageUrl.endsWith("null") )
		    return null;
		
		new DownloadImageTask().execute(imageUrl, imageCallback);
		
		return null;
	}
	
	/**
	 * Files with no ThumbnailID return null without starting a task. When a MyStorage was given,
	 * setLocalPath must have set the folder first, because the task builds the download path from
	 * it.
	 */
	public Drawable loadNitrogenDrawable(final NitrogenFile file, final ImageCallback downloadCallback)
	{
		if ( imageCache.containsKey(file.Id) )
		{
			SoftReference<Drawable> softReference = imageCache.get(file.Id);	 
			Drawable drawable = softReference.get(); 
			
			if (drawable != null) 
			{
				return drawable;
			}
		}
		 
        if (file.ThumbnailID == null) 
            return null;
        new DownloadFileTask().execute(file, downloadCallback);
		
		return null;
	}
	
	 public void updateImageCache(String imageURL) 
	 {
	     if ( imageCache.containsKey(imageURL) ) 
	     {
	         imageCache.remove(imageURL);
	     }
	 }

	 private class DownloadImageTask extends AsyncTask<Object, Integer, Drawable> 
	   {
	        String mImgUrl = "";
	        ImageCallback mcallback = null;

	        @Override
	          protected Drawable doInBackground(Object... params) 
	          {
	            mImgUrl = (String)params[0];
	            mcallback = (ImageCallback) params[1];
	            Drawable drawable = null;
	            drawable = FileUtil.loadImageFromUrl(mImgUrl);
	                        
	            // A failed load still stores a reference, but that reference reads back null, so
	            // the next request downloads again.
	            imageCache.put(mImgUrl, new SoftReference<Drawable>(drawable)); 
	            return drawable;
	          }
	 
	          @Override
	          protected void onPostExecute(Drawable result) 
	          {        
	            mcallback.imageLoaded(result, mImgUrl);
	          }
	    }

	 private class DownloadFileTask extends AsyncTask<Object, Integer, Drawable> 
	   {
	          Drawable drawable = null;
	          String mKey = "";
	          ImageCallback mcallback = null;

	          @Override protected Drawable doInBackground(Object... params) 
	          {
	            NitrogenFile file = (NitrogenFile)params[0];

	            if ( file.ThumbnailID != null ) 
	            {
	            	mcallback = (ImageCallback) params[1];

	                // Download the thumbnail
	                if (mStorage != null) 
	                {
	                	// mkdir creates only the last folder level, so the parent folder must
	                	// already exist.
	                	File dir = new File(mPath);
	                	if (!dir.exists())
	                	{
	                		dir.mkdir();
	                	}
	                    String fileName = mPath + "/" + file.ThumbnailName;
	                    boolean bSuccess = mStorage.downloadThumbnail(file, fileName);
	                    if (bSuccess) 
	                    {
	                        // Load the downloaded thumbnail
	                    	fileName = "file://" + fileName;
	                        drawable = FileUtil.loadImageFromUrl(fileName);
	                        mKey = file.Id;
	 
	                        imageCache.put(mKey, new SoftReference<Drawable>(drawable));
	                    }
	                }
	            }
	            return drawable;
	          }
	 
	          @Override
	          protected void onPostExecute(Drawable result) 
	          {
	            // The callback fires only on success, keyed by file Id to match the tag the binder
	            // sets on the view.
	            if ( null != result )
	            {
	                mcallback.imageLoaded(result, mKey);
	            }
	          }
	    }

	 
	 public interface ImageCallback {
	           public void imageLoaded(Drawable imageDrawable, String imageUrl);
	 }
}
