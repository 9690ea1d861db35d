/*
 * Static bitmap helpers that write a bitmap out as a PNG file and load image files into an
 * ImageView at reduced size. The file loaders first read only the image bounds, pick a sample
 * factor with calculateInSampleSize, then decode the scaled bitmap and stretch it to fill the
 * view.
 */
package com.evrinex.Fysc.utilities;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Imaging {
	/**
	 * Saves the bitmap as a PNG file at the given path.
	 */
	public static void saveAsPNG(Bitmap loadedBitmap,String outPath)
	{
		ByteArrayOutputStream baos = null;
		try
		{
		   baos = new ByteArrayOutputStream();
		
		   // The whole PNG is encoded into memory first and then written to outPath in a single
		   // write.
		   loadedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		   byte[] photoBytes = baos.toByteArray();
		
		   if (photoBytes != null)
		   {
		    FileOutputStream fos = new FileOutputStream(new File(outPath));
		    try
		    {
		      fos.write(photoBytes);
		    }
		    finally
		    {
		      fos.close();
		    }
		   }
		   
		} catch (IOException e)
		{
		    // I/O failures, including a missing parent directory, are printed and swallowed, so
		    // callers get no signal that nothing was written.
		    e.printStackTrace();
		}
		finally
		{
			if (baos != null)
		   {
		     try
		     {
		       baos.close();
		     }
		     catch (IOException e)
		     {
		       e.printStackTrace();
		     }
		   }
		}
		
		}
	
	public static int calculateInSampleSize(BitmapFactory.Options options,  
	        int reqWidth, int reqHeight) {  
	    // 源图片的高度和宽度  
	    final int height = options.outHeight;  
	    final int width = options.outWidth;  
	    int inSampleSize = 1;  
	  
	    // Example: a 2000x1000 image with a 500x500 target gives ratios 4 and 2, and the smaller
	    // value, 2, is returned; an image already within both limits keeps 1.
	    if (height > reqHeight || width > reqWidth) {  
	        // 计算出实际宽高和目标宽高的比率  
	        final int heightRatio = Math.round((float) height / (float) reqHeight);  
	        final int widthRatio = Math.round((float) width / (float) reqWidth);  
	        // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高  
	        // 一定都会大于等于目标的宽和高。  
	        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;  
	    }  
	    return inSampleSize;  
	}  
	
	public static void loadImage(String imagePath,ImageView imageView,int width,int height)
    {
    	File imageFile = new File(imagePath);
    	// A missing file leaves the view unchanged.
    	if(imageFile.exists()) {
    		
    		BitmapFactory.Options opt = new BitmapFactory.Options();
    		// The first decode only fills outWidth and outHeight without allocating pixels, which
    		// is all calculateInSampleSize needs.
    		opt.inJustDecodeBounds = true;
    		BitmapFactory.decodeFile(imagePath,opt);
    		opt.inSampleSize = calculateInSampleSize(opt, width, height);
    		opt.inJustDecodeBounds = false;
    		
    		Bitmap bitmap = BitmapFactory.decodeFile(imagePath,opt);
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }
	
	public static void loadImage(Resources res,int id,ImageView imageView)
    {
    	
		Bitmap bitmap = BitmapFactory.decodeResource(res,id);		
		imageView.setImageBitmap(bitmap);
    }
	
	public static void loadImage(String imagePath,ImageView imageView)
    {
    	File imageFile = new File(imagePath);
    	if(imageFile.exists()) {
    		
    		BitmapFactory.Options opt = new BitmapFactory.Options();
    		opt.inJustDecodeBounds = true;
    		BitmapFactory.decodeFile(imagePath,opt);
    		// The target is the view's current size, so the result depends on the view having been
    		// laid out.
    		opt.inSampleSize = calculateInSampleSize(opt, imageView.getWidth(), imageView.getHeight());
    		opt.inJustDecodeBounds = false;
    		
    		Bitmap bitmap = BitmapFactory.decodeFile(imagePath,opt);
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }
	
}
