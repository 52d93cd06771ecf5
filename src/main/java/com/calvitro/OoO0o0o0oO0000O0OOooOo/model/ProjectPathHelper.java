/*
 * Wraps a project object and links it to a report configuration, found in the ReportManager
 * singleton's reports map under the lower-cased project name. Display name and description are
 * read from and written to that configuration, with the description held Base64-encoded, while
 * path, path type and last-modified time come from the project. The constructor computes the
 * resolved path once, so getPath does not see later changes to the base path or the project path.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.model;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;
import sun.misc.CharacterDecoder;
import sun.misc.CharacterEncoder;

public class ProjectPathHelper {

	private MaxProjectTypeImpl project = null;
	private String resolvedPath = "";
	
	public boolean useRoot = false;
	
	/**
	 * The project must be assigned before updateResolvedPath runs, because that method reads the
	 * project's path and path type.
	 */
	public ProjectPathHelper(MaxProjectTypeImpl p) {
		project = p;
		this.updateResolvedPath();
	}
	
	public String getName() {
		
		if (null == project) {
			return "";
		}
		
		return project.getProjectName();
		
	}
	
	public String getDisplayName() {
		
		if (null == project) {
			return "";					
		}
		
		String tname = this.getName();
		
		// The lookup key is lower-cased, so names such as "Sales" and "sales" reach the same map
		// entry.
		if ((tname != null)&&(tname.length() > 0)) {
			tname = tname.toLowerCase();
		}
		
		ReportManager rm = ReportManager.getInstance();
		SysReportsImpl config = (SysReportsImpl) rm.reports.get(tname);
		
		if (null != config) {
			return config.getDisplayName();
		}
		
		return "";						

	}
	
	public void setDisplayName(String dname) {
		
		if (null == project) {
			return;
		}
		
		String tname = this.getName();
		
		if ((tname != null)&&(tname.length() > 0)) {
			tname = tname.toLowerCase();
		}
		
		ReportManager rm = ReportManager.getInstance();
		SysReportsImpl config = (SysReportsImpl) rm.reports.get(tname);
		
		if (null != config) {
			config.setDisplayName(dname);
		}		
		
	}
	
	public String getProjectPath() {
		if (null == project) {
			return "";
		}

		
		return project.getProjectPath();
		
	}
	
	// returns the project description, stored Base64-encoded in the report config
	public String resolvePath() {
		
		if (null == project) {
			return "";
		}
		
		String tname = this.getName();
		
		if ((tname != null)&&(tname.length() > 0)) {
			tname = tname.toLowerCase();
		}
		
		ReportManager rm = ReportManager.getInstance();
		SysReportsImpl config = (SysReportsImpl) rm.reports.get(tname);
		
		String pcode = "";
		if (null != config) {
			pcode = config.getProjectDesc();

		}
		
		BASE64Decoder dec = new BASE64Decoder();
		try {
			byte[] b = dec.decodeBuffer(pcode);
			// Decodes with the platform default charset, matching the getBytes call in
			// setDescription.
			return (new String(b));				
		} catch (Exception e) {
			return "";
		}
				
	}
	
	public void setDescription(String s) {
		
		if (s == null) {
			return;
		}
		
		if (null == project) {
			return;
		}
		
		String tname = this.getName();
		
		if ((tname != null)&&(tname.length() > 0)) {
			tname = tname.toLowerCase();
		}
		
		ReportManager rm = ReportManager.getInstance();
		SysReportsImpl config = (SysReportsImpl) rm.reports.get(tname);
		
		String pcode = "";
		BASE64Encoder enc = new BASE64Encoder();
		try {
			// The value is encoded even when no configuration exists, and is then discarded.
			pcode = enc.encodeBuffer(s.getBytes());
			
			if (null != config) {
				config.setProjectDesc(pcode);
			}
			
		} catch (Exception e) {
		}		
		
	}
	
	
	public int getProjectPathType() {
		if (null == project) {
			return 0;
		}
		return project.getProjectPathType();
		
	}
	
	public long getLastModified() {
		
		if (null == project) {
			// -100 marks a missing project, distinct from any stored time.
			return -100;
		}
		
		return project.lastmodiProject;
	}
	
	public void setLastModified(long value) {
		
		if (null == project) {
			return;
		}
		
		project.lastmodiProject = value;
	}
	
	private void updateResolvedPath() {
		
		//check for base path
		
		boolean isMax = this.getProjectPathType() == 1;
		boolean baseSet = ReportManager.basePath != null;
		
		// useRoot is false only for path type 1 with no base path set.
		useRoot = !(isMax) || baseSet;
		
		String ppath = this.getProjectPath();
		// For example, base "/data/" and type-1 path "reports/x" give "/data/reports/x", which
		// then becomes "/data/reports/x/" on Unix.
		if (baseSet && isMax) {
			ppath = ReportManager.basePath + ppath;
		}
		
		// Either separator counts as a trailing one, so a path that already ends in "/" gets no
		// second separator.
		if (ppath != null && !(ppath.endsWith(File.separator) || ppath.endsWith("/"))) {
			ppath = ppath + File.separator;
		}
		
		resolvedPath = ppath;
		
		
	}
	
	public String getPath() {
		return resolvedPath;
	}
	
	
}
