/*
 * Extends SimpleAdapter to style file list rows: empty text fields are hidden, and each row is
 * laid out according to whether its data map has a Model entry. Model rows get a background chosen
 * from their Title through GroupNames and a small left indent, while other rows are indented
 * further on white.
 */
package com.evrinex.Fysc.fyscbrowser.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evrinex.Fysc.fyscbrowser.FyscBrowserPanel;
import com.evrinex.Fysc.fyscbrowser.GroupNames;
import com.alnolin.mindstorms.dddbuilder.R;

import java.util.List;
import java.util.Map;

public class FileListAdapter extends SimpleAdapter 
{
    private boolean mInFileEditMode = false; 
    private final static String CheckedKey = "Checked";
    
    public FileListAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to) 
    {
        super(context, data, resource, from, to);
    }
    
    public void setInFileEditMode(boolean inFileEditMode)
    {
        mInFileEditMode = inFileEditMode;
    }
    
    @Override
    public void setViewText(TextView v, String text) 
    {
        // Hiding the field instead of blanking it removes the space an empty field would take in
        // the row.
        if ( text == null || text.equals("") )
        {
            v.setVisibility(View.GONE);
        }
        else
        {
            v.setText(text);
            v.setSingleLine(true);
            v.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View view = super.getView(position, convertView, parent);
        
        Map<String, Object> data = getData(position);
        
        boolean bModel = data.containsKey(FyscBrowserPanel.ModelKey);
        
        if ( bModel )
        {
            // A Title that is not a known group still gets the default group resource, and a zero
            // ID removes any background left over from a recycled view.
            int bkgdResource = getBackgroundResouceForModel(data);
            
            if ( bkgdResource != 0 )
            {
                view.setBackgroundResource(bkgdResource);
            }
            else
            {
                view.setBackgroundDrawable(null);
            }
            
            // Only the left padding changes, 2 for model rows and 24 for other rows; the other
            // three sides keep their current values.
            view.setPadding(2, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
            // The thumbnail's own background is cleared, so the group background shows around it.
            view.findViewById(R.id.imageFyscThumbnail).setBackgroundDrawable(null);
        }
        else
        {
            view.setPadding(24, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
            view.setBackgroundResource(R.drawable.white);
        }        
        return view;
    }
    
    private int getBackgroundResouceForModel(Map<String, Object> data)
    {
        String group = (String)data.get(FyscBrowserPanel.TitleKey);
        
        return GroupNames.getResourceForGroup(group);
    }

    private Map<String, Object> getData(int pos)
    {
        // Items are the maps from the list given to the constructor, so the unchecked cast holds
        // as long as that list holds String-keyed maps.
        Object obj = getItem(pos);
        
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) obj;
        
        return data;
    }
}
