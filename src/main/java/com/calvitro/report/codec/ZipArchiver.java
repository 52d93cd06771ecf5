/*
 * Builds a zip archive from file paths gathered one at a time or by walking directory trees. Paths
 * are kept in a HashMap keyed by themselves, so a path added twice is stored once. writeZip then
 * streams each file into its own entry, named by its file name or by its path relative to rootDir.
 * Because rootDir is read only inside writeZip, setRootDir may be called any time before writing,
 * and entry order follows the map's iteration order rather than the order of adding.
 */
package com.calvitro.report.codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects file paths and writes them into a zip archive.
 */
public class ZipArchiver {
    private String zipPath=null;
    /**
     * Each key and its value are the same path; only the values are read when writing.
     */
    private HashMap files=null;
    private String rootDir=null;

    public ZipArchiver(String zipPath) {
        this.zipPath = zipPath;
    }

    public void setFiles(HashMap files) {
        this.files = files;
    }

    public void addFile(String fn) {
        if (files == null) {
            files = new HashMap();
        }
        files.remove(fn);
        // With key equal to value, the remove before put changes nothing in the result: one entry
        // per path either way.
        files.put(fn, fn);
    }

    public void addDirectory(String dir) {
        if (files==null) {
            files=new HashMap();
        }
        File pFn=new File(dir);
        if (pFn.isDirectory()) {
            File arr[]=pFn.listFiles();
            for (int i=0;i<arr.length;i++) {
                if (arr[i].isDirectory()) {
                    // Recursion means only non-directory files reach the map; a path that is not a
                    // directory adds nothing at all.
                    addDirectory(arr[i].getPath());
                }else {
                    String fp=arr[i].getPath();
                    files.remove(fp);
                    files.put(fp,fp);
                }
            }
        }
    }

    public void clearFiles() {
        if (files == null) {
            return;
        }
        files.clear();
    }

    public boolean writeZip() throws Exception {
        if (files == null) {
            // Returns false without creating an archive only when nothing was ever added; a
            // cleared or empty map still writes an empty archive.
            return false;
        }
        Collection coll = files.values();
        try {
            FileOutputStream fos = new FileOutputStream(zipPath);
            ZipOutputStream zos = new ZipOutputStream(fos);
            for (Iterator it = coll.iterator(); it.hasNext(); ) {
                String fn = (String) it.next();
                FileInputStream fis = new FileInputStream(
                    fn);

                // entry name is the file name, or the path relative to rootDir when set
                String fname=fn.substring(fn.lastIndexOf(java.io.File.separator)+1);
                if(rootDir!=null && rootDir.length()>0){
                    File rf=new File(rootDir);
                    if(rf.isDirectory()){
                        String rp=rf.getPath();
                        if(fn.startsWith(rp)){
                            // For rootDir "/data/res" and fn "/data/res/img/a.png", fname becomes
                            // "img/a.png"; the +1 drops the separator after the root, whereas
                            // without rootDir the name would be just "a.png".
                            fname=fn.substring(rp.length()+1);
                        }
                    }
                }
                ZipEntry en = new ZipEntry(fname);
                zos.putNextEntry(en);
                int len;
                byte[] buf = new byte[1024];
                // Copies in 1024-byte blocks until read returns -1 at end of file.
                while ( (len = fis.read(buf)) != -1) {
                    zos.write(buf, 0, len);
                }
                fis.close();
            }
            // Closing the zip stream finishes the archive and also closes the underlying file
            // stream.
            zos.close();
            return true;
        }
        catch (Exception e) {
            // Any failure, including a missing input file, is rethrown as a plain Exception
            // carrying only the original's text, not the original as cause.
            throw new Exception("zip error:" + e);
        }
    }


    public String getRootDir() {
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    public static void main(String[] args) throws Exception{
        ZipArchiver z = new ZipArchiver("y:\\z.zip");
        z.addDirectory("Y:\\del\\Maxproject\\MaxProjectRes");
        // Setting rootDir after addDirectory still works because it is first used in writeZip.
        z.setRootDir("Y:\\del\\Maxproject\\MaxProjectRes");
        z.writeZip();
    }
}
