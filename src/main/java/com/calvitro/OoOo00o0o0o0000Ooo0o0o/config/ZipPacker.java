/*
 * Collects file paths in a map keyed and valued by the path itself, then writes each listed file
 * as one entry of a single zip archive. Callers add single files or whole directory trees, may set
 * a base path, and then call writeZip. The map and base path are only read at write time, so they
 * can be set in any order before it.
 */
package com.calvitro.OoOo00o0o0o0000Ooo0o0o.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * ZipPacker.java<br>
 * 压缩文件工具类<br>
 */
public class ZipPacker {
    /**
     * 压缩文件名
     */
    private String zipFilePath = null;
    /**
     * 需要压缩的文件集
     */
    private HashMap fileMap = null;
    /**
     * 文件操作基本路径
     */
    private String basePath = null;

    /**
     * 构造函数
     */
    public ZipPacker(String zipFilePath) {
        this.zipFilePath = zipFilePath;
    }

    /**
     * 设置要压缩文件的列表
     * 
     * @param v
     */
    public void setFileMap(HashMap v) {
        this.fileMap = v;
    }

    /**
     * 添加文件到列表
     * 
     * @param filepath
     */
    public void addFile(String filepath) {
        if (this.fileMap == null) {
            this.fileMap = new HashMap();
        }
        // Because the key is the path, adding the same file twice still leaves a single entry.
        this.fileMap.remove(filepath);
        this.fileMap.put(filepath, filepath);
    }

    /**
     * 添加文件夹内文件到被压缩列表
     * 
     * @param dirpath
     */
    public void addDirectory(String dirpath) {
        if (this.fileMap == null) {
            this.fileMap = new HashMap();
        }
        File dir = new File(dirpath);
        // A path that is not a directory adds nothing and raises no error.
        if (dir.isDirectory()) {
            File[] tempfiles = dir.listFiles();
            for (int i = 0; i < tempfiles.length; i++) {
                if (tempfiles[i].isDirectory()) {
                    // Subdirectories are walked recursively, so only regular files ever enter the
                    // map.
                    this.addDirectory(tempfiles[i].getPath()); // 递规后面的子目录
                } else {
                    String tempfilepath = tempfiles[i].getPath();
                    this.fileMap.remove(tempfilepath);
                    this.fileMap.put(tempfilepath, tempfilepath);
                }
            }
        }
    }

    /**
     * 清空列表
     */
    public void clear() {
        if (this.fileMap == null) {
            return;
        }
        this.fileMap.clear();
        return;
    }

    /**
     * 实现将所有文件写入压缩文件
     * 
     * @return boolean
     */
    public boolean writeZip() throws Exception {
        boolean result = false;
        // With nothing ever added this returns false and creates no archive. After clear the map
        // is empty but present, so an archive with no entries is written and true is returned.
        if (this.fileMap == null) {
            return (result);
        }
        Collection fileColl = this.fileMap.values();
        try {
            FileOutputStream fos1 = new FileOutputStream(this.zipFilePath);
            ZipOutputStream zos1 = new ZipOutputStream(fos1);
            String filepath = null;

            Iterator filesIterator = fileColl.iterator();
            String name = null;
            while (filesIterator.hasNext()) {
                filepath = (String) filesIterator.next();
                FileInputStream fis = new FileInputStream(filepath);
                name = filepath.substring(filepath.lastIndexOf(File.separator) + 1);
                if ((this.basePath != null) && (this.basePath.length() > 0)) {
                    File ff = new File(this.basePath);
                    if (ff.isDirectory()) {
                        String basePath1 = ff.getPath();
                        if (filepath.startsWith(basePath1)) {
                            // For a base path of Y:\del (length 6), the name is taken from index 7
                            // after the separator, giving a\b.txt and keeping the subfolder
                            // layout.
                            name = filepath.substring(basePath1.length() + 1);
                        }
                    }
                }
                ZipEntry entry = new ZipEntry(name);
                zos1.putNextEntry(entry);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    zos1.write(buffer, 0, len);
                }
                fis.close();
            }
            // Closing the zip stream finishes the archive, and result is set only after that
            // succeeds.
            zos1.close();
            result = true;
        } catch (Exception ex) {
            // Any failure surfaces as a new Exception carrying "zip error:" plus the original
            // text, so once a map exists the method never returns false.
            String err = ("zip error:" + ex);
            throw new Exception(err);
        }
        return (result);

    }

    /**
     * 
     * @return String
     */
    public String getBasePath() {
        return this.basePath;
    }

    /**
     * 
     * @param basePath
     */
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public static void main(String[] args) throws Exception {
        ZipPacker tk = new ZipPacker("y:\\z.zip");
        tk.addDirectory("Y:\\del\\Maxproject\\MaxProjectRes");
        tk.setBasePath("Y:\\del\\Maxproject\\MaxProjectRes");
        tk.writeZip();
    }

}
