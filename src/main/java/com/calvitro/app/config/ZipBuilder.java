/*
 * Collects file paths in a map and writes every collected file into one zip archive at the path
 * given to the constructor. Each path is its own key, so a file added twice yields one entry.
 * writeZip names each entry by its last path segment, unless a base directory is set and the file
 * lies under it, in which case the path relative to that directory is kept. The base path is read
 * only inside writeZip, so it can be set before or after files are added.
 */
package com.calvitro.app.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipBuilder {

    private String zipPath = null;
    // file paths to pack, each stored as both key and value
    private HashMap files = null;
    private String basePath = null;

    public ZipBuilder(String zipPath) {
        this.zipPath = zipPath;
    }

    public void setFiles(HashMap files) {
        this.files = files;
    }

    /**
     * Removing then putting the same key keeps exactly one entry per path.
     */
    public void addFile(String path) {
        if (this.files == null) {
            this.files = new HashMap();
        }
        files.remove(path);
        files.put(path, path);
    }

    /**
     * Walks subdirectories recursively and adds only non-directory files; a path that is not a
     * directory adds nothing.
     */
    public void addDirectory(String path) {
        if (this.files == null) {
            this.files = new HashMap();
        }
        File f = new File(path);
        if (f.isDirectory()) {
            File[] fs = f.listFiles();
            for (int i = 0; i < fs.length; i++) {
                if (fs[i].isDirectory()) {
                    this.addDirectory(fs[i].getPath());
                } else {
                    String s = fs[i].getPath();
                    files.remove(s);
                    files.put(s, s);
                }
            }
        }
    }

    public void clear() {
        if (this.files == null) {
            return;
        }
        files.clear();
    }

    /**
     * Returns false only if no map was ever created; after clear an archive with no entries is
     * still written. Any failure is rethrown with the message prefixed by "zip error:".
     */
    public boolean writeZip() throws Exception {
        if (this.files == null) {
            return false;
        }
        Collection c = files.values();
        try {
            FileOutputStream fos = new FileOutputStream(zipPath);
            ZipOutputStream zos = new ZipOutputStream(fos);
            Iterator itr = c.iterator();
            while (itr.hasNext()) {
                String filePath = (String) itr.next();
                FileInputStream fis = new FileInputStream(filePath);
                // With separator "/", "a/b/c.txt" gives "c.txt"; a path without the separator
                // gives lastIndexOf -1, so the whole path is kept.
                String fileName = filePath.substring(filePath.lastIndexOf(java.io.File.separator) + 1);
                // entries under the base directory keep their relative path
                if (basePath != null && basePath.length() > 0) {
                    File bf = new File(basePath);
                    if (bf.isDirectory()) {
                        String basePath = bf.getPath();
                        if (filePath.startsWith(basePath)) {
                            // Base "/data/res" and file "/data/res/img/x.png" give "img/x.png";
                            // the +1 drops the separator after the base.
                            fileName = filePath.substring(basePath.length() + 1);
                        }
                    }
                }
                ZipEntry ze = new ZipEntry(fileName);
                zos.putNextEntry(ze);
                // Copies the file in 1024-byte chunks until read returns -1.
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
                fis.close();
            }
            zos.close();
            return true;
        } catch (Exception e) {
            throw new Exception("zip error:" + e);
        }
    }

    public String getBasePath() {
        return this.basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /**
     * Packs a directory with the base path set to that same directory, so entry names stay
     * relative to it.
     */
    public static void main(String args[]) throws Exception {
        ZipBuilder sz = new ZipBuilder("y:\\z.zip");
        sz.addDirectory("Y:\\del\\Maxproject\\MaxProjectRes");
        sz.setBasePath("Y:\\del\\Maxproject\\MaxProjectRes");
        sz.writeZip();
    }
}
