package com.calvitro.tokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Simple ZIP Archiver
 *
 */
public class ZipArchiver {
private String zipPath=null;
private HashMap files=null;
private String rootDir=null;
/**
 * @param zipFilePath - путь к zip-файлу, который будет создан
 */
public ZipArchiver(String zipFilePath) {
	zipPath=zipFilePath;
}

/**
 * задаёт контейнер файлов
 * @param f HashMap
 */
public void setFiles(HashMap f){
	// Values must be String paths, since writeZip casts each value to String.
	files=f;
}
/**
 * добавляет 1 (один) файл в контейнер
 * @param fileName - имя файла с полной путью
 */
public void addFile(String fileName) {
	if (files==null)
		files=new HashMap();
	// The map is keyed by path, so adding the same path twice keeps one entry.
	files.remove(fileName);
	files.put(fileName,fileName);
}
/**
 * добавляет содержимое указанной директории в контейнер<br>
 * в том числе из вложенных директорий
 * @param dirname String - имя проверяемой директории
 */
public void addDirectory(String dirname) {
	if (files==null)
		files=new HashMap();
	File dir = new File(dirname);
	// A path that is not a directory adds nothing.
	if (dir.isDirectory()) {
		File[] files_ = dir.listFiles();
		for (int i=0;i<files_.length;i++) {
			if (files_[i].isDirectory()) {
				addDirectory(files_[i].getPath());
			} else {
				// add to files
				String fn=files_[i].getPath();
				files.remove(fn);
				files.put(fn,fn);
			}
		} 
	} 
}
/**
 * очищает список добавленных файлов
 */
public void clear(){
	if (files==null) return ;
	files.clear();
}
/**
 * записывает контейнер в zip-файл
 * @throws Exception при ошибки записи
 * @return boolean
 */
public boolean writeZip() throws Exception{
	// Returns false only when no file was ever added.
	if (files==null) return false;
	Collection fc=files.values();
   	try {
    	FileOutputStream dest = new FileOutputStream(zipPath);
    	ZipOutputStream out = new ZipOutputStream(dest);
        byte[] buff = new byte[1024];
        int count;
        Iterator iter=fc.iterator();
        HashSet names=new HashSet();
        while (iter.hasNext()){
        	String curFile=(String)iter.next();
        	FileInputStream fi = new FileInputStream(curFile);
            // By default the entry is the bare file name, so same-named files from different
            // directories collide.
            String zname_=curFile.substring(curFile.lastIndexOf(File.separator)+1);
            // trim path
            if (rootDir!=null && rootDir.length()>0){
                File f=new File(rootDir);
                if (f.isDirectory()){
                    String rootPath_=f.getPath();
                    // Inside the root directory the entry keeps its relative path: root "/data"
                    // and "/data/sub/x.txt" give "sub/x.txt".
                    if (curFile.startsWith(rootPath_))
                        zname_=curFile.substring(rootPath_.length()+1);
                }
            }
            // a name already taken falls back to the file's path
            if (!names.add(zname_)){
                zname_=curFile;
                if (new File(curFile).isAbsolute())
                    zname_=curFile.substring(curFile.indexOf(File.separator)+1);
                zname_=zname_.replace(File.separatorChar,'/');
                names.add(zname_);
            }
            ZipEntry entry = new ZipEntry(zname_);

            out.putNextEntry(entry);
            while ((count = fi.read(buff)) != -1)  out.write(buff, 0, count);
            fi.close();
        }
        out.close();
        return true;
      } catch (Exception e) {
      	throw new Exception("zip error:"+e);
      }
}
/**
 * root directory путь для zip-файла
 * @return String
 */
public String getRootDir(){
    return rootDir;
}
/**
 * root directory путь для zip-файла
 * @param v String
 */
public void setRootDir(String v){
    rootDir=v;
}

/**
 * тестовая функция
 * @param args String[]
 * @throws Exception
 */
public static void main(String[] args) throws Exception {
	ZipArchiver zip = new ZipArchiver(args[0]);
	zip.addDirectory(args[1]);
	// rootDir is read only in writeZip, so it may be set after the files are added.
	zip.setRootDir(args[1]);
	zip.writeZip();
}

}
