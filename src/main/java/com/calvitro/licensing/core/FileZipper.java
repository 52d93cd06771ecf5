/*
 * Collects file paths, either one at a time or by walking directory trees, and writes them all
 * into one zip archive at the path given to the constructor. Entry names are the bare file names
 * unless a root directory is set, in which case paths under it keep their relative folders. The
 * root is only read by writeZip, so it can be set before or after files are added.
 */
package com.calvitro.licensing.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZipper
{
    private String zipFilePath = null; // Zip文件名(含路径)
    /**
     * Keys and values are both the file path, so adding a path twice keeps one entry; writeZip
     * reads only the values.
     */
    private HashMap fileMap = null;
    private String rootPath = null;
    /**
     * FileZipper
     *
     * @param fileName String Zip文件名从(含路径)
     */
    public FileZipper(String fileName)
    {
        zipFilePath = fileName;
    }
    /**
     * setFileMap
     *
     * @param fileMap HashMap
     */
    public void setFileMap(HashMap fileMap)
    {
        this.fileMap = fileMap;
    }

    /**
     * addFile
     *
     * @param f String 文件全路径名称
     */
    public void addFile(String f)
    {
        if (this.fileMap == null)
        {
            this.fileMap = new HashMap();
        }
        this.fileMap.remove(f);
        this.fileMap.put(f, f);
    }

    public void addDirectory(String ld)
    {
        if (this.fileMap == null)
        {
            this.fileMap = new HashMap();
        }
        // Only directories are walked, recursing into subfolders; a path naming a plain file, or
        // nothing at all, adds nothing.
        File d = new File(ld);
        String fPath = null;
        if (d.isDirectory())
        {
            File[] files = d.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    addDirectory(files[i].getPath());
                }
                else
                {
                    fPath = files[i].getPath();
                    fileMap.remove(fPath);
                    this.fileMap.put(fPath, fPath);
                }
            }
        }

    }


    public void clear()
    {
        if (fileMap == null)
        {
            return;
        }
        fileMap.clear();
    }
    /**
     * write
     *
     * @throws Exception
     * @return boolean
     */
    public boolean writeZip() throws Exception
    {
        // Returns false only when no file was ever added and no map was set; an empty map still
        // goes on to create the zip file.
        if (fileMap == null)
        {
            return false;
        }
        Collection zipFiles = fileMap.values();
        try
        {
            FileOutputStream fout = new FileOutputStream(zipFilePath);
            ZipOutputStream out = new ZipOutputStream(fout);
            Iterator zIt = zipFiles.iterator();
            String eName = null;
            while (zIt.hasNext())
            {
                String fName = (String) zIt.next();
                FileInputStream fin = new FileInputStream(fName);
                // By default only the name after the last separator is kept, so two files with the
                // same name in different folders make putNextEntry throw a ZipException, which
                // comes out as the wrapped exception below.
                eName = fName.substring(fName.lastIndexOf(File.separator) + 1);
                if (rootPath != null && rootPath.length() > 0)
                {
                    File rf = new File(rootPath);
                    if (rf.isDirectory())
                    {
                        String rp = rf.getPath();
                        if (fName.startsWith(rp))
                        {
                            // The +1 skips the separator after the root, so root "/data/res" and
                            // file "/data/res/img/a.png" give "img/a.png"; the match is a plain
                            // string prefix, so both paths must be written the same way.
                            eName = fName.substring(rp.length() + 1);
                        }
                    }
                }
                ZipEntry ze = new ZipEntry(eName);
                out.putNextEntry(ze);
                // Copies in 1 KB chunks until read returns -1 at end of file.
                byte[] buf = new byte[1024];
                int num;
                while ( (num = fin.read(buf)) != -1)
                {
                    out.write(buf, 0, num);
                }
                fin.close();
            }
            out.close();
            return true;
        }
        catch (Exception ex)
        {
            // Any failure, including a missing input file, is rethrown as a plain Exception that
            // carries only the cause's text.
            throw new Exception("zip error:" + ex);
        }
    }
    /**
     * @return String
     */
    public String getRootPath()
    {
        return this.rootPath;
    }

    public void setRootPath(String r)
    {
        this.rootPath = r;
    }

    /**
     * Sample run on fixed Windows paths, with the root set after addDirectory, which works because
     * entry names are computed only inside writeZip.
     */
    public static void main(String[] args) throws Exception
    {
        FileZipper zfile = new FileZipper("y:\\z.zip");
        zfile.addDirectory("Y:\\del\\Maxproject\\MaxProjectRes");
        zfile.setRootPath("Y:\\del\\Maxproject\\MaxProjectRes");
        zfile.writeZip();
    }
}
