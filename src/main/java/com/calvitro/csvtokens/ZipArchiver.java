/*
 * Collects file paths in a map and writes each file's bytes into one zip archive at the path given
 * to the constructor. addEntry and the recursive addDirectory fill the map, and clearEntries
 * empties it. writeZip reads the map once and names each entry by its file name, or by its path
 * relative to the base path when one is set. A name already used falls back to the file's full
 * path.
 */
package com.calvitro.csvtokens;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


public class ZipArchiver {
  private String zipPath=null;
  /**
   * Each path is both key and value, so adding the same path twice stores it once; null until the
   * first add or setEntries.
   */
  private HashMap entries =null;
  private String basePath=null;

  public ZipArchiver(String path) {
    this.zipPath=path;
  }

  public void setEntries(HashMap entries){
	this.entries=entries;
	
  }

  public void addEntry(String name) {
	if (entries==null){
		entries =new HashMap();
	}
	entries.remove(name);
	entries.put(name,name);
  }

  public void addDirectory(String name) {
	if (entries==null){
		entries =new HashMap();
	}
	File file = new File(name);
	File curEntry=null;
	if (file.isDirectory()){
		File[] fArray = file.listFiles();
		for (int i=0;i<fArray.length;i++){
			if (fArray[i].isDirectory()){
				addDirectory(fArray[i].getPath());
			}else{
				curEntry=fArray[i];
				String curName=curEntry.getPath();
				entries.remove(curName);
				entries.put(curName,curName);
			}
		}
	}
   }

  public void clearEntries(){
  	if (entries==null) return;
  	entries.clear();
  }



  public boolean writeZip() throws Exception{
     // Returns false without opening the output only when no map exists; a cleared map still
     // reaches the write.
     if (entries==null) return false;
     Collection clc= entries.values();
     try {
         FileOutputStream fos = new FileOutputStream(zipPath);
         ZipOutputStream zos = new ZipOutputStream(fos);
         Iterator vlc =clc.iterator();
         HashSet usedNames = new HashSet();
         while( vlc.hasNext() ){
         	String cur=(String)vlc.next();
            FileInputStream fis = new FileInputStream(cur);
			// The default name is the part after the last separator, e.g. "/data/x/a.txt" gives
			// "a.txt".
			String saveZipName=cur.substring(cur.lastIndexOf(File.separator)+1);
			
			
			// entries below the base path keep their relative path
			if (basePath!=null&& basePath.length()>0){
		  	 File baseFile = new File(basePath);
		  	 if (baseFile.isDirectory()){
		  	 	 String basePathStr=baseFile.getPath();
		  	 	 if (cur.startsWith(basePathStr)){
					// E.g. base "/data/res" and file "/data/res/img/a.png" give "img/a.png",
					// keeping the platform separator.
					saveZipName=cur.substring(basePathStr.length()+1);		  	 	 	
		  	 	 }		  	 	
		  	 }
		    }
			
			// a name already taken falls back to the file's path
			if (!usedNames.add(saveZipName)){
				// For an absolute path the first segment up to the separator is dropped, so
				// "/data/x/a.txt" becomes "data/x/a.txt".
				saveZipName=cur;
				if (new File(cur).isAbsolute()){
					saveZipName=cur.substring(cur.indexOf(File.separator)+1);
				}
				saveZipName=saveZipName.replace(File.separatorChar,'/');
				usedNames.add(saveZipName);
			}
			
            ZipEntry ze = new ZipEntry(saveZipName);
 
            zos.putNextEntry(ze);
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = fis.read(buf)) != -1) {
             zos.write(buf, 0, len);
            }
            fis.close();
        }
        zos.close();
 
        return true;
    } catch (Exception e) {
      // Any failure is rethrown as a plain Exception carrying only the cause's text.
      throw new Exception("zip error:"+e);
    }
  }



  public  String getBasePath(){
  	return basePath;
  }

  public void setBasePath(String basePath) {
  	this.basePath = basePath;
  }

  public static void main(String args[]) throws Exception{
     ZipArchiver ac =new ZipArchiver("y:\\z.zip");
     ac.addDirectory("Y:\\del\\Maxproject\\MaxProjectRes");
     // The base path is read only in writeZip, so setting it after addDirectory still applies.
     ac.setBasePath("Y:\\del\\Maxproject\\MaxProjectRes");

     ac.writeZip();

    }
}
