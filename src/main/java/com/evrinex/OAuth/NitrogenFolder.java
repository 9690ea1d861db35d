/*
 * Parses a DOM element describing one folder into public string fields by matching the names of
 * its direct children and copying their text. Only the folder name is URL-decoded. Elements that
 * are absent leave their field null, and unknown children are ignored.
 */
package com.evrinex.OAuth;

import java.net.URLDecoder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * This class defines the main data-structure for folders in Nitrogen.
 * 
 */
public class NitrogenFolder extends NitrogenContent
{
    public boolean isFolder() {
    	return true;
    }
    
	public String Name;
	public String Id;
	public String ParentId;
	public String OwnerId;
	public String ServiceId;
	public String OwnerName;
	public String Created;
	public String Modified;
	
	public void initialize(Node xmlnode) 
	{
	    NodeList nl = xmlnode.getChildNodes();
	    // The match is exact and case-sensitive, and whitespace text nodes between elements match
	    // none of the names.
	    for(int i=0; i<nl.getLength(); i++)
	    {
	        Node n = nl.item(i);

	        if(n.getNodeName().compareTo("name")==0)
	        {
	        	// Example: "My%20Folder" or "My+Folder" becomes "My Folder".
	        	Name = URLDecoder.decode( getNodeValue(n) );
	        }
	        else if(n.getNodeName().compareTo("id")==0) {
	            Id = getNodeValue(n);
	        }
	        else if(n.getNodeName().compareTo("parentId")==0) {
	            ParentId = getNodeValue(n);
	        }
	        else if(n.getNodeName().compareTo("ownerId")==0) {
	            OwnerId = getNodeValue(n);
	        }
	        else if(n.getNodeName().compareTo("ownerName")==0) {
	            OwnerName = getNodeValue(n);
	        }
	        else if(n.getNodeName().compareTo("serviceId")==0) {
	            ServiceId = getNodeValue(n);
	        }
	        else if(n.getNodeName().compareTo("created")==0) {
	            Created = getNodeValue(n);
	        }
	        else if(n.getNodeName().compareTo("modified")==0) {
	            Modified = getNodeValue(n);
	        }
	    }
	}
	
	private String getNodeValue(Node n)
	{
      	// An element with no children yields null; otherwise its first child's value, which is the
      	// text for a text child.
      	if ((n.getChildNodes() != null) && (n.getChildNodes().getLength() > 0)) {
      		return( n.getChildNodes().item(0).getNodeValue() );
      	}
		return( null );
	}
	
}
