/*
 * Unpacks zip archives, from a file path or from a stream, into one output directory fixed at
 * construction. Both methods convert each entry name to the platform separator and check that its
 * canonical target stays under the output directory. They then create missing parent directories
 * and copy the bytes in 1 KB chunks. Names of extracted files, not directories, pile up in a
 * shared map across calls.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.util;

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

public class ZipExtractor {
	private String outputDir = "";
	/**
	 * Keyed and valued by the platform-separator entry name of each extracted file. It is never
	 * cleared, so names from every earlier extraction remain.
	 */
	private HashMap entryNames = new HashMap();

	public ZipExtractor() throws IOException {
		this(".");
	}

	public ZipExtractor(String strOutputDir) throws IOException {
		setOutputDir(strOutputDir);
	}

	private void setOutputDir(String strOutputDir) throws IOException {
		// The separator is appended first, so "." is tested as "./" before canonicalisation.
		outputDir = strOutputDir + File.separator;
		File oSnapDir = new File(outputDir);
		if (!(oSnapDir.isDirectory()))
			throw new IOException("invalid path!");

		if (!(oSnapDir.exists())) {
			throw new IOException("invalid path!");
		}
		if (!(oSnapDir.canWrite())) {
			throw new IOException("can not create file,path is readonly!");
		}
		// Canonicalising and then re-adding the separator lets the prefix checks below compare
		// canonical targets against a canonical directory. A sibling whose name merely begins with
		// the directory name, such as "out2" against "out", then does not match.
		outputDir = oSnapDir.getCanonicalPath();
		outputDir = outputDir + File.separator;
	}

	public HashMap getEntryNames() {
		return entryNames;
	}

	/**
	 * Uses random access through ZipFile and walks the entry list in archive order.
	 */
	public void extractFile(String filePath) throws Exception {
		ZipFile zf = new ZipFile(filePath);
		Enumeration e = zf.entries();
		while (e.hasMoreElements()) {
			// The entry's string form is its name, which is then used to look the entry up again.
			String fileEntry = e.nextElement().toString();

			String strEntryRealName = fileEntry;
			String strTargetFileName = outputDir + fileEntry;

			ZipEntry entry = zf.getEntry(fileEntry);

			// normalise the entry's separators to the platform's
			if (File.separator.equals("\\")) {
				strEntryRealName = TextUtil.replace(strEntryRealName, "/", File.separator);
				strTargetFileName = TextUtil.replace(strTargetFileName, "/", File.separator);
			} else {
				strEntryRealName = TextUtil.replace(strEntryRealName, "\\", File.separator);
				strTargetFileName = TextUtil.replace(strTargetFileName, "\\", File.separator);
			}

			// skip entries that would land outside the output directory
			if (!new File(strTargetFileName).getCanonicalPath().startsWith(outputDir)) {
				continue;
			}

			if (!(entry.isDirectory())) {
				File desFile = new File(strTargetFileName);
				String strDesPath = desFile.getParent();

				// Recorded before any bytes are written, so a failed copy still leaves the name in
				// the map.
				entryNames.put(strEntryRealName, strEntryRealName);

				if ((strDesPath != null) && (!(strDesPath.equals("")))) {
					File desDir = new File(strDesPath);
					if (!(desDir.exists())) {
						desDir.mkdirs();
					}
				}

				// Reads until -1 marks the end of this entry's data, then closes both streams
				// before moving to the next entry.
				DataInputStream dataIn = new DataInputStream(zf.getInputStream(entry));
				DataOutputStream dataOut = new DataOutputStream(new FileOutputStream(strTargetFileName));

				byte buffer[] = new byte[1024];
				int bytesRead;
				while ((bytesRead = dataIn.read(buffer)) != -1) {
					dataOut.write(buffer, 0, bytesRead);
				}
				dataIn.close();
				dataOut.close();
			} else {
				File dir = new File(strTargetFileName);
				if (!(dir.exists())) {
					dir.mkdirs();
				}
			}
		}
		zf.close();
	}

	/**
	 * Sequential variant for archives that only exist as a stream. Entries arrive one at a time
	 * from getNextEntry.
	 */
	public void extractStream(InputStream zis) throws Exception {
		ZipInputStream zipIn = new ZipInputStream(zis);

		ZipEntry entry = null;
		while ((entry = zipIn.getNextEntry()) != null) {
			String entryName = entry.getName();
			String entryRealName = entryName;
			String strTargetFileName = outputDir + entryName;

			// normalise the entry's separators to the platform's
			if (File.separator.equals("\\")) {
				entryRealName = TextUtil.replace(entryRealName, "/", File.separator);
				strTargetFileName = TextUtil.replace(strTargetFileName, "/", File.separator);
			} else {
				entryRealName = TextUtil.replace(entryRealName, "\\", File.separator);
				strTargetFileName = TextUtil.replace(strTargetFileName, "\\", File.separator);
			}

			// skip entries that would land outside the output directory
			if (!new File(strTargetFileName).getCanonicalPath().startsWith(outputDir)) {
				continue;
			}

			if (!(entry.isDirectory())) {
				File desFile = new File(strTargetFileName);
				String strDesPath = desFile.getParent();

				entryNames.put(entryRealName, entryRealName);

				if ((strDesPath != null) && (!(strDesPath.equals("")))) {
					File desDir = new File(strDesPath);
					if (!(desDir.exists())) {
						desDir.mkdirs();
					}
				}

				DataOutputStream dataOut = new DataOutputStream(new FileOutputStream(strTargetFileName));

				byte buffer[] = new byte[1024];
				int bytesRead;
				// On a ZipInputStream, read returns -1 at the end of the current entry, not the
				// whole archive. The loop therefore copies just this entry, and the stream is left
				// open for the next getNextEntry.
				while ((bytesRead = zipIn.read(buffer)) != -1) {
					dataOut.write(buffer, 0, bytesRead);
				}
				dataOut.close();
			} else {
				File dir = new File(strTargetFileName);
				if (!(dir.exists())) {
					dir.mkdirs();
				}
			}
		}
		// Closing the zip stream also closes the caller's input stream.
		zipIn.close();
	}
}
