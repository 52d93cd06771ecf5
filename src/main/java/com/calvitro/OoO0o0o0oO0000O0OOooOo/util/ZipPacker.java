/*
 * Builds a zip archive from a set of file paths gathered by addFile, by recursive addDirectory or
 * by setFiles. writeZip stores each file under its bare name, or under its path relative to
 * basePath when that names an existing directory and prefixes the file. basePath is read only
 * inside writeZip, so it can be set before or after files are added.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.util;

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
	/**
	 * Used as a set: each path is both key and value, so adding the same path twice keeps one
	 * entry.
	 */
	private HashMap files = null;
	private String basePath = null;

	public ZipPacker(String strZip) {
		zipPath = strZip;
	}

	public void setFiles(HashMap sFiles) {
		files = sFiles;
	}

	public void addFile(String strFileName) {
		if (files == null)
			files = new HashMap();
		files.remove(strFileName);
		files.put(strFileName, strFileName);
	}

	public void addDirectory(String strDirName) {
		if (files == null)
			files = new HashMap();

		File dir = new File(strDirName);
		// A path that is not a directory adds nothing.
		if (dir.isDirectory()) {
			File[] fileList = dir.listFiles();
			for (int i = 0; i < fileList.length; ++i) {
				if (fileList[i].isDirectory()) {
					addDirectory(fileList[i].getPath());
				} else {
					String path = fileList[i].getPath();
					files.remove(path);
					files.put(path, path);
				}
			}
		}
	}

	public void clearFiles() {
		if (files == null)
			return;

		files.clear();
	}

	public boolean writeZip() throws Exception {
		// Returns false only when no file collection was ever set. An empty collection still goes
		// on to write the archive.
		if (files == null)
			return false;

		// HashMap values come back in no fixed order, so entry order in the archive is not the
		// order of adding.
		Collection fs = files.values();
		try {
			FileOutputStream fout = new FileOutputStream(zipPath);
			ZipOutputStream zout = new ZipOutputStream(fout);
			Iterator it = fs.iterator();
			while (it.hasNext()) {
				String fileFullName = (String) it.next();

				FileInputStream in = new FileInputStream(fileFullName);
				// Default entry name is the last path component, so two files with the same name
				// in different folders both map to the same entry name.
				String fileName = fileFullName.substring(fileFullName.lastIndexOf(File.separator) + 1);

				// keep the path relative to the base directory when one is set
				if ((basePath != null) && (basePath.length() > 0)) {
					File dir = new File(basePath);
					if (dir.isDirectory()) {
						String pathForCut = dir.getPath();
						if (fileFullName.startsWith(pathForCut)) {
							// Example: base "/res" and file "/res/img/a.png" give entry
							// "img/a.png". The +1 skips the separator after the base.
							fileName = fileFullName.substring(pathForCut.length() + 1);
						}
					}
				}

				ZipEntry entry = new ZipEntry(fileName);

				zout.putNextEntry(entry);
				byte buffer[] = new byte[1024];
				int bytesRead;
				while ((bytesRead = in.read(buffer)) != -1) {
					zout.write(buffer, 0, bytesRead);
				}
				in.close();
			}
			zout.close();
		} catch (Exception ex) {
			// Any failure, including a missing input file, is rethrown with only the original's
			// text.
			throw new Exception("zip error:" + ex);
		}

		return true;
	}

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * Packs a directory with the base set to that same directory, so entries keep their subfolder
	 * paths relative to it.
	 */
	public static void main(String[] agrs) throws Exception {
		ZipPacker zipPacker = new ZipPacker("y:\\z.zip");
		zipPacker.addDirectory("Y:\\del\\Maxproject\\MaxProjectRes");
		zipPacker.setBasePath("Y:\\del\\Maxproject\\MaxProjectRes");
		zipPacker.writeZip();
	}
}
