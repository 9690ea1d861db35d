/*
 * Parses a DOM element describing one stored file into public fields and derives the local file
 * names used to keep it on disk. initialize copies the text of recognised direct children into the
 * matching fields, and it hands each child of an Attributes element to parseMetaData, which reads
 * name/value pairs for triangle counts, vertex data size, title and description. Reading the id
 * also builds the .fysc and .xml names. initthumb separately fills the thumbnail fields from a
 * thumbnail element. Both methods read text through getNodeValue, and any field whose element is
 * absent keeps its default.
 */
package com.evrinex.OAuth;

import java.net.URLDecoder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** 
 * This class defines the main data-structure for files in Nitrogen.
 * 
 */
public class NitrogenFile extends NitrogenContent
{
    public boolean isFile() {
    	return true;
    }
    
	public String Name;
	public String Id;
	public String ParentID;
  public String ServiceID;
	public String OwnerID;
	public String OwnerName;
	public String Created;
	public String Modified;
	public long FileSize;
	/**
	 * These counters start at 0 and stay 0 unless an Attributes entry carries the matching key
	 * with a parsable number.
	 */
	public long NumProtoTriangles = 0;
	public long RawVertexDataSize = 0;
	public long NumDrawTriangles = 0;
	public String Title;
	public String Description;
	
	public void initialize(Node xmlnode) 
	{
	    // Only direct children are examined, and names are matched exactly and case-sensitively,
	    // so "Attributes" must be capitalised while the others are camelCase; whitespace text
	    // nodes and unknown elements match nothing and are skipped.
	    NodeList nl = xmlnode.getChildNodes();
	    final int l = nl.getLength();
	    for(int i=0; i<l; i++)
	    {
	        Node n = nl.item(i);
	        String nodename = n.getNodeName();

	        if( nodename.compareTo("name") == 0 )
	        {
	        	Name = getNodeValue(n);
	        }
	        else if( nodename.compareTo("id") == 0 )
	        {
	        	Id = getNodeValue(n);
	        	// Example: an id of "abc" gives PersistentFileName "abc.fysc" and
	        	// PersistentPropsName "abc.xml"; an empty id element makes Id null, and the
	        	// names then read "null.fysc" and "null.xml".
	        	PersistentFileName = Id + FyscFileExtension;
	        	PersistentPropsName = Id + PropsFileExtension;
	        }
	        else if(nodename.compareTo("parentId")==0) {
	            ParentID = getNodeValue(n);
	        }
	        else if(nodename.compareTo("ownerId")==0) {
	            OwnerID = getNodeValue(n);
	        }
	        else if(nodename.compareTo("ownerName")==0) {
	            OwnerName = getNodeValue(n);
	        }
	        else if(nodename.compareTo("serviceId")==0) {
	            ServiceID = getNodeValue(n);
	        }
	        else if(nodename.compareTo("created")==0) {
	            Created = getNodeValue(n);
	        }
	        else if(nodename.compareTo("fileSize")==0) {
			        // A missing or non-numeric value makes parseLong throw, and FileSize falls
			        // back to 0 instead of aborting the parse.
			        try {
			        		FileSize = Long.parseLong( getNodeValue(n) );
		        	}
		        	catch(Exception e) {
		        			FileSize = 0;
		        	}
	        }
	        else if(nodename.compareTo("modified")==0) {
	            Modified = getNodeValue(n);
	        }
	        else if(nodename.compareTo("Attributes")==0) {
	            // Every child is passed on one at a time, so a malformed attribute is dropped
	            // inside parseMetaData without stopping the ones after it.
	            NodeList cl = n.getChildNodes();
    				for( int j=0; j < cl.getLength(); j++ )
    				{
    					parseMetaData( cl.item(j) );
    				}
	        }
	    }
	}
    
	private void parseMetaData(Node attrnode)
	{
    	// this is error proof parsing. if format change silently ignore and moves on

    	NodeList cl = attrnode.getChildNodes();
    	int l = cl.getLength();
    	// Only an entry with exactly two children is read, the first holding the key text and the
    	// second the value text; any other child count leaves every field untouched.
    	try
    	{
        	//assume at this point format Attribute > name + value
        	if (l == 2) 
        	{
        		// A first grandchild that is not text fails the cast and lands in the catch below,
        		// which skips this entry.
        		Text n = (Text) cl.item(0).getFirstChild();
            	String namestr = n.getData();
            	
        		Text v = (Text) cl.item(1).getFirstChild();
            	String valstr = v.getData();
            	
            	if( namestr.compareTo(NPTKey)==0 ) {
            		NumProtoTriangles = Long.parseLong( valstr );
            	}
            	if( namestr.compareTo(NDTKey)==0 ) {
            		NumDrawTriangles = Long.parseLong( valstr );
            	}
            	else if( namestr.compareTo(RVDKey)==0 ) {
            		RawVertexDataSize = Long.parseLong( valstr );
            	}
            	else if( namestr.compareTo(TitleKey)==0 ) {
            		// The single-argument decode uses the platform default charset and turns "+"
            		// into a space and %XX escapes into characters.
            		Title = URLDecoder.decode( valstr );
            	}
            	else if( namestr.compareTo(DescKey)==0 ) {
            		Description = URLDecoder.decode( valstr );
            	}
        	}
        	
    	}
    	catch(Exception ex)
    	{
    		// if something changed, ignore and move on.
    	}
	}
	
	/**
	 * The thumbnail fields are set only by initthumb, and PersistentFileName and
	 * PersistentPropsName are set only when initialize meets an id element; otherwise they stay
	 * null.
	 */
	public String ThumbnailName;
	public String ThumbnailID;
	public String PersistentFileName;
	public String PersistentThumbsName;
	public String PersistentPropsName;
	
	static public final String FyscFileExtension = ".fysc";
	static public final String ThumbsFileExtension = ".png";
	static public final String PropsFileExtension = ".xml";
	static public final String ThumbsKey = "Thumbnail";
	
	static public final String NPTKey = "x-ads-metanumprototriangles";
	static public final String NDTKey = "x-ads-metanumdrawtriangles";
	static public final String RVDKey = "x-ads-metasizerawvertexdata";
	static public final String TitleKey = "x-ads-metatitle";
	static public final String DescKey = "x-ads-metadescription";
	static public final String IDKey = "x-ads-id";
	static public final String FileSizeKey = "x-ads-filesize";
	
	/**
	 * getElementsByTagName searches all descendants, so this takes the last "name" element in
	 * document order and the first "id". The element must contain at least one of each.
	 */
	public void initthumb(Node xmlnode) 
	{
    	Element e = (Element) xmlnode;
    	NodeList namelist = e.getElementsByTagName("name");
    	ThumbnailName = URLDecoder.decode( getNodeValue(namelist.item(namelist.getLength()-1)) );
    	NodeList idlist = e.getElementsByTagName("id");
    	ThumbnailID = getNodeValue(idlist.item(0));
    	// Example: a thumbnail id of "t1" gives PersistentThumbsName "t1.png".
    	PersistentThumbsName = ThumbnailID + ThumbsFileExtension;
	}
	
	static public final String IPMFileExtension = ".ipm";
	/**
	 * Returns the value of the first child node, which is the text for an element that starts with
	 * text; it returns null when the node has no children, and DOM also gives null when that first
	 * child is an element.
	 */
	private String getNodeValue(Node n)
	{
      	if ((n.getChildNodes() != null) && (n.getChildNodes().getLength() > 0)) {
      		return( n.getChildNodes().item(0).getNodeValue() );
      	}
		return( null );
	}
}
