/*
 * Wraps a project object and exposes its name, path, path type and last-modified time, returning
 * empty or sentinel values when the project is null. The display name and description live on a
 * report entry in the shared ReportContext map, looked up by project name (lowercased when
 * non-empty). The description is stored Base64-encoded and decoded on read. The constructor
 * resolves the project path once, prefixing local paths with the root path and adding a trailing
 * separator.
 */
package com.calvitro.maxreport.model;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ProjectInfo {

	private MaxProjectTypeImpl project = null;

	// 项目路径（本地路径且已设置rootPath时加上rootPath），以分隔符结尾
	private String resolvedPath = "";

	/**
	 * False only when the path is local (type 1) and no root path is set; initPath sets it.
	 */
	public boolean pathReady = false;

	public ProjectInfo(MaxProjectTypeImpl project) {
		this.project = project;
		initPath();
	}

	public String getProjectName() {
		if (project == null)
			return "";
		return project.getProjectName();
	}

	public String getDisplayName() {
		if (project == null)
			return "";
		String prjname = getProjectName();
		if (prjname != null && prjname.length() > 0) {
			prjname = prjname.toLowerCase();
		}
		ReportContext context = ReportContext.getInstance();
		// A missing report entry gives an empty display name rather than null.
		SysReportsImpl report = (SysReportsImpl) context.sysReports.get(prjname);
		if (report != null) {
			return report.getDisplayName();
		} else {
			return "";
		}
	}

	public void setDisplayName(String displayName) {
		if (project == null)
			return;
		String prjname = getProjectName();
		if (prjname != null && prjname.length() > 0) {
			prjname = prjname.toLowerCase();
		}
		ReportContext context = ReportContext.getInstance();
		SysReportsImpl report = (SysReportsImpl) context.sysReports.get(prjname);
		if (report != null) {
			report.setDisplayName(displayName);
		}
	}

	public String getProjectPath() {
		if (project == null)
			return "";
		return project.getProjectPath();
	}

	public String decodeDescription() {
		if (project == null)
			return "";
		String prjname = getProjectName();
		if (prjname != null && prjname.length() > 0) {
			prjname = prjname.toLowerCase();
		}
		ReportContext context = ReportContext.getInstance();
		SysReportsImpl report = (SysReportsImpl) context.sysReports.get(prjname);

		String description = "";
		if (report != null) {
			description = report.getProjectDesc();
		}
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			byte[] jpegBytes = decoder.decodeBuffer(description);
			// Uses the platform default charset, matching getBytes in setDescription.
			String result = new String(jpegBytes);
			return result;
		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * Ignores a null description or project; if encoding fails, the report keeps its old value.
	 */
	public void setDescription(String desc) {
		if (desc == null)
			return;
		if (project == null)
			return;
		String prjname = getProjectName();
		if (prjname != null && prjname.length() > 0) {
			prjname = prjname.toLowerCase();
		}
		ReportContext context = ReportContext.getInstance();
		SysReportsImpl report = (SysReportsImpl) context.sysReports.get(prjname);
		String result = "";
		BASE64Encoder encoder = new BASE64Encoder();
		try {
			result = encoder.encodeBuffer(desc.getBytes());
			if (report != null) {
				report.setProjectDesc(result);
			}
		} catch (Exception e) {
		}

	}

	public int getProjectPathType() {
		if (project == null)
			return 0;
		return project.getProjectPathType();
	}

	public long getLastModified() {
		// -100 marks that no project is attached.
		if (project == null)
			return -100;
		return project.lastmodiProject;
	}

	public void setLastModified(long l) {
		if (project == null)
			return;
		project.lastmodiProject = l;
	}

	private void initPath() {
		// 路径类型 1 表示本地路径
		boolean isLocalPath = (getProjectPathType() == 1);
		boolean isRootPathSetted = (ReportContext.rootPath != null);
		pathReady = true;
		if (isLocalPath && (!isRootPathSetted)) {
			pathReady = false;
		}
		String origPath = getProjectPath();
		String newPath = origPath;
		if ((isRootPathSetted) && (isLocalPath)) {
			// The root is joined with no separator, so for example root "/srv/" and path "a/b"
			// give "/srv/a/b", and the step below makes it "/srv/a/b/".
			newPath = ReportContext.rootPath + origPath;
		}
		if (newPath != null) {
			// Both checks are needed so a path ending in "/" on Windows does not get a second
			// separator.
			if (!newPath.endsWith(File.separator)
					&& (!newPath.endsWith("/"))) {
				newPath += File.separator;
			}
		}
		resolvedPath = newPath;
	}

	public String getResolvedPath() {
		return resolvedPath;
	}
}
