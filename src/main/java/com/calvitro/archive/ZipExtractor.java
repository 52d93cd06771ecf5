/*
 * Unpacks a ZIP archive, given as a file path or a stream, into a target directory that the
 * constructor checks and canonicalizes. Each entry name has its path separators switched to the
 * platform's own. Entries whose canonical path falls outside the target are skipped. Directory
 * entries become folders, and file entries are written after their parent folders exist. Each
 * extracted file's name goes into a map that keeps filling across calls.
 */
package com.calvitro.archive;

import com.calvitro.tokenizer.ByteHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/*
 *功能：解压，将ZIP压缩文件解压到某个目录。
 *
 *使用方法：
 *      1:初始化，设置目标目录：构造函数的参数;
 *      2:解压zip文件,调用extractZip(path);
 *      3:可以调用getExtractedFiles 得到解压的文件列表。
 */
public class ZipExtractor {
    private String targetDir = "";

    private java.util.HashMap extractedFiles = new java.util.HashMap();

    public ZipExtractor() throws IOException {
        this(".");
    }

    public ZipExtractor(String targetDir) throws IOException {
        initTargetDir(targetDir);
    }

    /**
     * Checks that the path is an existing, writable directory, then stores its canonical form with
     * a trailing separator. That trailing separator makes the later prefix test match whole
     * directory names, so a target of /data/out/ does not accept /data/outer/x.
     */
    private void initTargetDir(String targetDir) throws IOException {
        this.targetDir = targetDir+File.separator;
        File f = new File(this.targetDir);
        if(f.isDirectory()==false) {
            throw new IOException("invalid path!");
        }

        if(f.exists()==false) {
            throw new IOException("invalid path!");
        }

        if(f.canWrite()==false) {
            throw new IOException("can not create file,path is readonly!");
        }

        this.targetDir = f.getCanonicalPath();
        this.targetDir = this.targetDir + File.separator;
    }

    /**
     * Returns the map itself, not a copy; it holds the normalized entry name as both key and value
     * for each extracted file.
     */
    public HashMap getExtractedFiles() {
        return extractedFiles;
    }

    public void extractZip(String zipFile) throws Exception {
        // Walks the archive's entries; each one is looked up again by its name below.
        ZipFile zipEntries = new ZipFile(zipFile);
        Enumeration e = zipEntries.entries();

        while (e.hasMoreElements()) {
            // Get the Entry from ZipFile
            String entryName=e.nextElement().toString();
            String targetName = targetDir+entryName;
            ZipEntry entry = zipEntries.getEntry(entryName);


            // Only the foreign separator is handed over for replacement with File.separator, '/'
            // on Windows and '\\' elsewhere, so an entry docs/a.txt becomes docs\a.txt on Windows.
            if(File.separator.equals("\\")) {
               entryName = ByteHelper.replaceAllOccurrences(entryName,"/",File.separator);
               targetName = ByteHelper.replaceAllOccurrences(targetName,"/",File.separator);
            }
            else {
               entryName = ByteHelper.replaceAllOccurrences(entryName,"\\",File.separator);
               targetName = ByteHelper.replaceAllOccurrences(targetName,"\\",File.separator);
            }

            // skip entries that would land outside the target directory
            if (!new File(targetName).getCanonicalPath().startsWith(targetDir)) {
                // An entry like ../x resolves to /data/x for a target of /data/out/, so it is
                // neither written nor recorded.
                continue;
            }

            // Directory entries only create folders and are not added to extractedFiles.
            if (entry.isDirectory()) {
                // Make new directories where necessary
                File f = new File(targetName);
                if (!f.exists()){
                    f.mkdirs();
                }
            }
            else { // Extract file

                // ensure that the parent path exist!
                File f = new File(targetName);
                String outPath = f.getParent();

                // The name is recorded before the parent folder is made and the data is copied.
                extractedFiles.put(entryName,entryName);

                // Parent folders are created here because an archive may list a file without a
                // separate entry for its directory.
                if(outPath!=null&&!outPath.equals("")) {
                    f = new File(outPath);
                    if(f.exists()==false) {//如果该目录不存在
                        f.mkdirs();//创建该目录
                    }
                }

                // Read bytes from the entry and write them to the output stream
                DataInputStream in = new DataInputStream(zipEntries.getInputStream(entry));
                // An existing file at the target path is overwritten.
                DataOutputStream out = new DataOutputStream(new FileOutputStream(targetName));
                byte b[] = new byte[1024];
                int n;
                // Copies in 1024-byte chunks until read returns -1 at the end of the entry.
                while ((n = in.read(b)) != -1) {
                    out.write(b, 0, n);
                }
                in.close();
                out.close();
            }
        }

        zipEntries.close();
    }

    /**
     * Same flow as the file variant, but entries arrive in stream order, and each entry's data is
     * read from zis itself, which returns -1 at the end of the current entry.
     */
    public void extractZip(InputStream zipInput) throws Exception {
        ZipInputStream zis = new ZipInputStream(zipInput);

        ZipEntry entry = null;

        while ((entry = zis.getNextEntry()) != null) {
            // Get the next entry from the stream
            String entryName=entry.getName();
            String targetName = targetDir+entryName;

            if(File.separator.equals("\\")) {
               entryName = ByteHelper.replaceAllOccurrences(entryName,"/",File.separator);
               targetName = ByteHelper.replaceAllOccurrences(targetName,"/",File.separator);
            }
            else {
               entryName = ByteHelper.replaceAllOccurrences(entryName,"\\",File.separator);
               targetName = ByteHelper.replaceAllOccurrences(targetName,"\\",File.separator);
            }

            // skip entries that would land outside the target directory
            if (!new File(targetName).getCanonicalPath().startsWith(targetDir)) {
                // The next getNextEntry call moves past any unread data of the skipped entry.
                continue;
            }

            if (entry.isDirectory()) {
                // Make new directories where necessary
                File f = new File(targetName);
                if (!f.exists()){
                    f.mkdirs();
                }
            }
            else { // Extract file

                // ensure that the parent path exist!
                File f = new File(targetName);
                String outPath = f.getParent();

                extractedFiles.put(entryName,entryName);

                if(outPath!=null&&!outPath.equals("")) {
                    f = new File(outPath);
                    if(f.exists()==false) {//如果该目录不存在
                        f.mkdirs();//创建该目录
                    }
                }

                // Read bytes from the entry and write them to the output stream
                DataOutputStream out = new DataOutputStream(new FileOutputStream(targetName));
                byte b[] = new byte[1024];
                int n;
                while ((n = zis.read(b)) != -1) {
                    out.write(b, 0, n);
                }
                // Only the output is closed here; zis must stay open to reach the next entry.
                out.close();
            }
        }

        // Closing the ZipInputStream also closes the caller's stream.
        zis.close();
    }

    public static void main(String[] args) throws Exception {
        // Takes the archive path as args[0] and the target directory as args[1].
        new ZipExtractor(args[1]).extractZip(args[0]);
    }
}
