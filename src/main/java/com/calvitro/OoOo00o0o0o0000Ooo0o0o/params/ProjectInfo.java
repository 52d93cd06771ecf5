/*
 * Wraps a project object so callers get its name, path, path type and last-modified time, with
 * defaults when there is no project. Report display name and description are read and written
 * through the ReportManager singleton's reportMap, keyed by the lowercased project name. The
 * constructor resolves the on-disk path once, prepending ReportManager.basePath for path type 1
 * and ensuring a trailing separator. Descriptions are stored Base64-encoded and decoded on read.
 */
package com.calvitro.OoOo00o0o0o0000Ooo0o0o.params;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;
import sun.misc.CharacterDecoder;
import sun.misc.CharacterEncoder;

public class ProjectInfo {

	private MaxProjectTypeImpl project = null;

	private String resolvedPath = "";

	/**
	 * False only when the path is type 1 but ReportManager.basePath is null, so resolvedPath
	 * stayed relative.
	 */
	public boolean pathPrefixed = false;

	public ProjectInfo(MaxProjectTypeImpl project) {
		this.project = project;
		// resolvedPath is computed only here, so later changes to basePath or the project path do
		// not reach getResolvedPath.
		resolvePath();
	}

	public String getProjectName() {
		if (project == null) {
			return "";
		}

		return project.getProjectName();
	}

	public String getReportDisplayName() {
		if (project == null) {
			return "";
		} else {
			String projectName = getProjectName();
			// The lookup uses the lowercased name; a null or empty name is used as the key
			// unchanged.
			if (projectName != null && projectName.length() > 0)
				projectName = projectName.toLowerCase();
			ReportManager reportManagerInstance = ReportManager.getInstance();
			SysReportsImpl sysReport = (SysReportsImpl) reportManagerInstance.reportMap
					.get(projectName);
			// No matching report yields an empty string, the same as having no project.
			if (sysReport != null) {
				return sysReport.getDisplayName();
			}
		}
		return "";
	}

	public void setReportDisplayName(String pDisplayName) {
		if (project == null) {
			return;
		} else {
			String projectName = getProjectName();
			if (projectName != null && projectName.length() > 0)
				projectName = projectName.toLowerCase();

			ReportManager reportManagerInstance = ReportManager.getInstance();
			SysReportsImpl sysReport = (SysReportsImpl) reportManagerInstance.reportMap
					.get(projectName);
			if (sysReport != null)
				sysReport.setDisplayName(pDisplayName);
		}
	}

	public String getProjectPath() {
		if (project == null) {
			return "";
		}

		return project.getProjectPath();
	}

	/**
	 * Returns the report's project description, stored Base64-encoded.
	 * 
	 * @return the decoded description, or "" if none or not decodable
	 */
	public String getProjectDescription() {
		if (project == null) {
			return "";
		} else {
			String projectName = getProjectName();
			if (projectName != null && projectName.length() > 0)
				projectName = projectName.toLowerCase();
			ReportManager reportManagerInstance = ReportManager.getInstance();
			SysReportsImpl sysReport = (SysReportsImpl) reportManagerInstance.reportMap
					.get(projectName);
			String projectDesc = "";
			if (sysReport != null) {
				projectDesc = sysReport.getProjectDesc();
			}

			// A missing report leaves projectDesc empty and it is decoded like any other value;
			// any decoding exception returns an empty string.
			BASE64Decoder decoder = new BASE64Decoder();
			try {
				byte[] decodedBytes = ((CharacterDecoder) decoder).decodeBuffer(projectDesc);
				// Uses the platform default charset, matching getBytes() in setProjectDescription.
				String decodeString = new String(decodedBytes);
				return decodeString;
			} catch (Exception ex) {
				return "";
			}
		}
	}

	public void setProjectDescription(String desc) {
		if (desc == null)
			return;
		if (project == null) {
			return;
		} else {
			String projectName = getProjectName();
			if (projectName != null && projectName.length() > 0)
				projectName = projectName.toLowerCase();
			ReportManager reportManagerInstance = ReportManager.getInstance();
			SysReportsImpl sysReport = (SysReportsImpl) reportManagerInstance.reportMap
					.get(projectName);
			String projectDesc = "";

			BASE64Encoder encoder = new BASE64Encoder();
			try {
				// The text is encoded even when no report matches, and the result is then
				// discarded.
				projectDesc = ((CharacterEncoder) encoder).encodeBuffer((desc).getBytes());
				if (sysReport != null)
					sysReport.setProjectDesc(projectDesc);
			} catch (Exception ex) {

			}
		}
	}

	public int getProjectPathType() {
		if (project == null) {
			return 0;
		}

		return project.getProjectPathType();
	}

	public long getLastModified() {
		if (project == null) {
			// -100 marks that there is no project to read a timestamp from.
			return -100;
		}

		return project.lastmodiProject;
	}

	public void setLastModified(long lstm) {
		if (project == null) {
			return;
		}

		project.lastmodiProject = lstm;
	}

	// Path type 1 is relative and needs the manager's base path in front of it.
	private void resolvePath() {

		boolean need2Prefix = (getProjectPathType() == 1);

		boolean prefixOk = (ReportManager.basePath != null);

		// For example, type 1 with basePath null gives false and the path is left without a
		// prefix; any other type gives true.
		pathPrefixed = (!need2Prefix || prefixOk);

		String prjPath = getProjectPath();

		if (prefixOk && need2Prefix) {
			prjPath = ReportManager.basePath + prjPath;
		}

		// For example, "reports" becomes "reports" plus the separator, while a path ending in "/"
		// is kept on any platform. With no project the empty path becomes just the separator.
		if (prjPath != null && !prjPath.endsWith(File.separator)
				&& !prjPath.endsWith("/")) {
			prjPath = prjPath + File.separator;
		}

		resolvedPath = prjPath;
	}

	public String getResolvedPath() {
		return resolvedPath;
	}
}
