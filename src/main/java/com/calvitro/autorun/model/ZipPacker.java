/*
 * Gathers file paths in a map, with each path as both key and value, then writes them into one zip
 * archive at the path given to the constructor. Files are added one at a time or by walking a
 * directory tree. An optional base path names each entry relative to that base, and without one an
 * entry keeps only its file name. Call addFile or addDirectory, optionally setBasePath, and then
 * writeZip.
 */
package com.calvitro.autorun.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipPacker {
	private String zipPath = null;
	private HashMap entries = null;

	public ZipPacker(String zippath) {
		zipPath = zippath;
	}

	private String basePath = null;

	public void setEntries(HashMap value) {
		entries = value;
	}

	public void addFile(String filename) {
		if (entries == null)
			entries = new HashMap();
		// Because the path is both key and value, adding the same file twice still gives only one
		// zip entry.
		entries.remove(filename);
		entries.put(filename, filename);
	}

	public void addDirectory(String dir) {
		if (entries == null)
			entries = new HashMap();
		File fd = new File(dir);
		// A path that is not a directory adds nothing, and subdirectories are walked recursively,
		// so only files reach the map.
		if (fd.isDirectory()) {
			File[] flist = fd.listFiles();
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					addDirectory(flist[i].getPath());
				}
				else {
					String strt = flist[i].getPath();
					entries.remove(strt);
					entries.put(strt, strt);
				}
			}
		}
	}

	public void clear() {
		if (entries == null) {
			return;
		}
		entries.clear();
	}

	public boolean writeZip() throws Exception {
		// Returns false and creates no archive when no file was ever added and no map was set.
		if (entries == null) {
			return false;
		}
		Collection col = entries.values();
		try {
			FileOutputStream StreamOut = new FileOutputStream(zipPath);
			ZipOutputStream out = new ZipOutputStream(StreamOut);
			Iterator iter = col.iterator();
			while (iter.hasNext()) {
				String filename = (String) iter.next();
				FileInputStream StreamIn = new FileInputStream(filename);
				String relativepath = filename.substring(filename.lastIndexOf(File.separator) + 1);
				// entries below the base directory keep their path relative to it
				if ( (basePath != null) && (basePath.length() > 0)) {
					File fdbase = new File(basePath);
					if (fdbase.isDirectory()) {
						String strbase = fdbase.getPath();
						if (filename.startsWith(strbase)) {
							// Example: base /data/res and file /data/res/img/a.png give the entry
							// img/a.png, because the +1 skips the separator after the base.
							relativepath = filename.substring(strbase.length() + 1);
						}
					}
				}
				ZipEntry entry = new ZipEntry(relativepath);
				out.putNextEntry(entry);
				int len;
				byte[] buf = new byte[1024];
				while ( (len = StreamIn.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				StreamIn.close();
			}
			out.close();
			return true;
		}
		catch (Exception ex3) {
			// Any failure during writing comes back as a plain Exception whose message carries the
			// original exception's text.
			throw new Exception("zip error:" + ex3);
		}
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String value) {
		basePath = value;
	}

	public static void main(String[] args) throws Exception {
		ZipPacker zp = new ZipPacker("y:\\z.zip");
		zp.addDirectory("Y:\\del\\Maxproject\\MaxProjectRes");
		zp.setBasePath("Y:\\del\\Maxproject\\MaxProjectRes");
		zp.writeZip();
	}
}
