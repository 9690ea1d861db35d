/*
 * Shows a list of model groups found in the groups directory, expands a group into its models by
 * reading the XML property file stored beside each model, and opens, deletes, downloads or unpacks
 * models. Two AsyncTasks do the slow work. GetURIFilesTask downloads either an archive or a model
 * plus its thumbnail. ExtractIPMDataTask unpacks an archive, or installs the bundled samples on
 * first run, into a group folder and writes a properties file for each model. Both tasks post
 * count bundles to the shared handler, which turns them into a percentage on ProgressBarHelper.
 * mDataContent is the single row list behind the adapter: group rows carry ModelKey, and an
 * expanded group is followed directly by its model rows.
 */
package com.evrinex.Fysc.fyscbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evrinex.Fysc.Firefly;
import com.evrinex.Fysc.Util;
import com.evrinex.Fysc.fragment.BrowserFragment;
import com.evrinex.Fysc.fyscbrowser.adapter.AsyncImageViewBinder;
import com.evrinex.Fysc.fyscbrowser.adapter.FileListAdapter;
import com.evrinex.Fysc.utilities.FileUtil;
import com.evrinex.Fysc.utilities.ObbExpansionsManager;
import com.evrinex.OAuth.MyStorage;
import com.evrinex.OAuth.NitrogenFile;
import com.alnolin.mindstorms.dddbuilder.FyscBrowser;
import com.alnolin.mindstorms.dddbuilder.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

	/**
	 * The hosting Context must be a FyscBrowser activity, because several methods cast
	 * getContext() to Activity and to FyscBrowser to reach the layout inflater, preferences and
	 * openFileByFysc.
	 */
	public class FyscBrowserPanel extends RelativeLayout
	{
		public static final String TitleKey = "Title";
		/**
		 * Stored under ThumbsKey on every group row in place of a thumbnail file URI, so group
		 * rows never point at an image file.
		 */
		public static final String DUMMY_ITEM_INTERNAL_USE_ONLY = "dummy-item-internal-use-only";
		/**
		 * Present on a group row only while that group is expanded; onLocalItemClicked adds it
		 * when it inserts the model rows and removes it when it collapses them.
		 */
		public static final String ModelExpanderKey = "ModelExpanded";
		/**
		 * Marks a row as a group row. Model rows lack it, and collapsing a group removes the
		 * following rows up to the next row that has it.
		 */
		public static final String ModelKey = "Model";
		private static final String DescKey = "Description";
		private static final String ThumbsKey = "Thumbnail";
		private static final String TextKey = "Text";
		/**
		 * Model rows hold the path of their .fysc file here, or null when the properties file is
		 * missing; group rows have no entry, so a lookup on them yields null.
		 */
		private static final String FullFileNameKey = "FullFileName";
		private static final String CheckedKey = "Checked";
		private static final String NDTKey = "NumDrawTriangles";
		private static final String NPTKey = "NumProtoTriangles";
		private static final String RVDKey = "SizeRawVertexData";
		/**
		 * Set by initialise to "<filesDir>/unpack" before any task can run. It is static, so every
		 * panel shares it and the most recent construction decides its value.
		 */
		private static String IPMVUNPACKDIR = "";
		
		/**
		 * The handler treats only InstallSampleFile specially; every other message code, including
		 * the default 0 that progress messages leave in place, is handled as a progress update.
		 */
		private static final int InstallSampleFile = 1;
		private static final int UpdateProgress = 2;
		
		private ListView mLocalFileList = null;
		private List<String> mFileNames = null;

		private List<Map<String,Object>> mLocalListItems = null;
		private List<Map<String,Object>> mDataContent = null;
		private FileListAdapter mLocalListAdapter = null;
		private AsyncImageViewBinder mLocalListBinder = null;
		/**
		 * Set by the long-click listener and read later by the context menu, DeleteLongClickedFile
		 * and ViewLongClickedFile. The name stays null for group rows and for models outside the
		 * default group, which leaves the context menu empty.
		 */
		private String mLongClickedItemName = null;
		private int mLongClickedItemId = -1;

		private GetURIFilesTask mURITask = null;
		private ExtractIPMDataTask mIPMTask = null;
		
		private Handler mRunnableHandler = new Handler();
		private Runnable mActiveToastShower = null;
		
		/**
		 * Created when the panel is constructed, so it runs on that thread's looper. The
		 * background tasks post to it instead of touching the progress bar directly.
		 */
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				if( msg.what == InstallSampleFile )
				{
					// Reached when the expansion file mounts, so the sample install task is
					// started from this handler rather than from the mount callback.
					mIPMTask = new ExtractIPMDataTask();
					mIPMTask.execute();
				}
				else
				{
					Bundle b = msg.getData();
					int totalBytesToDownload = b.getInt("BytesToDownload"); 
					int nBytesDownloaded = b.getInt("BytesDownloaded");
					
					int currentProgress = ProgressBarHelper.getProgress();
					// Example: 2048 bytes done of 8192 gives (2048*100.0)/8192 = 25. The bar is
					// set only when the whole-number percentage changes, so many small chunks
					// cause one update per percent.
					int newProgress = (int) (((nBytesDownloaded * 100.0) / totalBytesToDownload));
					if( currentProgress != newProgress )
					{
						ProgressBarHelper.setProgress(newProgress);
					}
				}
			}
		};
		
		public FyscBrowserPanel(final Context context)
		{
			super(context);
			initialise(context.getFilesDir());
		}

		/**
		 * cancel(true) also interrupts a running doInBackground. The references are cleared
		 * whether or not the task had finished, so a later call finds nothing to cancel.
		 */
		public void shutdownTasks()
		{
			if( mURITask != null )
			{
				if( mURITask.getStatus() != AsyncTask.Status.FINISHED )
				{
					mURITask.cancel(true);
				}
				mURITask = null;
			}
			if( mIPMTask != null )
			{
				if( mIPMTask.getStatus() != AsyncTask.Status.FINISHED  )
				{
					mIPMTask.cancel(true);
				}
				mIPMTask = null;
			}
		}
		
		
		/**
		 * Always returns false, so the back key is never consumed by this panel.
		 */
		public boolean HandleBackKey()
		{
			return false;
		}

		/**
		 * Acts only on the row last long-clicked. The stored position lets DeleteLocalFiles remove
		 * that row from mDataContent once the file is gone.
		 */
		public void DeleteLongClickedFile()
		{
			HashMap<String, Integer> filesToDelete  = new HashMap<String, Integer>();
			filesToDelete.put(mLongClickedItemName, mLongClickedItemId);
			DeleteLocalFiles(filesToDelete);
		}

		/**
		 * Joins the no-argument group path with the remembered file name. The name is non-null
		 * only when the long-clicked model sat in the default group.
		 */
		public void ViewLongClickedFile()
		{
			((FyscBrowser ) getContext()).openFileByFysc(FyscBrowser.getGroupPath() +"/"+ mLongClickedItemName);
		}

		/**
		 * A null thumbsURL makes the task treat fileURL as a direct archive link. Otherwise both
		 * arguments are hashes appended to the service address. A null group falls back to
		 * DefaultGroup.
		 */
		public void DownloadFromURI(String fileURL, String thumbsURL, String groupName )
		{
			mURITask = new GetURIFilesTask();
			mURITask.execute( fileURL, thumbsURL, groupName == null ? FyscBrowser.DefaultGroup : groupName );
		}

		public void ExtractFromIPM(String filePath)
		{
			mIPMTask = new ExtractIPMDataTask();
			mIPMTask.fileID = filePath.replace("file:///mnt/", "").replace("/", "_").replace(".ipm", "");
			mIPMTask.execute(filePath);
		}
		
		private void initialise(File fileDir)
		{
			// Must be set before showFileList below, because that call may start
			// ExtractIPMDataTask, which unpacks into this directory.
			IPMVUNPACKDIR = fileDir.getAbsolutePath() +"/unpack";
			
		    this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			Activity activity =  (Activity)this.getContext();
			LayoutInflater inflater = activity.getLayoutInflater();
			inflater.inflate(R.layout.layout_filebrowsercontainer, this);

			RelativeLayout parList = (RelativeLayout) this.findViewById(R.id.RelativeLayoutForFileList);
			// The list view and its three listeners are created only when the container exists in
			// the inflated layout.
			if(parList != null)
			{
				mLocalFileList  = new ListView(this.getContext());
				mLocalListItems = new ArrayList<Map<String, Object>>();
				parList.addView(mLocalFileList, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				mLocalFileList.setBackgroundDrawable(null);
				mLocalFileList.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						onLocalItemClicked(position);
					}
				});

				mLocalFileList.setLongClickable(true);
				mLocalFileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					// Returns false so the long click is not consumed, which lets the context-menu
					// listener below run for the same press.
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
					{
						String fullFileName = (String)mDataContent.get(position).get(FullFileNameKey);
						// Group rows have no FullFileNameKey, so fullFileName is null for them and
						// no name is remembered. A model counts only if its parent folder is named
						// exactly DefaultGroup.
						boolean inDefaultGroup = fullFileName != null && new File(fullFileName).getParentFile().getName().equals(FyscBrowser.DefaultGroup);
						mLongClickedItemName = inDefaultGroup ? new File(fullFileName).getName() : null;
						mLongClickedItemId = position;
						return false;
					}
				});

				mLocalFileList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
				{
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
					{
						// With no remembered name the menu gets no items, so only default-group
						// models offer View and Delete.
						if( mLongClickedItemName != null )
						{
							menu.add(0, BrowserFragment.CONTEXTMENU_VIEWITEM, 0, R.string.text_context_view);
							menu.add(0, BrowserFragment.CONTEXTMENU_DELETEITEM, 1, R.string.text_context_delete);
						}
					}
					
				});
			}

			RelativeLayout editPanel = (RelativeLayout) this.findViewById(R.id.LinearLayoutForEditMenu);
			editPanel.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonnormal));
			// Runs after the list view and listeners exist, because it loads the rows and binds
			// the adapter to mLocalFileList.
			showFileList();
			this.setBackgroundDrawable(null);
		}

		/**
		 * Runs on every showFileList until the install flag is set, and
		 * ExtractIPMDataTask.onPostExecute sets that flag after a sample run. When the first
		 * bundled asset exists, the task starts at once with no arguments, which selects sample
		 * mode. Otherwise the expansion file is mounted and the task starts from the handler on
		 * success. When no files are found nothing happens, so the flag stays false and the next
		 * call tries again.
		 */
		private void installSampleFiles()
		{
			FyscBrowser app = ((FyscBrowser ) (this.getContext()));
			SharedPreferences settings = app.getPreferences(Context.MODE_PRIVATE);
			Boolean installed = settings.getBoolean(FyscBrowser.key_preference_install, false);
			if( installed == false )
			{
				if( Util.isAssetExist("EV3RSTORM/EV3RSTORM_1.ipm"))
				{
					mIPMTask = new ExtractIPMDataTask();
					mIPMTask.execute();
				}
				else
				{
					ObbExpansionsManager.createNewInstance(getContext(),new ObbExpansionsManager.ObbListener()
					{
						public void onMountSuccess()
						{
							Message m = handler.obtainMessage();
							m.what = InstallSampleFile;
							handler.sendMessage(m);
						}
						
						public void onFilesNotFound()
						{
						}
					});
				}
			}
		}

	    /**
	     * The estimate starts at Util.getMaxSize(), so with no item, no properties file, or a
	     * failed parse the strict comparison returns false. Example: 1000 proto triangles and
	     * 200000 vertex bytes give 1000*54 + 200000 = 254000, which must be below the maximum.
	     */
	    private boolean CheckDeviceCapacity(NitrogenFile item, String propsFileName)
	    {
	    	long totalestimatedmemory = Util.getMaxSize();
	    	if( item != null ) 
	    	{
	    		totalestimatedmemory = (item.NumProtoTriangles * 54L) + item.RawVertexDataSize;
		    }
	    	else if( propsFileName != null)
	    	{
	    		Properties props = new Properties();
	    		long numProtoTriangles=0;
	    		long rawVertexDataSize=0;
	    		try
	    		{
	    			props.loadFromXML(new BufferedInputStream(new FileInputStream(propsFileName)));
	    			// A missing key or non-numeric text throws here and is swallowed, so the
	    			// estimate keeps its starting value and the check fails.
	    			numProtoTriangles = Integer.parseInt( (String)props.get("x-ads-metanumprototriangles") );
	    			rawVertexDataSize = Integer.parseInt( (String)props.get("x-ads-metasizerawvertexdata") );
			    	totalestimatedmemory = (numProtoTriangles * 54L) + rawVertexDataSize; 
	    		}
	    		catch( Exception e ){ }
	    	}
	    	
	    	return totalestimatedmemory < Util.getMaxSize();
	    }
	    
		/**
		 * The adapter and binder are built once and reused; later calls only rebind. Only the
		 * thumbnail field is mapped by key to a view id here.
		 */
		private void updateLocalListView()
		{
			int firstVisiblePosition = 0;
			if (mLocalListAdapter == null)
			{
				if( mLocalListBinder == null )
				{
					mLocalListBinder = new AsyncImageViewBinder(mLocalFileList);
				}

				mLocalListAdapter = new FileListAdapter(
						getContext(),
						mDataContent,
						R.layout.list_item_localfilebrowser,
						new String[] {ThumbsKey},
						new int[] {R.id.imageFyscThumbnail}
				);
				mLocalListAdapter.setViewBinder(mLocalListBinder);
			}
			else
			{
				// Remembered only on rebinds; the first bind scrolls to position 0.
				firstVisiblePosition = mLocalFileList.getFirstVisiblePosition();
			}
			
			// Existing row views are removed before the adapter is set again, so every visible row
			// is rebuilt from mDataContent. The list then scrolls back to where it was.
			int count = mLocalFileList.getChildCount();
			mLocalFileList.removeViews(0, count);
			mLocalFileList.setAdapter(mLocalListAdapter);
			mLocalFileList.smoothScrollToPosition(firstVisiblePosition);
		}

		/**
		 * Returns false when the connectivity service or an active network is missing; otherwise
		 * it returns what the active network reports.
		 */
		private boolean isNetworkAvailable()
		{
		    boolean bAvailable = false;
		    ConnectivityManager connectivity = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		    if( connectivity != null)
		    {
		    	NetworkInfo info = connectivity.getActiveNetworkInfo();
		        if (info != null)
		        {
		        	bAvailable =  info.isAvailable();
		        }
		    }
		    return bAvailable;
		}

		/**
		 * Any visible progress bar is dismissed first. The toast is skipped when the activity is
		 * finishing.
		 */
		private void showToastNotification(int textID, int duration)
		{
			if( ProgressBarHelper.isShowing() )
			{
				ProgressBarHelper.dismissProgressBar();
			}
			Activity activity = (Activity)this.getContext();
			if (!activity.isFinishing()) {
				Toast toast = Toast.makeText(activity, textID, duration);
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0,0);
				toast.show();
			}
		}
		
		/**
		 * Only one delayed runnable is pending at a time, because any earlier one is removed
		 * first. With bRemoveOnly false a new one fires 15000 ms later, cancels both tasks and
		 * shows the connection-failure toast. Calling again with true before then stops it.
		 */
		private void setUpAutodeskServiceUnreachableNotification(Boolean bRemoveOnly)
		{
			if( mActiveToastShower != null )
			{
				mRunnableHandler.removeCallbacks( mActiveToastShower );
			}
			if( !bRemoveOnly )
			{
				mActiveToastShower = new Runnable()
				{
					public void run()
					{
						shutdownTasks();
						showErrorToast(MyStorage.ReasonForFail.CONNECTIONFAIL);
					}
				};
			
				mRunnableHandler.postDelayed( mActiveToastShower, 15000 );
			}
		}
		
		/**
		 * Reasons not matched by any branch show no toast.
		 */
		private void showErrorToast(MyStorage.ReasonForFail rff )
		{
			if( rff == MyStorage.ReasonForFail.CONNECTIONFAIL )
			{
				showToastNotification( R.string.text_serviceUnreachable, Toast.LENGTH_SHORT );
			}
			else if( rff == MyStorage.ReasonForFail.IOFAIL )
			{
				showToastNotification( R.string.text_writefail, Toast.LENGTH_SHORT );
			}
			else if( rff == MyStorage.ReasonForFail.DOWNLOADFAIL )
			{
				showToastNotification( R.string.text_downloadfail, Toast.LENGTH_SHORT );
			}
			else if( rff == MyStorage.ReasonForFail.DATAFAIL)
			{
				showToastNotification( R.string.text_datafail, Toast.LENGTH_SHORT );
			}
		}
		
		/**
		 * Keys and values are read from the same unmodified HashMap, whose two views walk entries
		 * in the same order, so each file name pairs with its row index.
		 */
		private void DeleteLocalFiles(HashMap<String, Integer> fileList)
		{
			if (fileList == null)
			{
				return;
			}
			int count = fileList.size();
			if (count == 0)
			{
				return;
			}
			
			Set<String> keys = fileList.keySet(); 
	        Iterator<String> keysIter = keys.iterator();
	        Collection<Integer> indices = fileList.values();
	        Iterator<Integer> indexIter = indices.iterator();
	        
	        ArrayList<Map<String,Object>> objectsToDelete = new ArrayList<Map<String,Object>>();

			int i;
	        for (i = 0; i < count && keysIter.hasNext(); ++i)
	        {
	        	String currFileName = keysIter.next();
				int index = indexIter.next();

	    		String local_file = FyscBrowser.getGroupPath() + "/" + currFileName;
	    		File f = new File(local_file);
	    		boolean bSuccess = false;
	    		// The properties and thumbnail files are removed only if the model file itself was
	    		// deleted; if that fails the row stays in the list.
	    		if (f.exists())
	    		{
	    			bSuccess = f.delete();
	    		}
	    		if (bSuccess)
	    		{
		        	// Example: "abc.fysc" gives title "abc", a default thumbnail "abc.png" and
		        	// properties "abc.xml". A Thumbnail entry in the properties file then replaces
		        	// the thumbnail name.
		        	int end = currFileName.lastIndexOf(".");
		        	String title =  currFileName.substring(0, end);
		        	String thumbnailFile = FyscBrowser.getGroupPath() + "/"+title +".png";
		        	String propsFileName= FyscBrowser.getGroupPath() + "/"+title +".xml";

		    		Properties props = new Properties();
		    		try
		    		{
		    			props.loadFromXML(new BufferedInputStream(new FileInputStream(propsFileName)));
		    			thumbnailFile = FyscBrowser.getGroupPath() + "/"+props.getProperty(ThumbsKey);
		    		}
		    		catch( Exception e ){ }
		        	
		    		File tf = new File(thumbnailFile);
		    		if (tf.exists())
		    		{
		    			tf.delete();
		    		}
		    		File pf = new File(propsFileName);
		    		if (pf.exists())
		    		{
		    			pf.delete();
		    		}
		    		
		        	// Rows are gathered here and removed after the loop, so earlier removals don't
		        	// shift the indices still to be read.
		        	objectsToDelete.add(mDataContent.get(index));
				}
	        }
	        
	        for(i = 0; i < objectsToDelete.size(); ++i )
	        {
	        	mDataContent.remove(objectsToDelete.get(i));
	        }
			updateLocalListView();
		}

		/**
		 * Example: metaFileName "abc.xml" in group path G gives model path "G/abc.fysc". Without
		 * the properties file the model path is null, so clicks and long clicks on the row do
		 * nothing. The thumbnail URI then ends in "/" because the thumbnail name stays empty.
		 */
		private Map<String, Object> getLocalData(String groupPath, String metaFileName)
		{
			String fullFileName = groupPath + "/" + metaFileName.replace(".xml", ".fysc");
	    	String Title="";
			String Description="";
			String thumbFileName="";
    		String propsFileName = groupPath + "/"+metaFileName;

	    	File pf = new File(propsFileName);
	    	if( pf.exists() )
	    	{
	    		Properties props = new Properties();
	    		try
	    		{
	    			props.loadFromXML(new BufferedInputStream(new FileInputStream(propsFileName)));
	    			// Keys absent from the file leave null here rather than the empty defaults.
	    			Title = props.getProperty("x-ads-metatitle");
	    			Description = props.getProperty("x-ads-metadescription");
	    			thumbFileName =props.getProperty(ThumbsKey);
	    		}
	    		catch( Exception e ){ }
	    	}
	    	else
	    	{
	    		fullFileName = null;
	    	}
	    	
			Map<String, Object> map = new HashMap<String, Object>();
			String uri = "file://" + groupPath +  "/" + thumbFileName;
			map.put(ThumbsKey, uri);
			map.put(TitleKey, Title);
			map.put(TextKey, Description);
			map.put(CheckedKey, false);
			map.put(FullFileNameKey, fullFileName);
			
			return map;
		}

		/**
		 * Adds rows only for group folders that are neither in the sorted list nor already shown,
		 * appending them at the end. Existing rows are not reordered or removed.
		 */
		private void refreshGroups()
		{
			File theDir = new File(FyscBrowser.getGroupsPath());
			File filelist[] = theDir.listFiles();
			// Newest first. Example: f1 modified at 100 and f2 at 200 give diff -100, so compare
			// returns 1 and f2 sorts ahead of f1.
			Arrays.sort(filelist, new Comparator<File>()
			{
				public int compare(File f1, File f2)
				{
					int result = 0;
					long diff = f1.lastModified() - f2.lastModified();
					if (diff < 0)
					{
						result = 1;
					}
					else if (diff > 0)
					{
						result = -1;
					}
					return result;
				}
				
			});
			List<String> groupsNames = GroupNames.getSortedGroups();
			for( int i = 0; i < filelist.length; ++i )
			{
				boolean listed = false;
				for( Map<String, Object> row : mDataContent )
				{
					// Only group rows are matched, by their title against the folder name; model
					// rows lack ModelKey and never count.
					listed |= row.containsKey(ModelKey) && filelist[i].getName().equals(row.get(TitleKey));
				}
				if( !groupsNames.contains( filelist[i].getName() ) && !listed )
				{
					Map<String, Object> dummymap = new HashMap<String, Object>();
					dummymap.put(ThumbsKey, DUMMY_ITEM_INTERNAL_USE_ONLY);
					dummymap.put(TitleKey, filelist[i].getName());
					dummymap.put(TextKey, "");
					dummymap.put(CheckedKey, false);
					dummymap.put(ModelKey, true );
					mDataContent.add(dummymap);
				}
			}
			if( mLocalListAdapter != null )
			{
				mLocalListAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Rebuilds all rows as collapsed group rows: the sorted groups first in their given order,
		 * then any other folders newest first. The existing list is cleared rather than replaced,
		 * so it stays the same object that updateLocalListView passed to the adapter.
		 */
		private void loadGroups()
		{
			File theDir = new File(FyscBrowser.getGroupsPath());
			File filelist[] = theDir.listFiles();
			Arrays.sort(filelist, new Comparator<File>()
			{
				public int compare(File f1, File f2)
				{
					int result = 0;
					long diff = f1.lastModified() - f2.lastModified();
					if (diff < 0)
					{
						result = 1;
					}
					else if (diff > 0)
					{
						result = -1;
					}
					return result;
				}
				
			});
			if( mDataContent == null )
			{
				mDataContent = new ArrayList<Map<String, Object>>();
			}
			else
			{
				mDataContent.clear();
			}
			List<String> groupsNames = GroupNames.getSortedGroups();
			
			//Show the sorted groups first
			Iterator<String> iter = groupsNames.iterator();
			while( iter.hasNext() )
			{
				String name = iter.next();
				Map<String, Object> dummymap = new HashMap<String, Object>();
				dummymap.put(ThumbsKey, DUMMY_ITEM_INTERNAL_USE_ONLY);
				dummymap.put(TitleKey, name);
				dummymap.put(TextKey, "");
				dummymap.put(CheckedKey, false);
				dummymap.put(ModelKey, true );
				mDataContent.add(dummymap);
			}
			
			//Then the rest ordered by date in descending order
			for( int i = 0; i < filelist.length; ++i )
			{
				if( !groupsNames.contains( filelist[i].getName() ) )
				{
					Map<String, Object> dummymap = new HashMap<String, Object>();
					dummymap.put(ThumbsKey, DUMMY_ITEM_INTERNAL_USE_ONLY);
					dummymap.put(TitleKey, filelist[i].getName());
					dummymap.put(TextKey, "");
					dummymap.put(CheckedKey, false);
					dummymap.put(ModelKey, true );
					mDataContent.add(dummymap);
				}
			}
			if( mLocalListAdapter != null )
			{
				mLocalListAdapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * Inserts one model row per properties file directly after the group row at index and
		 * returns how many were inserted. Example: a group at index 3 with two matching files gets
		 * rows at 4 and 5 and returns 2. A missing group folder inserts nothing and returns 0.
		 */
		private int loadLocalFiles(String group, int index)
		{
			String groupPath = FyscBrowser.getGroupPath(group);
			File theDir = new File(groupPath);
			
			if( theDir.exists() )
			{
				File filelist[] = theDir.listFiles();
				// Longer names sort first, and names of equal length sort alphabetically, so
				// "m_10.xml" comes before "m_9.xml".
				Arrays.sort(filelist, new Comparator<File>()
				{
					public int compare(File f1, File f2)
					{
						String name1 = f1.getName();
						String name2 = f2.getName();
						int result;
						if (name1.length() == name2.length())
						{
							result = name1.compareTo(name2);
						}
						else if (name1.length() > name2.length())
						{
							result = -1;
						}
						else
						{
							result = 1;
						}
						return result;
					}
				});

				int groupIndex = index;
				for( int i = 0; i < filelist.length; i++ )
				{
					String temp = filelist[i].getName();
					// Files whose names contain "map" anywhere are skipped, and only names ending
					// in ".xml" in any case are read as model properties.
					if(!temp.contains("map") && temp.toLowerCase().endsWith(".xml"))
					{
						Map<String,Object> data = getLocalData(groupPath, temp);
						mDataContent.add(++index,data);
					}
				}
				return index-groupIndex;
			}
			return 0;
		}
		
		/**
		 * A click that closes an open popup does nothing else. Positions past the end of the data
		 * are ignored.
		 */
		private void onLocalItemClicked(int which)
		{
			if(Util.dismisPopupWindow())
			{
				return;
			}
			if(which >= mDataContent.size())
			{
				return;
			}
			Map<String,Object> data = mDataContent.get(which);
			if(data.containsKey(ModelKey))
			{
				if(data.containsKey(ModelExpanderKey))
				{
					for(int i = which+1; i < mDataContent.size(); i = i+1)
					{
						if(!mDataContent.get(i).containsKey(ModelKey))
						{
							// The i-- cancels the loop's increment, because removal shifts the
							// next row into position i.
							mDataContent.remove(i--);
						}
						else
						{
							break;
						}
					}
					data.remove(ModelExpanderKey);
					mLocalListAdapter.notifyDataSetChanged();
				}
				else
				{
					int countOfModels = loadLocalFiles((String)data.get(TitleKey), mDataContent.indexOf(data));
					data.put(ModelExpanderKey, true );
					// Example: first visible 0 and last visible 9 give an offset of 8, so a group
					// of 12 models scrolls to which+8 rather than which+12.
					int availableScrollOffset = mLocalFileList.getLastVisiblePosition() - mLocalFileList.getFirstVisiblePosition() - 1;
					if(countOfModels > availableScrollOffset)
					{
						countOfModels = availableScrollOffset;
					}
					mLocalListAdapter.notifyDataSetChanged();
					mLocalFileList.smoothScrollToPosition(which+countOfModels);

				}
			}
			else
			{
				// Only model rows reach here; a null path, from a missing properties file, opens
				// nothing.
				String fullFileName = (String)data.get(FullFileNameKey);
				if( fullFileName != null )
				{
					((FyscBrowser ) (this.getContext())).openFileByFysc(fullFileName);					
				}
			}
		}


		/**
		 * Writes "<group>/<fileID>.xml" in Properties XML form, holding only the non-null values.
		 * The keys match those getLocalData and CheckDeviceCapacity read back. Returns false only
		 * when the file cannot be created; write errors propagate as IOException.
		 */
		private boolean saveFileProperties(String groupName, String fileID, String Title, String Description, String NumProtoTriangles, String NumDrawTriangles , String RawVertexDataSize, String thumbsID, String FileSize) throws IOException
		{
	        Properties props = new Properties();
	        
	        if( Title != null ) props.put("x-ads-metatitle", Title);
	        if( Description != null ) props.put("x-ads-metadescription", Description);
	        if( NumProtoTriangles != null ) props.put("x-ads-metanumprototriangles", NumProtoTriangles);
	        if( NumDrawTriangles != null ) props.put("x-ads-metanumdrawtriangles", NumDrawTriangles);
	        if( RawVertexDataSize != null ) props.put("x-ads-metasizerawvertexdata", RawVertexDataSize);
	        // Only the id is passed in, and ".png" is appended here, so the stored value is a file
	        // name within the group folder.
	        if( thumbsID != null )props.put(ThumbsKey, thumbsID+".png");
	        if( FileSize != null )props.put("x-ads-filesize", FileSize);
			
			String propsPath = FyscBrowser.getGroupPath(groupName) + "/"+fileID+".xml";
			File localPropsfile = new File(propsPath);
    		if(!localPropsfile.exists())
		    {
    			try
    			{
					localPropsfile.createNewFile();
    			}
				catch (IOException e)
				{
					e.printStackTrace();
					return false;
				}
		    }
			BufferedOutputStream bfos = new BufferedOutputStream( new FileOutputStream(localPropsfile) );
	        props.storeToXML(bfos, fileID + " Properties");
			bfos.flush();
			bfos.close();
			return true;
		}
		
		/**
		 * Canonical paths resolve "." and ".." segments and symbolic links before the prefix test.
		 * The separator is appended so that folder "/d/g" does not accept "/d/g2/x".
		 */
		private static boolean isInsideFolder(String folder, String path) throws IOException
		{
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}

		private void showSpinnerProgressBar()
		{
			boolean bInverse = false;
			ProgressBarHelper.showSpinnerProgressBar( getContext(), bInverse );
		}

		/**
		 * Order matters: the install check may start a task, then the rows are loaded and the
		 * adapter bound.
		 */
		private void showFileList()
		{
			RelativeLayout titleLayout = (RelativeLayout)this.findViewById(R.id.LinearLayouttitlebar);
			titleLayout.setVisibility(View.VISIBLE);
			
			RelativeLayout fileListLayout = (RelativeLayout)this.findViewById(R.id.RelativeLayoutForFileList);
			fileListLayout.setVisibility(View.VISIBLE);
			
			installSampleFiles();
			loadGroups();
			updateLocalListView();
		}

		/**
		 * params[0] is an archive URL or a model hash, params[1] a thumbnail hash or null, and
		 * params[2] the group name. mExceedsCapacity tells onPostExecute to show the capacity
		 * toast.
		 */
		private class GetURIFilesTask extends AsyncTask<String , Integer , Boolean >
		{
			boolean mIsDownloadIPM;
			String mFilePath;
			String mFileName;
			String mGroupName;
			boolean mExceedsCapacity;
			
			protected void onPreExecute()
			{
			     ProgressBarHelper.showHorizontalProgressBar( FyscBrowserPanel.this.getContext(),R.string.text_downloading_file );
			}
			
			protected Boolean doInBackground(String... params)
			{
				mIsDownloadIPM = params[1] == null;
				mGroupName = params[2];
				String fileHash = params[0];
				
				File theDir = new File(FyscBrowser.getGroupPath(mGroupName));
				if( !theDir.exists() )
				{
					// mkdir creates only the last folder level, so the groups folder itself must
					// already exist.
					theDir.mkdir();
				}
				try
				{
					if( mIsDownloadIPM )
					{
						// Example: a URL path ending "/x/My%20Model+1.ipm" keeps its last segment
						// "My%20Model+1.ipm", and decoding "+" and "%20" gives the local name "My
						// Model 1.ipm".
						URL url = new URL(fileHash.replace(" ", "%20"));
						URLConnection ucon = url.openConnection();
						mFileName = url.getFile();

						//early samples are named with %20 but act like they are named with spaces

						int index = mFileName.lastIndexOf("/");
						if( index != -1 )
						{
							mFileName = mFileName.substring(index+1);
						}
						mFileName = mFileName.replace('+',' ');
						mFileName = mFileName.replace("%20", " ");

						mFilePath = FyscBrowser.getGroupPath(mGroupName) + "/" + mFileName;
						// Rejects any decoded name that resolves outside the group folder, for
						// example one holding ".." segments.
						if( !isInsideFolder(FyscBrowser.getGroupPath(mGroupName), mFilePath) )
						{
							return false;
						}
						InputStream is = ucon.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(mFilePath));

						byte[] excerpt = new byte[4096];
						int bytesRead;
						// getContentLength returns -1 when the server sends no length, and that
						// value is passed to the handler as the total.
						int fileSize = ucon.getContentLength();
						int totalDownloadSize = 0;
						while( (bytesRead = bis.read(excerpt)) != -1 )
						{
							bufferedOutput.write(excerpt, 0, bytesRead);
							totalDownloadSize += bytesRead;
			                Message msg = handler.obtainMessage();
			                Bundle b = new Bundle();
			                b.putInt("BytesToDownload", fileSize); 
			                b.putInt("BytesDownloaded", totalDownloadSize);
			                msg.setData(b);
			                // One progress message is sent per chunk read, and each chunk is at
			                // most 4096 bytes.
			                handler.sendMessage(msg);
						}
						bis.close();
						bufferedOutput.flush();
						bufferedOutput.close();
					}
					else
					{
						URLConnection ucon = new URL("http://api.models.example/shared/"+fileHash).openConnection();

						//get the file meta data
						Map<String,List<String>> metaMap = ucon.getHeaderFields();
						List<String> valueList = metaMap.get("x-ads-metatitle");
						String Title = valueList.get(0);
						List<String> valueList1 = metaMap.get("x-ads-metadescription");
						String Description = valueList1.get(0);
						List<String> valueList2 = metaMap.get("x-ads-id");
						String fileID = valueList2.get(0);
						List<String> valueList3 = metaMap.get("x-ads-metanumprototriangles");
						String NumProtoTriangles  = valueList3.get(0);
						List<String> valueList4 = metaMap.get("x-ads-metasizerawvertexdata");
						String RawVertexDataSize  = valueList4.get(0);
						List<String> valueList5 = metaMap.get("x-ads-metanumdrawtriangles");
						String NumDrawTriangles  = valueList5.get(0);
						List<String> valueList6 = metaMap.get("x-ads-filesize");
						String FileSize  = valueList6.get(0);

						// Oversized models stop before any file is written, and the flag makes
						// onPostExecute show the capacity toast.
						if( !Util.isManagedSize(Integer.parseInt(NumProtoTriangles), Integer.parseInt(RawVertexDataSize)) )
						{
							mExceedsCapacity = true;
							return false;
						}
						
						mFileName = fileID+".fysc";

						//start download the fysc
						mFilePath = FyscBrowser.getGroupPath() + "/" + mFileName;
						// The model goes to the no-argument group path, while its properties are
						// written under DefaultGroup, so both target paths are checked.
						if( !isInsideFolder(FyscBrowser.getGroupPath(), mFilePath)
								|| !isInsideFolder(FyscBrowser.getGroupPath(FyscBrowser.DefaultGroup), FyscBrowser.getGroupPath(FyscBrowser.DefaultGroup) + "/" + fileID + ".xml") )
						{
							return false;
						}
						InputStream is = ucon.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(is);
						BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(mFilePath));
						byte[] excerpt = new byte[4096];
						int bytesRead;
						while( (bytesRead = bis.read(excerpt)) != -1 )
						{
							bufferedOutput.write(excerpt, 0, bytesRead);
						}
						bis.close();
						bufferedOutput.flush();
						bufferedOutput.close();

						//now get the thumbnail
						String thumbsHash = params[1];
						// A second request fetches the thumbnail. Its x-ads-id header names the
						// png, and only this download reports progress.
						ucon = new URL("http://api.models.example/shared/"+thumbsHash).openConnection();
						metaMap = ucon.getHeaderFields();
						valueList = metaMap.get("x-ads-id");
						String thumbsID = valueList.get(0);
						String thumbPath = FyscBrowser.getGroupPath() + "/" + thumbsID+".png";
						if( !isInsideFolder(FyscBrowser.getGroupPath(), thumbPath) )
						{
							return false;
						}
						is = ucon.getInputStream();
						bis = new BufferedInputStream(is);
						bufferedOutput = new BufferedOutputStream(new FileOutputStream(thumbPath));
						int totalDownloadSize = 0;
						int fileSize = ucon.getContentLength();
						while( (bytesRead = bis.read(excerpt)) != -1 )
						{
							bufferedOutput.write(excerpt, 0, bytesRead);
							totalDownloadSize += bytesRead;
			                Message msg = handler.obtainMessage();
			                Bundle b = new Bundle();
			                b.putInt("BytesToDownload", fileSize); 
			                b.putInt("BytesDownloaded", totalDownloadSize);
			                msg.setData(b);
			                handler.sendMessage(msg);
						}
						bis.close();
						bufferedOutput.flush();
						bufferedOutput.close();

				        //write the properties
						saveFileProperties(FyscBrowser.DefaultGroup, fileID, Title, Description, NumProtoTriangles, NumDrawTriangles, RawVertexDataSize, thumbsID, FileSize);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}
				return true;
			}
			
			/**
			 * In archive mode a successful download chains into ExtractIPMDataTask, with the
			 * fileID taken from the file name minus ".ipm". The thumbnail id is set to that fileID
			 * only when mGroupName is not the DefaultGroup constant. A failure without the
			 * capacity flag shows no toast.
			 */
			protected void onPostExecute(Boolean bSuccess)
			{
			     ProgressBarHelper.dismissProgressBar();
				if(bSuccess)
				{
					if( mIsDownloadIPM )
					{
						mIPMTask = new ExtractIPMDataTask(); 
						mIPMTask.fileID = mFileName.replace(".ipm", "");
						mIPMTask.mGroupName = mGroupName;
						if(mGroupName != FyscBrowser.DefaultGroup)
						{
							mIPMTask.thumbsID = mIPMTask.fileID;
						}
						mIPMTask.execute(mFilePath);
					}
					else
					{
						updateLocalListView();
						((FyscBrowser ) (FyscBrowserPanel.this.getContext())).openFileByFysc(mFilePath);
					}
				}
				else if( mExceedsCapacity )
				{
					showToastNotification(R.string.text_exceedscapacity,5000);
				}
				mURITask = null;
			}
		}
		
		/**
		 * With no arguments the task installs every bundled sample; with one argument it unpacks
		 * that archive. The metadata fields are filled by parseMetaData and then written by
		 * saveFileProperties.
		 */
		private class ExtractIPMDataTask extends AsyncTask<String , Integer , Boolean>
		{
			String fileID = null;
			String thumbsID = null;
			String mFileName;
			String mGroupName=FyscBrowser.DefaultGroup;
			boolean mExceedsCapacity = false;
			boolean mUnableToUnpack = false;
			boolean mIsInstallSampleIPMs = false;
			String Title;
			String Description;
			String NumProtoTriangles;
			String NumDrawTriangles; 
			String RawVertexDataSize;
			String FileSize;

			/**
			 * Progress is counted in steps, not bytes. A fully successful doExtract calls
			 * stepProgress six times, which matches NumberOfExtractSteps.
			 */
			int mNumOfSteps = 0;
			int mCurrentStep = 0;
			final int NumberOfExtractSteps = 6;
			
			ObbExpansionsManager manager = null;
			
			
			protected void onPreExecute()
			{
				// A null fileID, as in sample mode, selects the configuring title; callers that
				// extract a single archive set fileID before execute.
				if( fileID == null)
				{
					ProgressBarHelper.showHorizontalProgressBar( FyscBrowserPanel.this.getContext(),R.string.text_config_models );
				}
				else
				{
					ProgressBarHelper.showHorizontalProgressBar( FyscBrowserPanel.this.getContext(),R.string.text_extract_mission );
				}
				if( thumbsID != null )
				{
					// Lowercased before doExtract uses it to build the raw resource name and the
					// thumbnail file name.
					thumbsID = thumbsID.toLowerCase();
				}
			}
			
			/**
			 * Twenty-two installSampleFile calls in total, which matches the 22 used for
			 * mNumOfSteps in doInBackground.
			 */
			private void configureMissions()
			{
				//TRACK3R
				installSampleFile(GroupNames.TRACK3R,"TRACK3R_1");
				installSampleFile(GroupNames.TRACK3R,"TRACK3R_2");
				installSampleFile(GroupNames.TRACK3R,"TRACK3R_3");
				installSampleFile(GroupNames.TRACK3R,"TRACK3R_4");
				installSampleFile(GroupNames.TRACK3R,"TRACK3R_5");

				//SPIK3R
				installSampleFile(GroupNames.SPIK3R,"SPIK3R_1");
				installSampleFile(GroupNames.SPIK3R,"SPIK3R_2");
				installSampleFile(GroupNames.SPIK3R,"SPIK3R_3");
				installSampleFile(GroupNames.SPIK3R,"SPIK3R_4");
				installSampleFile(GroupNames.SPIK3R,"SPIK3R_5");

				//EV3RSTORM
				installSampleFile(GroupNames.EV3RSTORM,"EV3RSTORM_1");
				installSampleFile(GroupNames.EV3RSTORM,"EV3RSTORM_2");
				installSampleFile(GroupNames.EV3RSTORM,"EV3RSTORM_3");
				installSampleFile(GroupNames.EV3RSTORM,"EV3RSTORM_4");
				installSampleFile(GroupNames.EV3RSTORM,"EV3RSTORM_5");
				installSampleFile(GroupNames.EV3RSTORM,"EV3RSTORM_6");

				//R3PTAR
				installSampleFile(GroupNames.R3PTAR,"R3PTAR_1");
				installSampleFile(GroupNames.R3PTAR,"R3PTAR_2");

				//GRIPP3R
				installSampleFile(GroupNames.GRIPP3R,"GRIPP3R_1");
				installSampleFile(GroupNames.GRIPP3R,"GRIPP3R_2");
				installSampleFile(GroupNames.GRIPP3R,"GRIPP3R_3");
				installSampleFile(GroupNames.GRIPP3R,"GRIPP3R_4");
			}

			protected Boolean doInBackground(String... params)
			{
				Boolean result;
				// Both sample branches run configureMissions. The only difference is that manager
				// is set when the bundled asset is absent, which makes installSampleFile read each
				// archive from the expansion file instead.
				if( params.length == 0 )
				{
					mIsInstallSampleIPMs = true;
					mNumOfSteps = 22 * NumberOfExtractSteps;
					if( !Util.isAssetExist("EV3RSTORM/EV3RSTORM_1.ipm") )
					{
						manager = ObbExpansionsManager.getInstance();
						configureMissions();
						result = true;
					}
					else
					{
						configureMissions();
						result = true;
					}
				}
				else
				{
					mNumOfSteps = NumberOfExtractSteps;
					String ipmFile = URLDecoder.decode(params[0].replaceFirst("file://",""));
				    File archive = new File(ipmFile);
					result = doExtract( archive, mGroupName, null, false);
				}
				return result;
			}
			
			/**
			 * Empties the unpack folder, unpacks the archive there, checks its contents, reads its
			 * metadata and checks its size unless bypassed. It then copies the files into the
			 * group, writes the properties and empties the folder again. A sample install passes
			 * thumbnailFileID, so fileID and thumbsID both take the sample's lowercase name.
			 */
			private boolean doExtract( File file, String group, String thumbnailFileID, boolean byPassCapacityCheck)
			{
				//clear out the contents of the unpack directory
			    File unpackDir = new File(IPMVUNPACKDIR);
			    
				if( !unpackDir.exists() )
				{
					unpackDir.mkdir();
				}
				else
				{
					cleanupUnpackDir(unpackDir);
				}
				stepProgress();
				
				if(thumbnailFileID != null )
				{
					this.thumbsID  = thumbnailFileID;
					this.fileID = thumbnailFileID;
				}
				
				try
				{
					if ( !file.exists() )
					{
						return false;
					}
					else
					{
						String ipmFile = file.getAbsolutePath();
						// Example: "/x/y/a.ipm" splits into the directory "/x/y/", trailing slash
						// kept, and the name "a.ipm".
						int i= ipmFile.lastIndexOf('/');
					    String ipmDir=ipmFile.substring(0,i+1);
					    ipmFile = ipmFile.substring(i+1, ipmFile.length() );

						if (Firefly.unpackIPM( ipmDir, ipmFile, IPMVUNPACKDIR+"/") == false)
						{
							return false;
						}
						stepProgress();
						
						final File[] files = unpackDir.listFiles();
						// Exactly three unpacked files are accepted without checking. Any other
						// count needs at least one .fysc and one .xml, or the task records an
						// unpack failure and fails.
						if( files.length != 3 )
						{
							boolean hasFysc = false;
							boolean hasXML = false;
							for(int c = 0; c < files.length; c++)
							{
								File f = files[c];
								if (f.getAbsolutePath().toLowerCase().endsWith( ".fysc" ) )
								{
									hasFysc = true;
								}
								else if (f.getAbsolutePath().toLowerCase().endsWith( ".xml" ) )
								{
									hasXML = true;
								}
							}
							if( hasXML == false | hasFysc == false )
							{
								mUnableToUnpack = true;
								cleanupUnpackDir(unpackDir);
								return false;
							}
						}
						stepProgress();
						
						// Every .xml file is parsed in turn, so a later file overwrites values set
						// by an earlier one.
						for(int c = 0; c < files.length; c++)
						{
							File f = files[c];
							if (f.exists() && f.getAbsolutePath().toLowerCase().endsWith( ".xml" ) )
							{
								extractProperties(f);
							}
						}
						
						// If the metadata had no triangle count, parseInt throws on null and the
						// catch below makes doExtract return false.
						if( !byPassCapacityCheck && !Util.isManagedSize(Integer.parseInt(NumProtoTriangles), Integer.parseInt(RawVertexDataSize)))
						{
							mExceedsCapacity = true;
							return false;
						}
						stepProgress();
						
						copyFiles(files, group);
						saveFileProperties(group, fileID, Title, Description, NumProtoTriangles, NumDrawTriangles, RawVertexDataSize, thumbsID, FileSize);
						cleanupUnpackDir(unpackDir);
						stepProgress();
						
						// Compares against the DefaultGroup constant. For other groups the
						// thumbnail is replaced by the raw resource named thumbsID + "thumb", and
						// any existing png is deleted first.
						if( mGroupName != FyscBrowser.DefaultGroup )
						{
							Resources res = getResources();
							int idOfThumb = Util.getResourceID(thumbsID+"thumb", "raw");
							InputStream inputFyscThumb = res.openRawResource(idOfThumb);
							BufferedInputStream bis = new BufferedInputStream(inputFyscThumb);
							String thumbPath = FyscBrowser.getGroupPath(mGroupName) + "/" + thumbsID+".png";
							new File(thumbPath).delete();
							BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(thumbPath));
							byte[] excerpt = new byte[4096];
							int bytesRead;
							while( (bytesRead = bis.read(excerpt)) != -1 )
							{
								bufferedOutput.write(excerpt, 0, bytesRead);
							}
							bis.close();
							bufferedOutput.flush();
							bufferedOutput.close();
						}
						stepProgress();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					return false;
				}
				return true;
			}
			
			/**
			 * In sample mode the install flag is saved whatever the result, and the rows are
			 * rebuilt. Otherwise, on success, the cached image for the thumbnail URI is refreshed,
			 * new group folders are appended and the model is opened. On failure a toast is shown
			 * if a reason flag was set.
			 */
			protected void onPostExecute(Boolean result)
			{
				boolean bSuccess = result;
				File unpackDir = new File(IPMVUNPACKDIR);
				cleanupUnpackDir(unpackDir);
				ProgressBarHelper.dismissProgressBar();
				if( mIsInstallSampleIPMs )
				{
					FyscBrowser app = ((FyscBrowser ) (FyscBrowserPanel.this.getContext()));
					SharedPreferences settings = app.getPreferences(Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean(FyscBrowser.key_preference_install, true);
					editor.commit();
					loadGroups();
				}
				else
				{
					if(bSuccess)
					{
						mLocalListBinder.updateImageCache("file://" +  FyscBrowser.getGroupPath(mGroupName)+"/" +thumbsID+".png");
						refreshGroups();
						if(!mIsInstallSampleIPMs)
						{
							((FyscBrowser ) (FyscBrowserPanel.this.getContext())).openFileByFysc(FyscBrowser.getGroupPath(mGroupName)+"/"+mFileName);
						}
					}
					else if( mExceedsCapacity )
					{
						showToastNotification(R.string.text_exceedscapacity,5000);
					}
					else if( mUnableToUnpack )
					{
						showToastNotification(R.string.text_failedToUnpackIPM,5000);
					}
					FyscBrowserPanel.this.mIPMTask = null;
				}
			}
			
			/**
			 * Uses a random UUID when no fileID was given. The first .fysc is copied as
			 * "<fileID>.fysc" and its copied size is kept as FileSize. A png of the same base name
			 * becomes the thumbnail only when no thumbsID exists yet. Every other remaining file
			 * except meta.xml is copied as "<fileID>_<name>".
			 */
			private void copyFiles(File[] files,String group) throws IOException, ParserConfigurationException, SAXException
			{
				if( fileID == null )
				{
					fileID = UUID.randomUUID().toString();
				}
				String strFyscName = null;
				for(int j = 0; j < files.length; j++)
				{
					File f = files[j];
					if (f.exists() && f.getAbsolutePath().toLowerCase().endsWith( ".fysc" ) )
					{
						strFyscName = f.getPath();
						mFileName = fileID + ".fysc";
						FileSize = String.valueOf(FileUtil.copyFile(f, FyscBrowser.getGroupPath(group)+"/"+mFileName));
						// Deleting the source here, and the png below, makes f.exists() false in
						// the final loop, so neither is copied a second time.
						f.delete();
						break;
					}
				}
				if(strFyscName != null)
				{
					String bgFileName = strFyscName.replace(".fysc", ".png");
					File bgFile = new File(bgFileName);
					if (bgFile.exists())
					{
						if( thumbsID == null)
						{
							thumbsID = UUID.randomUUID().toString();
							FileUtil.copyFile(bgFile, FyscBrowser.getGroupPath(group)+"/"+thumbsID+".png");
						}
						bgFile.delete();
					}
					
					for(int k = 0; k < files.length; k++)
					{
						File f = files[k];
						if (f.exists() && f.getName().toLowerCase().compareTo("meta.xml") != 0 )
						{
							String fileName = fileID + "_" + f.getName();
							FileUtil.copyFile(f, FyscBrowser.getGroupPath(group)+"/"+fileName);
						}
					}
				}
			}
			
			private void extractProperties(final File f) throws ParserConfigurationException , SAXException, IOException
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(f);
				doc.getDocumentElement().normalize();
				Element root = doc.getDocumentElement();
				NodeList nlist = root.getChildNodes();
				// The metadata attributes are read from child index 1 of the root, and text nodes
				// count in that index.
				Node properties = nlist.item(1);
				NamedNodeMap attrlist = properties.getAttributes();
				int len = attrlist.getLength();
				for( int j = 0; j < len; j++ )
				{
					Node attr = attrlist.item(j);
					parseMetaData(attr);
				}
			}
			
			/**
			 * Deletes only the folder's direct entries, and failed deletions are ignored.
			 */
			private void cleanupUnpackDir(File unpackDir)
			{
				if( unpackDir.exists())
				{
					File[] files = unpackDir.listFiles();
					for(int j = files.length -1; j >= 0; j--)
					{
						File f = files[j];
						f.delete();
					}
				}
			}
			
			/**
			 * Maps known attribute names to fields and ignores any other name. Title and
			 * Description are URL-decoded, for example "My%20Bot+1" becomes "My Bot 1". Any
			 * exception is swallowed, leaving the field unchanged.
			 */
			private void parseMetaData( Node attr_node )
			{
				try
				{
					String name = attr_node.getNodeName();
					String value = attr_node.getNodeValue();
					if(name.compareTo(NPTKey) == 0)
					{
						NumProtoTriangles = value;
					}
					if(name.compareTo(NDTKey) == 0)
					{
						NumDrawTriangles = value;
					}
					else if (name.compareTo(RVDKey) == 0)
					{
						RawVertexDataSize = value;
					}
					else if( name.compareTo(TitleKey) == 0 )
					{
						Title = URLDecoder.decode(value);
					}
					else if( name.compareTo(DescKey) == 0 )
					{
						Description = URLDecoder.decode(value);
					}
				}
				catch( Exception e ){ }
			}
			
			private void installSampleFile( final String groupName, final String resourceFileName )
			{
				String m_ipmFile;
				String groupPath = FyscBrowser.getGroupPath(groupName);
				String resourceName = groupPath + "/"+resourceFileName +".ipm";
				m_ipmFile = groupName;
				// Devices that are not high end start with the "_Low" archive. High-end devices
				// start with the full one and fall back to "_Low" if extraction fails.
				if( !Util.isHighEndDevice() )
				{
					m_ipmFile += "/"+resourceFileName +"_Low.ipm";
				}
				else
				{
					m_ipmFile += "/"+resourceFileName +".ipm";
				}
				
				Resources res = FyscBrowserPanel.this.getResources();
				try
				{
					File file = new File(resourceName);
					if( manager == null )
					{
						if( !Util.isAssetExist(m_ipmFile) )
						{
							return;
						}
						// Bundled assets are first copied to "<group>/<name>.ipm", and that copy
						// is deleted after extraction. Files from the expansion manager are read
						// where they are.
						Util.unpackAsset(m_ipmFile, resourceName );
					}
					else
					{
						file = manager.getFileFromMain(m_ipmFile);
					}
					
					String lowerName = resourceFileName.toLowerCase();
					int idOfThumb = Util.getResourceID(lowerName+"thumb", "raw");
					// A sample without a matching raw thumbnail resource is skipped entirely.
					if( idOfThumb != 0 )
					{
						Util.unpackRawResouce(idOfThumb, groupPath +"/" + lowerName+".png");
						if( !doExtract( file, groupName, lowerName, true ) )
						{
							mExceedsCapacity = false;
							//extraction failed, try the low resolution ipm
							m_ipmFile = groupName;
							m_ipmFile += "/"+resourceFileName +"_Low.ipm";
							if( manager == null )
							{
								if( !Util.isAssetExist(m_ipmFile) )
								{
									return;
								}
								Util.unpackAsset(m_ipmFile, resourceName );
							}
							else
							{
								file = manager.getFileFromMain(m_ipmFile);
							}
							// Whatever steps the retry completes, the counter ends at its value
							// before the retry plus 6, so the retry always adds exactly one
							// sample's share of steps.
							int currentStep = mCurrentStep;
							doExtract( file, groupName, lowerName, true );
							mCurrentStep = currentStep + NumberOfExtractSteps;
							refreshProgressBar();
						}
						File ipmFile = new File( resourceName );
						ipmFile.delete();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		
			/**
			 * Advances one step and reports it. Example: in sample mode, step 33 of 22*6 = 132
			 * shows as 25 percent.
			 */
			private void stepProgress()
			{
				mCurrentStep++;
				refreshProgressBar();
			}

			private void refreshProgressBar()
			{
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                // Reuses the download keys so the handler's percentage code works unchanged for
                // step counts.
                b.putInt("BytesToDownload", mNumOfSteps); 
                b.putInt("BytesDownloaded", mCurrentStep);
                msg.setData(b);
                handler.sendMessage(msg);
			}
		}
	}
