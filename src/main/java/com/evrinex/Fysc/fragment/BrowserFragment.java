/*
 * Fragment that shows a FyscBrowserPanel and passes it the URI the host activity was started with:
 * ipm links are downloaded, file links are extracted, and mindstorms links can start a download,
 * open a model, or both. The URI is consumed in onResume so it is handled once. The panel's
 * background tasks are shut down in onPause, and the context menu views or deletes the panel's
 * long-clicked file.
 */
package com.evrinex.Fysc.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.fyscbrowser.FyscBrowserPanel;
import com.alnolin.mindstorms.dddbuilder.FyscBrowser;
import com.alnolin.mindstorms.dddbuilder.R;

import java.io.File;
import java.io.IOException;

public class BrowserFragment extends Fragment {

    private FyscBrowserPanel mMainPanel = null;
    
    /**
     * Item ids that onContextItemSelected maps to the panel's view and delete actions; any other
     * id goes to the superclass.
     */
    public static final int CONTEXTMENU_VIEWITEM=0;
    public static final int CONTEXTMENU_DELETEITEM=1;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        mMainPanel = new FyscBrowserPanel(this.getActivity());
        // In portrait the title bar is made INVISIBLE, so it keeps its space in the layout.
        if(!Util.isLandscape())
        	mMainPanel.findViewById(R.id.LinearLayouttitlebar).setVisibility(View.INVISIBLE); 
        return mMainPanel;
    }
   

    
    @Override
    public void onPause() {
    	// Shuts down the panel's running tasks before the fragment pauses.
    	mMainPanel.shutdownTasks();
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        
        Activity parentContainer = getActivity(); 
        Intent intent = parentContainer.getIntent();
        
        if(intent != null)
        {
        	Uri myURI = intent.getData();
        	// The data and the activity's intent are cleared before handling, so the same link is
        	// not processed again on the next resume.
        	intent.setData(null);
        	parentContainer.setIntent(null);
            if (myURI!=null) 
            {
                String strUri = myURI.toString();
                if (strUri.startsWith("ipm://")) {
                    String[] params = strUri.split("/");
                    int count=params.length;
                    String thumbsURL = params[count-1];
                    String fileURL = params[count-2];
                    mMainPanel.DownloadFromURI(fileURL, thumbsURL, null);
                } else if (strUri.startsWith("file://")) {
                    mMainPanel.ExtractFromIPM(strUri);
                } else if (strUri.startsWith("mindstorms://")) {
                    // support 2 paras.
                    // "download" means download DLC based on given download URL;
                    // "model" means open model when click "play" button in dream builder.
                    String downloadURL = myURI.getQueryParameter("download");
                    if (downloadURL != null) {
                    	mMainPanel.DownloadFromURI(downloadURL, null, null);
                    }
                    String model = myURI.getQueryParameter("model");
                    if (model != null) {
                    	FyscBrowser fyscBrowser = (FyscBrowser)getActivity();
                    	// For model=Car_1.ipm this gives Car_1.fysc, group key Car and the path
                    	// <group path>/car_1.fysc. replace changes every ipm in the name, and only
                    	// the file name is lowercased, not the group path.
                    	model = model.replace("ipm", "fysc");
                    	String groupPath = FyscBrowser.getGroupPath(model.split("_")[0]);
                    	model = groupPath + "/" + model.toLowerCase();
                    	// The model is opened only if the built path resolves inside its group
                    	// folder; a name whose .. segments lead outside it is not opened.
                    	if (isInsideFolder(groupPath, model)) {
                    		fyscBrowser.openFileByFysc(model);
                    	}
                    }
                }
            }
        }
    }
    
    private static boolean isInsideFolder(String folder, String path) {
        try {
            // Canonical paths resolve .. and symbolic links. The separator added to the base stops
            // a sibling such as /data/models2 from matching the base /data/models. Any IOException
            // counts as outside.
            String base = new File(folder + "/").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
	public void onPrepareOptionsMenu(Menu menu) {
	    
	}
   
    @Override
    public boolean onContextItemSelected (MenuItem aItem) {
        boolean ret = true;
        switch (aItem.getItemId())
        {
        case CONTEXTMENU_VIEWITEM:
        	mMainPanel.ViewLongClickedFile();
        	break;
        case CONTEXTMENU_DELETEITEM:
        	 mMainPanel.DeleteLongClickedFile();
        	 break;
            default:
                ret = super.onContextItemSelected(aItem);
                break;
        }
        return ret;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result from the viewer activity refreshes the panel, but only when that result carries
        // data.
        if (requestCode==FyscBrowser.INVOKE_FYSCACTIVITY_REQUEST_CODE) {
            if(data!=null){
            	mMainPanel.invalidate();
            }
        }
    }
}
