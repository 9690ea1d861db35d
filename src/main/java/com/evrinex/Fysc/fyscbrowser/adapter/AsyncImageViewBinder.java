/*
 * Binds image cells in a SimpleAdapter-driven ListView, from either a URL string or a storage
 * file, by delegating to AsyncImageLoader. Each ImageView is tagged with its key before loading.
 * When the download finishes, the callback looks the view up by that tag in the list, so a row
 * recycled for another item in the meantime is no longer found and keeps its new image.
 */
package com.evrinex.Fysc.fyscbrowser.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evrinex.Fysc.fyscbrowser.FyscBrowserPanel;
import com.evrinex.OAuth.MyStorage;
import com.evrinex.OAuth.NitrogenFile;

public class AsyncImageViewBinder implements SimpleAdapter.ViewBinder {

    private AsyncImageLoader asyncImageLoader = null;
    private AsyncImageLoader.ImageCallback mLoaderCallBack = null;
    private ListView mListView = null;
    private String mPath = null;

    /**
     * Without a MyStorage the loader cannot download storage files, so those cells stay empty
     * unless their image is already cached.
     */
    public AsyncImageViewBinder(ListView listview) {
        mListView = listview;
        asyncImageLoader = new AsyncImageLoader();
        mLoaderCallBack = new AsyncImageLoader.ImageCallback() {

            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {

                // A null image, or no view still carrying this tag, leaves the list unchanged.
                ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
                if (imageViewByTag != null && imageDrawable != null) {
                    imageViewByTag.setImageDrawable(imageDrawable);
                }
            }
        };
    }

    public AsyncImageViewBinder(ListView listview, MyStorage storage) {
        mListView = listview;
        asyncImageLoader = new AsyncImageLoader(storage);
        mLoaderCallBack = new AsyncImageLoader.ImageCallback() {

            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {

                ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
                if (imageViewByTag != null && imageDrawable != null) {
                    imageViewByTag.setImageDrawable(imageDrawable);
                }
            }
        };
    }

    /**
     * A null path is stored here but not forwarded, so the loader keeps any folder it was given
     * earlier.
     */
    public void setLocalPath(String path) {
        mPath = path;
        if (asyncImageLoader != null && null != path) {
            asyncImageLoader.setLocalPath(mPath);
        }
    }

    @Override
    public boolean setViewValue(View view, Object data, String stringRepresentation) {
        // Returning false lets SimpleAdapter apply its default binding to this view.
        if (view == null || data == null) {
            return false;
        }

        if (view instanceof ImageView) {
            if (data instanceof String) {
                ImageView imge = (ImageView) view;
                String imageUrl = (String) data;
                imge.setVisibility(View.VISIBLE);
                // This sentinel marks a placeholder row: the image is cleared and nothing is
                // loaded.
                if (FyscBrowserPanel.DUMMY_ITEM_INTERNAL_USE_ONLY.equals(imageUrl)) {
                    imge.setTag(null);
                    imge.setImageDrawable(null);
                    return true;
                }

                imge.setTag(imageUrl);
                Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl, mLoaderCallBack);
                // A miss clears the old picture, so a recycled row shows nothing until its own
                // image arrives.
                if (cachedImage == null) {
                    imge.setImageDrawable(null);
                } else {
                    imge.setImageDrawable(cachedImage);
                }
                return true;
            } else if (data instanceof NitrogenFile) {
                ImageView imge = (ImageView) view;
                NitrogenFile file = (NitrogenFile) data;
                String fileId = file.Id;
                imge.setTag(fileId);

                Drawable cachedImage = asyncImageLoader.loadNitrogenDrawable(file, mLoaderCallBack);
                if (cachedImage == null) {
                    imge.setImageDrawable(null);
                } else {
                    imge.setImageDrawable(cachedImage);
                }
                return true;
            }
        }

        return false;
    }

    public void updateImageCache(String imageURL) {
        asyncImageLoader.updateImageCache(imageURL);
    }
}
