/*
 * Maps a group name to a raw resource ID named after that group, or to a default resource, and
 * lazily builds a fixed-order list of the five known groups that also serves as the set of valid
 * names.
 */
package com.evrinex.Fysc.fyscbrowser;

import com.evrinex.Fysc.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupNames
{
    public static String TRACK3R = "TRACK3R";
    public static String SPIK3R = "SPIK3R";
    public static String EV3RSTORM = "EV3RSTORM";
    public static String R3PTAR = "R3PTAR";
    public static String GRIPP3R = "GRIPP3R";


    private static Map<String, Object> mGroupResourceMap = null; 
    private static List<String> mSortedGroups = null;
    
    /**
     * Requires getSortedGroups to have run first, since mSortedGroups starts null. A known name is
     * lower-cased and suffixed, so "R3PTAR" looks up "r3ptar_main"; any other name, null included,
     * gets "default_main".
     */
    public static int getResourceForGroup(String group)
    {
        int nID;
        
        if ( !mSortedGroups.contains(group) )
        {
            nID = Util.getResourceID("default_main", "raw");
        }
        else
        {
            String key = group.toLowerCase();
            key += "_main";
            nID = Util.getResourceID(key, "raw");
        }
        
        return nID;
    }


    public static List<String> getSortedGroups()
    {
        if ( mSortedGroups == null )
        {
            List<String> sortedGroups = new ArrayList<String>();
            sortedGroups.add(TRACK3R);
            sortedGroups.add(SPIK3R);
            sortedGroups.add(EV3RSTORM);
            sortedGroups.add(R3PTAR);
            sortedGroups.add(GRIPP3R);
            
            mSortedGroups = sortedGroups;
        }
        
        return mSortedGroups;
    }
}
