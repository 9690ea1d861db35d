/*
 * Lists, downloads and stores files from a storage service for an Android app, over requests
 * signed by AOAuth. login creates or reuses one AOAuth and records whether the credentials worked.
 * The list and download methods then take its access token for every call, so they need a
 * successful login first. Folder listings come back as XML, which parseList walks to turn
 * application files and folders into NitrogenContent entries, pairing each file with an image
 * thumbnail by base name. download streams a file to disk, posts progress to an optional Handler,
 * writes the entry's metadata beside it as an XML properties file, and records the failure kind in
 * mReasonForFail.
 */
package com.evrinex.OAuth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.oauth.OAuth;
import net.oauth.OAuthMessage;
import net.oauth.client.ExcerptInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyStorage {
  /**
   * Holds an entry's node and name while parseFiles sorts entries into files and thumbnails.
   */
  private class ParseStruct {
    public Node Node;
    public String Name;
  };
  
  public String StorageBaseUrl = "https://storage.example";
  public String FolderUrlMode = "/storage/folders/v1/user/@me/service/@default/folder/@root";
  public String FileUrlMode = "/storage/files/v1/user/@me/service/@default/folder/{folderId}/file/{fileId}";
  
  /**
   * Why the last download or listing failed. download and getFileList reset it at their start and
   * set it on failure, and clearReasonForFail resets it.
   */
  public static enum ReasonForFail {
	  NONE,
	  CONNECTIONFAIL,
	  DATAFAIL,
	  IOFAIL,
	  DOWNLOADFAIL,
  };
  
  private AOAuth mAOAuth;
  private String mUsername;
  private String mPassword;

  private Handler mHandler;
  
  private boolean mInitialized;
  private boolean mWrongAccount;
  
  private ReasonForFail mReasonForFail;
  
  static private final String RootAttr_totalResults = "totalResults";
  static private final String RootAttr_startIndex = "startIndex";
  static private final String RootAttr_itemsPerPage = "itemsPerPage";
  static private final String RootAttr_Files = "Files";
  static private final String RootAttr_Folders = "Folders";
  
  public MyStorage() {
    this.mAOAuth = null;
    this.mUsername = null;
    this.mPassword = null;
    this.mHandler = null;
    this.mInitialized = false;
    this.mWrongAccount = false;
    this.mReasonForFail = ReasonForFail.NONE;
  }

  public boolean Initialized() {
    return this.mInitialized;
  }
  
  public boolean WrongAccount() {
	  return this.mWrongAccount;
  }
  
  public String getUserName() {
    return this.mUsername;
  }
  
  public String getPassword() {
    return this.mPassword;
  }
  
  public ReasonForFail getReasonForFail() {
	  return this.mReasonForFail;
  }
  
  public void clearReasonForFail() {
	  this.mReasonForFail = ReasonForFail.NONE;
  }

  /**
   * The same AOAuth is reused across logins until logout discards it; Initialized and WrongAccount
   * mirror its result.
   */
  public void login(String username, String password) {
	if (this.mAOAuth == null) {
      this.mAOAuth = new AOAuth();
    }
    this.mUsername = username;
    this.mPassword = password;
	  
    this.mInitialized = this.mAOAuth.login(this.mUsername, this.mPassword);
    this.mWrongAccount = this.mAOAuth.WrongAccount();
  }

  /**
   * Does nothing unless a login succeeded; dropping mAOAuth means the next login starts with a
   * fresh token store.
   */
  public void logout() {
    if (this.mInitialized) {
      this.mAOAuth.logout();
      this.mAOAuth = null;
      this.mInitialized = false;
      this.mUsername = null;
      this.mPassword = null;
    }
  }

  public void setMessageHandler(Handler handler) {
    this.mHandler = handler;
  }

  public void createFolder(String name) {
	  
  }
  
  /**
   * Requires a prior login, since mAOAuth is used without a check. Returns true only when both the
   * file and its properties file are written; on false, getReasonForFail tells which step failed.
   */
  public boolean download(NitrogenFile file, String filePath, String propPath) {
	  this.mReasonForFail = ReasonForFail.NONE;
	  
	  // Example: ParentID "f1" and Id "a2" give StorageBaseUrl followed by .../folder/f1/file/a2.
	  String fileurl = this.StorageBaseUrl + this.FileUrlMode.replace("{folderId}", file.ParentID);
	  fileurl = fileurl.replace("{fileId}", file.Id);
	  
	  OAuthMessage response = null;
	  Properties paramProps = new Properties();
      paramProps.setProperty(OAuth.OAUTH_TOKEN, this.mAOAuth.getToken());
      paramProps.setProperty(OAuth.OAUTH_CONSUMER_KEY, AOAuth.ConsumerKey);
      try {
    	  response = this.mAOAuth.sendRequest(paramProps, fileurl, "GET");
      } catch (Exception e) {
    	  this.mReasonForFail = ReasonForFail.CONNECTIONFAIL;
    	  e.printStackTrace();
    	  return false;
      }

      // The expected size comes from a response header. A missing or non-integer header, including
      // sizes above Integer.MAX_VALUE, makes parseInt throw and reports DATAFAIL.
      int fileSize;
      try {
        fileSize = Integer.parseInt(response.getHeader(NitrogenFile.FileSizeKey));
      } catch (Exception e) {
		this.mReasonForFail = ReasonForFail.DATAFAIL;
	  	e.printStackTrace();
    	return false;
      }
      
      File localfile = new File(filePath);
      // FileOutputStream below truncates an existing file, so creation is needed only when the
      // file is missing.
      if (!localfile.exists()) {
    	  
    	  try {
    		  localfile.createNewFile();
    	  } catch(IOException e) {
    		  this.mReasonForFail = ReasonForFail.IOFAIL;
    		  e.printStackTrace();
    		  return false;
    	  }
      }
      
      try {
        BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(localfile));

        // read binary file and write it at the device.
        ExcerptInputStream downloadStream = (ExcerptInputStream) response.getBodyAsStream();
        int totalDownloadSize = 0;
        byte[] excerpt = new byte[8192];
        int bytesRead;
        
        while ((bytesRead = downloadStream.read(excerpt)) != -1) {
          bufferedOutput.write(excerpt, 0, bytesRead);
          
          totalDownloadSize += bytesRead;
          
          // Sends one message per chunk read, with the expected size and the running total. For
          // example, a 20000-byte file gives totals of 8192, 16384 and 20000 when every read fills
          // the buffer.
          if (this.mHandler != null) {
            Message msg = this.mHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putInt("BytesToDownload", fileSize);
            bundle.putInt("BytesDownloaded", totalDownloadSize);
            msg.setData(bundle);
            this.mHandler.sendMessage(msg);
          }
        }

        downloadStream.close();

        bufferedOutput.flush();
        bufferedOutput.close();

        // Save the file's metadata as an XML properties file.
        Properties props = new Properties();
        // Properties rejects null values, so Title must be set. A null Description is stored as an
        // empty string, and a null thumbnail name is left out. The stored file size comes from the
        // entry, not the header.
        props.put(NitrogenFile.TitleKey, file.Title);
        props.put(NitrogenFile.DescKey, (file.Description == null) ? "" : file.Description);
        props.put(NitrogenFile.NPTKey, Long.toString(file.NumProtoTriangles));
        props.put(NitrogenFile.NDTKey, Long.toString(file.NumDrawTriangles));
        props.put(NitrogenFile.RVDKey, Long.toString(file.RawVertexDataSize));
        if (file.PersistentThumbsName != null) {
      	  props.put(NitrogenFile.ThumbsKey, file.PersistentThumbsName);
        }
        props.put(NitrogenFile.FileSizeKey, Long.toString(file.FileSize));
        
        File localPropsfile = new File(propPath);
        if (!localPropsfile.exists()) {
      	  try {
      		  localPropsfile.createNewFile();
      	  } catch(IOException e) {
      		  this.mReasonForFail = ReasonForFail.IOFAIL;
      		  e.printStackTrace();
      		  return false;
          }
        }
        
        BufferedOutputStream bfos = new BufferedOutputStream(new FileOutputStream(localPropsfile));
        // The XML comment line is the file id followed by " Properties".
        props.storeToXML(bfos, file.Id + " Properties");
        bfos.flush();
        bfos.close();
        
        return true;
      } catch (Exception e) {
    	  this.mReasonForFail = ReasonForFail.DOWNLOADFAIL;
    	  e.printStackTrace();
    	  return false;
      }
  }
  
  /**
   * Returns false when there is no thumbnail id or on any request, file or stream failure; unlike
   * download, it never changes mReasonForFail.
   */
  public boolean downloadThumbnail(NitrogenFile file, String filePath) {
	  if (file.ThumbnailID == null) {
		  return false;
	  }
	  
	  String thumburl = this.StorageBaseUrl + this.FileUrlMode.replace("{folderId}", file.ParentID);
	  thumburl = thumburl.replace("{fileId}", file.ThumbnailID);
	  
	  OAuthMessage response = null;
	  Properties paramProps = new Properties();
      paramProps.setProperty(OAuth.OAUTH_TOKEN, this.mAOAuth.getToken());
      paramProps.setProperty(OAuth.OAUTH_CONSUMER_KEY, AOAuth.ConsumerKey);
      
      try {
    	  response = this.mAOAuth.sendRequest(paramProps, thumburl, "GET");
      } catch (Exception e) {
    	  e.printStackTrace();
    	  return false;
      }
      
      File thumbnailfile = new File(filePath);
      if (!thumbnailfile.exists()) {
    	  try {
    		  thumbnailfile.createNewFile();
    	  } catch(IOException e) {
    		  e.printStackTrace();
    		  return false;
    	  }
      }
      
      try {
    	  BufferedOutputStream bufferedOutput = new BufferedOutputStream(new FileOutputStream(thumbnailfile));
          ExcerptInputStream downloadStream = (ExcerptInputStream) response.getBodyAsStream();
          byte[] excerpt = new byte[4096];
          int bytesRead;
          while ((bytesRead = downloadStream.read(excerpt)) != -1) {
              bufferedOutput.write(excerpt, 0, bytesRead);
          }
          downloadStream.close();
          
          bufferedOutput.flush();
          bufferedOutput.close();
      } catch (Exception e) {
    	  e.printStackTrace();
    	  return false;
      }
      
	  return true;
  }

  /**
   * Returns null when not logged in and an empty list with CONNECTIONFAIL when the request fails;
   * otherwise it returns whatever parseList could read.
   */
  public ArrayList<NitrogenContent> getFileList() {
	  mReasonForFail = ReasonForFail.NONE;
	  if (!this.mInitialized) {
		  return null;
	  }

	  final String url = this.StorageBaseUrl + this.FolderUrlMode;
	  OAuthMessage response = null;
	  Properties paramProps = new Properties();
      paramProps.setProperty(OAuth.OAUTH_TOKEN, this.mAOAuth.getToken());
      paramProps.setProperty(OAuth.OAUTH_CONSUMER_KEY, AOAuth.ConsumerKey);
      
      try {
    	  response = this.mAOAuth.sendRequest(paramProps, url, "GET");
      } catch (Exception e) {
    	  e.printStackTrace();
    	  mReasonForFail = ReasonForFail.CONNECTIONFAIL;
      }
      
	  ArrayList<NitrogenContent> contentlist = new ArrayList<NitrogenContent>();
      if (response != null) {
    	  this.parseList(response, contentlist);
      }
	  return contentlist;
  }

  public ArrayList<NitrogenContent> getFileList(NitrogenFolder folder) {
	  mReasonForFail = ReasonForFail.NONE;
	  if (!this.mInitialized) {
		  return null;
	  }
	  
	  // Example: folder id "abc" turns the root path into .../folder/abc; no other part of the
	  // template contains "@root".
	  String folderurl = this.FolderUrlMode.replace("@root", folder.Id);
	  String url = this.StorageBaseUrl + folderurl;
	  OAuthMessage response = null;
	  Properties paramProps = new Properties();
      paramProps.setProperty(OAuth.OAUTH_TOKEN, this.mAOAuth.getToken());
      paramProps.setProperty(OAuth.OAUTH_CONSUMER_KEY, AOAuth.ConsumerKey);
      
      try {
    	  response = this.mAOAuth.sendRequest(paramProps, url, "GET");
      } catch (Exception e) {
    	  mReasonForFail = ReasonForFail.CONNECTIONFAIL;
    	  e.printStackTrace();
      }
      
	  ArrayList<NitrogenContent> contentlist = new ArrayList<NitrogenContent>();
      if (response != null) {
    	  this.parseList(response, contentlist);
      }
	  return contentlist;
  }
  
  /**
   * Fills contentlist in place. Any parse error is printed and stops parsing, leaving the entries
   * added so far.
   */
  private void parseList(OAuthMessage message, ArrayList<NitrogenContent> contentlist) {
	  try {
		  InputStream is = message.getBodyAsStream();
		  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		  // Refuse DOCTYPE declarations where the parser supports it.
		  try {
			  dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		  } catch (ParserConfigurationException e) {
			  // Parser does not support the feature; continue with its defaults.
		  }
		  DocumentBuilder db = dbf.newDocumentBuilder();
		  Document doc = db.parse(is);
		  
		  doc.getDocumentElement().normalize();
		  
		  Element root = doc.getDocumentElement();
		  NodeList nlist = root.getChildNodes();
		  
		  String name;
		  // Root children include whitespace text nodes; their names match none of the branches,
		  // so they are skipped.
		  int count = nlist.getLength();
		  for (int i = 0; i < count; ++i) {
			  Node node = nlist.item(i);
			  name = node.getNodeName();
			  // The paging counts are only parsed here. A non-numeric value throws and ends
			  // parsing, so any Files or Folders listed after it are not added.
			  if (name.compareTo(RootAttr_totalResults) == 0) {
				  Integer.parseInt(getNodeValue(node));
			  } else if (name.compareTo(RootAttr_startIndex) == 0) {
				  Integer.parseInt(getNodeValue(node));
			  } else if (name.compareTo(RootAttr_itemsPerPage) == 0) {
				  Integer.parseInt(getNodeValue(node));
			  } else if (name.compareTo(RootAttr_Files) == 0) {
				  this.parseFiles(node, contentlist);
			  } else if (name.compareTo(RootAttr_Folders) == 0) {
				  this.parseFolders(node, contentlist);
			  }
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
  }
  
  /**
   * Every child of the Files node must be an element, or the cast throws and parseList stops. Only
   * application entries become NitrogenFile objects; image entries serve only as thumbnails, and
   * other MIME types are dropped.
   */
  private void parseFiles(Node fileroot, ArrayList<NitrogenContent> contentlist) {
	  NodeList nlist = fileroot.getChildNodes();
	  ArrayList<ParseStruct> fysclist = new ArrayList<ParseStruct>();
	  ArrayList<ParseStruct> thumblist = new ArrayList<ParseStruct>();
	  int count = nlist.getLength();
	  for (int i = 0; i < count; ++i) {
		  Element ele = (Element)nlist.item(i);
		  ParseStruct parsenode = new ParseStruct();
		  NodeList namelist = ele.getElementsByTagName("name");
		  // getElementsByTagName searches all descendants. The last "name" match is taken, while
		  // the MIME type comes from the first "mimeType" match.
		  String name = getNodeValue(namelist.item(namelist.getLength() - 1));
		  String type = getNodeValue(ele.getElementsByTagName("mimeType").item(0));
		  parsenode.Name = name;
		  parsenode.Node = nlist.item(i);
		  String[] segs = type.split("/");
		  // For example, "image/png" yields "image" and "application/octet-stream" yields
		  // "application".
		  if (segs[0].compareTo("image") == 0) {
			  thumblist.add(parsenode);
		  } else if (segs[0].compareTo("application") == 0) {
			  fysclist.add(parsenode);
		  }
	  }
	  
	  // Pair each application file with the image that shares its base name.
	  count = fysclist.size();
	  for (int i = 0; i < count; ++i) {
		  Node fileNode = fysclist.get(i).Node;
		  NitrogenFile file = new NitrogenFile();
		  file.initialize(fileNode);
		  // The first image whose base name matches wins; one image can serve several files that
		  // share a base name.
		  for (int j = 0; j < thumblist.size(); ++j) {
			  if (this.connectfilethumb(file.Name, thumblist.get(j).Name)) {
				  file.initthumb(thumblist.get(j).Node);
				  break;
			  }
		  }
		  contentlist.add(file);
	  }
	  fysclist.clear();
	  thumblist.clear();
  }
  
  /**
   * Compares the names with their last extension removed, case-sensitively. Example: "part.dwf"
   * and "part.png" both give "part" and match; "a.tar.gz" gives "a.tar"; a name with no dot is
   * used whole.
   */
  private boolean connectfilethumb(String filename, String thumbname) {
	  int splitindex = filename.lastIndexOf(".");
	  String file = (splitindex < 0) ? filename : filename.substring(0, splitindex);
	  splitindex = thumbname.lastIndexOf(".");
	  String thumb = (splitindex < 0) ? thumbname : thumbname.substring(0, splitindex);
	  return (file.compareTo(thumb) == 0);
  }
  
  /**
   * Every child node, text nodes included, becomes a NitrogenFolder; nothing is filtered here.
   */
  private void parseFolders(Node folderroot, ArrayList<NitrogenContent> contentlist) {
	  NodeList nlist = folderroot.getChildNodes();
	  int count = nlist.getLength();
	  for (int i = 0; i < count; ++i) {
		  NitrogenFolder folder = new NitrogenFolder();
		  folder.initialize(nlist.item(i));
		  contentlist.add(folder);
	  }
  }
  
  /**
   * Returns the first child's value, for example "12" for a totalResults element holding 12, or
   * null for an element with no children.
   */
  private String getNodeValue(Node node) {
	  return ((node.getChildNodes() != null) && (node.getChildNodes().getLength() > 0)) ? node.getChildNodes().item(0).getNodeValue() : null;
  }
  
  private void testprint(ArrayList<NitrogenContent> contentlist) {
	  int count = contentlist.size();
	  for (int i = 0; i < count; ++i) {
		  if (contentlist.get(i).isFile()) {
		  } else if (contentlist.get(i).isFolder()) {
		  }
	  }
  }
}
