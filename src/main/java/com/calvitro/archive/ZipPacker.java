/*
 * Collects file paths in a map and writes every file it holds into one ZIP archive at the path
 * given to the constructor. addFile and addDirectory fill the map, keying each path to itself, so
 * a path added twice is stored once; addDirectory recurses into subdirectories. createZip reads
 * the map's values, names each entry from the base path or the bare file name, and copies its
 * bytes in 1024-byte blocks.
 */
package com.calvitro.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 类ZipPacker的功能：可以将一批文件打包到一个ZIP文件中去。
 */
public class ZipPacker {
    private String zipPath = null;
    /**
     * Stays null until a file or directory is added or setFiles is called, and createZip then
     * returns false.
     */
    private java.util.HashMap files = null;

    private String basePath = null;

    public ZipPacker(String zipPath) {
        this.zipPath = zipPath;
    }

    public void setFiles(java.util.HashMap files) {
        this.files = files;
    }

    public void addFile(String filePath) {
        if(files==null) {
            files = new java.util.HashMap();
        }
        // Because the key is the path itself, a repeated path still leaves a single entry.
        files.remove(filePath);
        files.put(filePath,filePath);
    }

    public void addDirectory(String dirPath) {
        if(files==null) {
            files = new java.util.HashMap();
        }
        File dirFile = new File(dirPath);

        // A path that is not a directory adds nothing.
        if(dirFile.isDirectory()) {
            File[] fs = dirFile.listFiles();
            for(int i=0;i<fs.length;i++) {
                if(fs[i].isDirectory()) {
                    addDirectory(fs[i].getPath());
                }
                else {
                   String filePath = fs[i].getPath();
                   files.remove(filePath);
                   files.put(filePath,filePath);
                }
            }
        }
    }

    public void clearFiles() {
        if(files==null) {
            return;
        }
        files.clear();
    }

    public boolean createZip() throws Exception {

        if(files==null) {
            return false;
        }

         Collection values =files.values();

        FileOutputStream f=null;
        ZipOutputStream z=null;

        try {

            f = new FileOutputStream(zipPath);
            z = new ZipOutputStream(f);

            Iterator it = values.iterator();
            HashSet names = new HashSet();

            while (it.hasNext()) {
                String fileName = (String)(it.next());
                FileInputStream i = new FileInputStream(fileName);

                // The default name is the last path component: with a backslash separator,
                // Y:\del\a\b.txt becomes b.txt.
                String entryName = fileName.substring(fileName.lastIndexOf(File.separator)+1);

                // entries under the base path keep their path relative to it
                if(basePath!=null&&basePath.length()>0) {
                    File bf = new File(basePath);
                    if(bf.isDirectory()) {
                        String bfP = bf.getPath();
                        if(fileName.startsWith(bfP)) {
                            // The +1 skips the separator after the base path, so with base Y:\res
                            // the file Y:\res\img\a.png becomes img\a.png, keeping the platform
                            // separator.
                            entryName = fileName.substring(bfP.length()+1);
                        }
                    }
                }

                // a name already taken falls back to the file's path
                if(!names.add(entryName)) {
                    // On a name clash the full path is used, and an absolute path drops everything
                    // up to its first separator, so Y:\x\a.txt becomes x/a.txt once separators
                    // turn into the forward slashes ZIP names use.
                    entryName = fileName;
                    if(new File(fileName).isAbsolute()) {
                        entryName = fileName.substring(fileName.indexOf(File.separator)+1);
                    }
                    entryName = entryName.replace(File.separatorChar,'/');
                    names.add(entryName);
                }

                ZipEntry e = new ZipEntry(entryName);
                z.putNextEntry(e);
                byte[] data = new byte[1024];
                int byteCount;
                while ((byteCount = i.read(data)) != -1) {
                    z.write(data, 0, byteCount);
                }
                i.close();
            }
            // Closing the ZipOutputStream finishes the archive and closes the underlying file
            // stream.
            z.close();
        }catch(Exception ex){
            // Any failure, such as a missing input file, is rethrown as one Exception whose
            // message carries the original's text.
            throw new Exception("zip error:"+ex);
        }

        return true;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public static void main(String args[]) throws Exception {
        ZipPacker zp = new ZipPacker("y:\\z.zip");

        zp.addDirectory("Y:\\del\\Maxproject\\MaxProjectRes");

        // The base path is read only in createZip, so setting it after addDirectory still shapes
        // the entry names.
        zp.setBasePath("Y:\\del\\Maxproject\\MaxProjectRes");

        zp.createZip();
    }
}
