/*
 * Shows a full-screen guide of images in a Gallery, with overlay image views that act as buttons.
 * The caller passes two arrays of drawable IDs as intent extras. refreshDrawable points resIds at
 * the landscape or portrait array and repositions the overlays, and ImageAdapter builds each page
 * from resIds. Decoded bitmaps are kept per resource ID behind soft references, and a
 * configuration change recycles and empties that cache before the array is chosen again. The link
 * handlers act only for the al1 image set and for one specific selected page.
 */
package com.alnolin.mindstorms.dddbuilder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import com.evrinex.Fysc.Util;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class QuickGuide extends Activity
{
	private Gallery	gallery;
	private ImageAdapter imageAdapter;
	
	/**
	 * Callers must use these constants as extra keys, since the portrait key's string value
	 * differs from its field name.
	 */
	public static final String	ImagesForLandscape	= "images_for_landscape";
	public static final String	ImageForPortrait	= "images_for_protrait";
	
	/**
	 * Always one of the two arrays below, chosen by refreshDrawable from the current orientation;
	 * both the adapter and the click listener read it.
	 */
	private int[]	resIds				= null;
	private int[]	resIDsForLandscape	= null;
	private int[]	resIDsForPortait	= null;
	
	private ImageView ivHome				= null;
	private ImageView ivADSK				= null;
	private ImageView ivVisitMindstorms		= null;
	private ImageView ivVisitPrivacyPolicy	= null;
	private ImageView ivVisitPrivaryPolicyCookiess	= null;
	
	/**
	 * Keyed by drawable resource ID so a page decoded once is reused; soft references let the
	 * collector drop bitmaps under memory pressure.
	 */
	private HashMap<Integer, SoftReference<Bitmap>> imageCache = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.layout_quick_guide);
		
		imageCache = new HashMap<Integer, SoftReference<Bitmap>>();
		
		// Util must be initialised with this activity before refreshDrawable calls
		// Util.isLandscape.
		Util.init(this);
		
		resIDsForLandscape = getIntent().getIntArrayExtra(ImagesForLandscape);
		resIDsForPortait = getIntent().getIntArrayExtra(ImageForPortrait);
		
		ivHome = (ImageView) findViewById(R.id.home);
		ivADSK = (ImageView) findViewById(R.id.adsk);
		ivVisitMindstorms = (ImageView) findViewById(R.id.visitMindstorms);
		ivVisitPrivacyPolicy = (ImageView) findViewById(R.id.visitPrivacyPolicy);
		ivVisitPrivaryPolicyCookiess = (ImageView) findViewById(R.id.visitPrivaryPolicyCookiess);
		
		// Runs before the adapter exists, so resIds is already set when the gallery first asks for
		// views, and the adapter notification inside is skipped.
		refreshDrawable();
		
		gallery = (Gallery) findViewById(R.id.gallery);
		imageAdapter = new ImageAdapter(this);
		gallery.setAdapter(imageAdapter);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping the last page closes the guide, any other page advances
				if (position + 1 == resIds.length)
				{
					finish();
				}
				else
					gallery.setSelection(position + 1);
			}
		});
	}
	
	private void refreshDrawable()
	{
		if (Util.isLandscape())
			resIds = resIDsForLandscape;
		else
			resIds = resIDsForPortait;
		
		// Null only on the first call from onCreate; on later calls this makes the gallery fetch
		// its views again from the newly chosen array.
		if (imageAdapter != null)
			imageAdapter.notifyDataSetChanged();
		
		
		// Margins are read from resources on every call, so values for the current configuration
		// are applied after a rotation.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivHome.getLayoutParams();
		lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.home_left);
		lp.topMargin = getResources().getDimensionPixelSize(R.dimen.home_top);
		ivHome.setLayoutParams(lp);
		
		lp = (FrameLayout.LayoutParams) ivADSK.getLayoutParams();
		lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.adsk_right);
		lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.adsk_bottom);
		ivADSK.setLayoutParams(lp);
		
		// The three link overlays are positioned only for the image set that starts with al1; the
		// link handlers below use the same test.
		if (resIDsForLandscape[0] == R.drawable.al1)
		{
			lp = (FrameLayout.LayoutParams) ivVisitMindstorms.getLayoutParams();
			lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.visit_mindstorms_left);
			lp.topMargin = getResources().getDimensionPixelSize(R.dimen.visit_mindstorms_top);
			lp.width = getResources().getDimensionPixelSize(R.dimen.visit_mindstorms_width);
			ivVisitMindstorms.setLayoutParams(lp);
			
			lp = (FrameLayout.LayoutParams) ivVisitPrivacyPolicy.getLayoutParams();
			lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.privacy_policy_left);
			lp.topMargin = getResources().getDimensionPixelSize(R.dimen.privacy_policy_top);
			lp.width = getResources().getDimensionPixelSize(R.dimen.privacy_policy_width);
			ivVisitPrivacyPolicy.setLayoutParams(lp);
			
			lp = (FrameLayout.LayoutParams) ivVisitPrivaryPolicyCookiess.getLayoutParams();
			lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.privacy_policy_cookies_left);
			lp.topMargin = getResources().getDimensionPixelSize(R.dimen.privacy_policy_cookies_top);
			lp.width = getResources().getDimensionPixelSize(R.dimen.privacy_policy_cookies_width);
			ivVisitPrivaryPolicyCookiess.setLayoutParams(lp);
		}
	}
	
	public void onConfigurationChanged(android.content.res.Configuration newConfig)
	{
		// Bitmaps whose soft reference still holds are recycled; the isRecycled check stops a
		// bitmap from being recycled twice.
		for (SoftReference<Bitmap> rBitmap : imageCache.values())
		{
			Bitmap bm = rBitmap.get();
			if (bm != null && !bm.isRecycled())
				bm.recycle();
		}
		// Emptying the map makes getView decode every page again rather than hand out a recycled
		// bitmap.
		imageCache.clear();
		
		refreshDrawable();
		
		super.onConfigurationChanged(newConfig);
	};
	
	private class ImageAdapter extends BaseAdapter
	{
		private Context	mContext;
		
		public ImageAdapter(Context context)
		{
			mContext = context;
		}
		
		public int getCount()
		{
			// Falls back to 6 pages when no array has been chosen.
			return resIds != null ? resIds.length : 6;
		}
		
		public Object getItem(int position)
		{
			return position;
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled view from the gallery is reused; a new one is created and sized to fill
			// the parent only when none is given.
			ImageView imageView = (ImageView) convertView;
			
			if (imageView == null)
			{
				imageView = new ImageView(mContext);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
			
			// Reuse the cached bitmap while it hasn't been collected
			Integer resID = Integer.valueOf(resIds[position % resIds.length]);
			// An entry whose bitmap has been collected falls through to a fresh decode, which
			// replaces it. The modulo keeps the index inside the array: with 4 images, position 5
			// reads index 1.
			if (imageCache.containsKey(resID) && imageCache.get(resID).get() != null)
				imageView.setImageBitmap(imageCache.get(resID).get());
			else
			{
				Bitmap bmCurrent = BitmapFactory.decodeResource(mContext.getResources(), resIds[position % resIds.length]);
				imageView.setImageBitmap(bmCurrent);
				imageCache.put(resID, new SoftReference<Bitmap>(bmCurrent));
			}
			
			return imageView;
		}
	}

	
	/**
	 * Both this handler and onReturnHome just close the guide.
	 */
	public void onQuickGuideClicked(View v)
	{
		finish();
	}
	
	public void onReturnHome(View v)
	{
		finish();
	}
	
	/**
	 * Opens the partner page in whichever app handles a VIEW intent for that URI.
	 */
	public void onGoToADSK(View v)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		
		i.setData(Uri.parse("http://partner.example/servlet/pc/index?id=14640987&siteID=123112"));
		
		startActivity(i);
	}
	
	public void onVisitMindstorms(View v)
	{
		// Links act only for the al1 image set, matching the overlays that refreshDrawable
		// positions.
		if (resIDsForLandscape[0] != R.drawable.al1)
			return;

		int pos = gallery.getSelectedItemPosition();
		// The Mindstorms and both privacy links respond only while the first page is selected.
		if (pos == 0)
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://brand.example/go/27"));
			startActivity(i);
		}
	}

	
	public void onVisitPrivacyPolicy(View v)
	{
		if (resIDsForLandscape[0] != R.drawable.al1)
			return;

		int pos = gallery.getSelectedItemPosition();
		if (pos == 0)
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://brand.example/go/7/Privacy"));
			startActivity(i);
		}
	}
	
	public void onVisitPrivaryPolicyCookiess(View v)
	{
		if (resIDsForLandscape[0] != R.drawable.al1)
			return;

		int pos = gallery.getSelectedItemPosition();
		if (pos == 0)
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://brand.example/go/7/Cookie"));
			startActivity(i);
		}
	}

	public void onVisitAbout(View v)
	{
		if (resIDsForLandscape[0] != R.drawable.al1)
			return;

		int pos = gallery.getSelectedItemPosition();
		// This link responds only while the third page (index 2) is selected.
		if (pos == 2)
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("http://about.brand.example/en-us/legal-notice/Privacy-Policy/"));
			startActivity(i);
		}
	}
}
