/*
 * Wraps a project record so callers read its name, path, path type and modification time, with
 * empty or sentinel values when no project is set. Display name and description live in the report
 * that the ProjectManager singleton keeps under the lower-cased project name, and the description
 * is Base64-encoded on the way in and decoded on the way out. The full path is resolved once in
 * the constructor, so getFullPath does not see later root or path changes.
 */
package com.calvitro.project.settings;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ProjectSettings {

	private MaxProjectTypeImpl project = null;
	private String normalizedPath = "";

	/**
	 * Set by computeFullPath: false only when the path is root-relative and
	 * ProjectManager.rootPath is null.
	 */
	public boolean available = false;

	public ProjectSettings(MaxProjectTypeImpl project) {
		this.project = project;
		computeFullPath();
	}

	public String getProjectName() {
		if(project == null) {
			return "";
		}
		return project.getProjectName();
	}

	public String getDisplayName() {
		if(project == null) {
			return "";
		}
		String name = getProjectName();
		// Report keys are lower-case, so the name is lower-cased before each lookup.
		if(name != null && name.length() > 0) {
			name = name.toLowerCase();
		}
		ProjectManager mgr = ProjectManager.getInstance();
		SysReportsImpl report
			= (SysReportsImpl) mgr.reports.get(name);
		if(report != null) {
			return report.getDisplayName();
		} else {
			return "";
		}
	}
	public void setDisplayName(String name) {
		if(project == null) {
			return;
		}
		String pname = getProjectName();
		if(pname != null && pname.length() > 0) {
			pname = pname.toLowerCase();
		}
		ProjectManager mgr = ProjectManager.getInstance();
		SysReportsImpl report
			= (SysReportsImpl) mgr.reports.get(pname);
		if(report != null) {
			report.setDisplayName(name);
		}
	}

	public String getProjectPath() {
		if(project == null) {
			return "";
		}
		return project.getProjectPath();
	}

	// the description is stored Base64-encoded in the report
	public String getProjectDesc() {
		if(project == null) {
			return "";
		}
		String name = getProjectName();
		if(name != null && name.length() > 0) {
			name = name.toLowerCase();
		}
		ProjectManager mgr = ProjectManager.getInstance();
		SysReportsImpl report
			= (SysReportsImpl) mgr.reports.get(name);
		String des = "";
		if(report != null) {
			des = report.getProjectDesc();
		}
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			byte[] bytes = decoder.decodeBuffer(des);
			// Decodes with the platform default charset, matching getBytes in setProjectDesc.
			return new String(bytes);
		} catch(Exception ex) {
			return "";
		}
	}

	public void setProjectDesc(String des) {
		if(des == null) {
			return;
		}
		if(project == null) {
			return;
		}
		String name = getProjectName();
		if(name != null && name.length() > 0) {
			name = name.toLowerCase();
		}
		ProjectManager mgr = ProjectManager.getInstance();
		SysReportsImpl report
			= (SysReportsImpl) mgr.reports.get(name);
		String enc = "";
		BASE64Encoder encoder = new BASE64Encoder();
		try {
			enc = encoder.encodeBuffer(des.getBytes());
			// With no report for this project, the encoded description is dropped.
			if(report != null) {
				report.setProjectDesc(enc);
			}
		} catch(Exception ex) {
			// do nothing
		}
	}

	public int getProjectPathType() {
		if(project == null) {
			return 0;
		}
		return project.getProjectPathType();
	}

	public long getLastModified() {
		if(project == null) {
			// Returns -100 when no project is set.
			return -100;
		}
		return project.lastmodiProject;
	}

	public void setLastModified(long last) {
		if(project == null) {
			return;
		}
		project.lastmodiProject = last;
	}

	// path type 1 means the project path is relative to the manager's root path
	private void computeFullPath() {

		boolean usesRoot
		= (getProjectPathType() == 1);

		boolean rootSet = (ProjectManager.rootPath != null);

		// A root-relative path still resolves when no root is set, but available is false.
		available = !usesRoot || rootSet;

		String path = getProjectPath();

		if(rootSet && usesRoot) {
			// No separator is inserted here, so rootPath must end with one: "/data/" plus "proj"
			// gives "/data/proj", then "/data/proj/" below.
			path = ProjectManager.rootPath + path;
		}

		// A path ending in either the platform separator or "/" is left as it is; a null path is
		// stored as null.
		if(path != null
		   && !path.endsWith(File.separator)
		   && !path.endsWith("/")) {
			path += File.separator;
		}

		normalizedPath = path;
	}

	public String getFullPath() {
		return normalizedPath;
	}
}
