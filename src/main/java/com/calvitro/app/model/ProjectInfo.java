/*
 * Wraps a project record and reads and writes per-project report metadata held in the shared
 * ParamDecryptorFactory reports map, looked up by the lowercased project name. The constructor
 * resolves the project directory once, prefixing the factory root directory for local paths, and
 * records in pathValid whether that was possible. Descriptions are stored Base64-encoded on the
 * report and decoded on read. With a null project, getters return "", 0 or -100 and setters do
 * nothing.
 */
package com.calvitro.app.model;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ProjectInfo {

	/**
	 * May be null. Every accessor checks it before use.
	 */
	private MaxProjectTypeImpl project = null;
	private String projectDir = "";
	// 是否有效的合法路径
	public boolean pathValid = false;

	public ProjectInfo(MaxProjectTypeImpl project) {
		this.project = project;
		initPath();
	}

	public String getProjectName() {
		if (project == null) {
			return "";
		} else {
			return project.getProjectName();
		}
	}

	public String getDisplayName() {
		if (project == null) {
			return "";
		}
		// Lowercasing matches the key form used for the reports lookup, so names that differ only
		// in case reach the same report. A null or empty name is passed to the lookup unchanged.
		String projectName = getProjectName();
		if (projectName != null && projectName.length() > 0) {
			projectName = projectName.toLowerCase();
		}
		ParamDecryptorFactory pdf = ParamDecryptorFactory.getInstance();
		SysReportsImpl currReport = (SysReportsImpl) pdf.reports.get(projectName);
		// If no report is registered under the name, the display name is "".
		if (currReport != null) {
			return currReport.getDisplayName();
		} else {
			return "";
		}
	}

	public void setDisplayName(String disName){
		if (project == null) {
			return;
		}
		String projectName = getProjectName();
		if (projectName != null && projectName.length() > 0) {
			projectName = projectName.toLowerCase();
		}
		ParamDecryptorFactory pdf = ParamDecryptorFactory.getInstance();
		SysReportsImpl currReport = (SysReportsImpl) pdf.reports.get(projectName);
		if (currReport != null) {
			// Only an existing report is updated. If there is no match, the new name is dropped
			// without notice.
			currReport.setDisplayName(disName);
		}
	}

	public String getProjectPath() {
		if (project == null) {
			return "";
		} else {
			return project.getProjectPath();
		}
	}

	public String getProjectDesc() {
		String desc = "";

		if (project == null) {
			return "";
		}

		String projectName = getProjectName();
		if (projectName != null && projectName.length() > 0) {
			projectName = projectName.toLowerCase();
		}
		ParamDecryptorFactory pdf = ParamDecryptorFactory.getInstance();
		SysReportsImpl currReport = (SysReportsImpl) pdf.reports.get(projectName);
		if (currReport != null) {
			desc = currReport.getProjectDesc();
		}

		//解码
		BASE64Decoder decoder = new BASE64Decoder();

		// Any decoding failure returns "" instead of throwing. The decoded bytes become text in
		// the platform default charset.
		try {
			byte[] b = decoder.decodeBuffer(desc);
			return new String(b);
		} catch (Exception ex) {
			return "";
		}
	}

	public void setProjectDesc(String projectDesc) {
		if(projectDesc == null){
			return;
		}

		if (project == null) {
			return;
		}

		String projectName = getProjectName();
		if (projectName != null && projectName.length() > 0) {
			projectName = projectName.toLowerCase();
		}
		ParamDecryptorFactory pdf = ParamDecryptorFactory.getInstance();
		SysReportsImpl currReport = (SysReportsImpl) pdf.reports.get(projectName);

		//编码
		String desc = "";
		BASE64Encoder encoder = new BASE64Encoder();
		try{
			// getBytes uses the platform default charset, so the round trip through getProjectDesc
			// holds only under the same default. Exceptions are swallowed and the report is left
			// unchanged.
			desc = encoder.encodeBuffer(projectDesc.getBytes());
			if(currReport != null){
				currReport.setProjectDesc(desc);
			}
		}catch(Exception ex){

		}
	}

	public int getProjectPathType() {
		if (project == null) {
			return 0;
		} else {
			return project.getProjectPathType();
		}
	}

	public long getLastModified() {
		if (project == null) {
			// -100 marks a missing project, distinct from any stored timestamp.
			return -100;
		} else {
			return project.lastmodiProject;
		}
	}

	public void setLastModified(long lastModified) {
		if (project == null) {
			return;
		}
		project.lastmodiProject = lastModified;
	}

	/**
	 * 构造函数中调用，进行预初始化
	 */
	private void initPath() {
		// Path type 1 is treated as relative to the factory root directory.
		boolean islocal = getProjectPathType() == 1;
		boolean rootexist = ParamDecryptorFactory.rootDir != null;

		// 当且仅当“路径是本地路径类型且未指定报表所在的根目录”（归结为一种错误情况）时标记为无效的路径
		// 其它情况下，均为有效的路径
		this.pathValid = ! (islocal) || rootexist;

		// 获得报表的实际路径
		String localpath = getProjectPath();
		if (rootexist && islocal) {
			// The strings are concatenated with no separator inserted. For example, root "/data/r"
			// and path "sales" give "/data/rsales".
			localpath = ParamDecryptorFactory.rootDir + localpath;
		}

		if (localpath != null) {
			// A path ending in either the platform separator or "/" counts as terminated.
			// Otherwise one separator is added, so "dir" becomes "dir/" on Unix.
			if (! localpath.endsWith(File.separator) && ! localpath.endsWith("/")) {
				localpath = localpath + File.separator;
			}
		}

		this.projectDir = localpath;
	}

	/**
	 * This value is fixed at construction and does not track later changes to the project path or
	 * the root directory.
	 */
	public String getResolvedPath() {
		return this.projectDir;
	}
}
