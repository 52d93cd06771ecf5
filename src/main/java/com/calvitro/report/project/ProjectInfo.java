/*
 * Wraps a project record and reads its name, path, path type and modification stamp, with empty or
 * fixed fallbacks when no record was given. Display name and description live in the shared
 * ProjectCache's sysReportsMap, looked up under the lowercased project name, so they work only
 * when that map has an entry. Descriptions are stored Base64-encoded and decoded on read. The
 * project directory is resolved once, in the constructor.
 */
package com.calvitro.report.project;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * 表示一个报表工程
 */
public class ProjectInfo {

	private MaxProjectTypeImpl project = null;
	private String resolvedPath = "";
	public boolean available = false; // 表示该工程是否可用: 非文件类型工程, 或已设置根路径

	public ProjectInfo(MaxProjectTypeImpl pro) {
		// Resolving here fixes available and resolvedPath to the value of ProjectCache.rootPath at
		// construction; later root changes are not picked up.
		project = pro;
		resolvePath();
	}

	public String getProjectName() {
		if (project == null)
			return "";
		return project.getProjectName();
	}

	public String getDisplayName() {
		if (project == null)
			return "";
		String sysName;
		// Every cache lookup in this class uses the lowercased name, so entries must be keyed the
		// same way.
		sysName = getProjectName();
		if (sysName != null && sysName.length() > 0)
			sysName = sysName.toLowerCase();
		ProjectCache cache = ProjectCache.getInstance();
		SysReportsImpl sysReport = (SysReportsImpl) cache.sysReportsMap
				.get(sysName);
		if (sysReport != null)
			return sysReport.getDisplayName();
		return "";
	}

	public void setDisplayName(String name) {
		if (project == null)
			return;
		String sysName;
		sysName = getProjectName();
		if (sysName != null && sysName.length() > 0)
			sysName = sysName.toLowerCase();
		ProjectCache cache = ProjectCache.getInstance();
		SysReportsImpl sysReport = (SysReportsImpl) cache.sysReportsMap
				.get(sysName);
		if (sysReport != null)
			sysReport.setDisplayName(name);
	}

	public String getProjectPath() {
		if (project == null)
			return "";
		return project.getProjectPath();
	}
	
	public String getProjectDesc() {
		if(project == null)
			return "";
		String sysName;
		String desc;
		sysName = getProjectName();
		if(sysName != null && sysName.length() > 0)
			sysName = sysName.toLowerCase();
		ProjectCache cache = ProjectCache.getInstance();
		SysReportsImpl sysReports = (SysReportsImpl)cache.sysReportsMap.get(sysName);
		desc = "";
		if(sysReports != null)
			desc = sysReports.getProjectDesc();
		
		// Decoding uses the platform default charset, matching getBytes() in setProjectDesc; any
		// decoding failure yields an empty string.
		BASE64Decoder dje = new BASE64Decoder();
		try{
			byte[] bytes = dje.decodeBuffer(desc);
			return new String(bytes);
		}catch(Exception exception){
			return "";
		}
	}
	
	public void setProjectDesc(String projectDesc){
		if(projectDesc == null)
			return;
		if(project == null)
			return;
		String sysName = getProjectName();
		if(sysName != null && sysName.length() > 0)
			sysName = sysName.toLowerCase();
		ProjectCache cache = ProjectCache.getInstance();
		SysReportsImpl sysReports = (SysReportsImpl)cache.sysReportsMap.get(sysName);
		String desc = "";
		BASE64Encoder base64encoder = new BASE64Encoder();
		try{
			// When the map has no entry for this project, the encoded text is discarded and the
			// call has no effect.
			desc = base64encoder.encodeBuffer(projectDesc.getBytes());
			if(sysReports != null)
				sysReports.setProjectDesc(desc);
		}catch(Exception exception){			
		}
	}

	public int getProjectPathType() {
		if (project == null)
			return 0;
		return project.getProjectPathType();
	}

	public long getLastModified() {
		// Without a project, -100 is returned as a sentinel.
		if (project == null)
			return -100;
		return project.lastmodiProject;
	}

	public void setLastModified(long s) {
		if (project == null)
			return;
		project.lastmodiProject = s;
	}

	private void resolvePath() {
		// Only path type 1 depends on the root path, so other projects are available even when
		// rootPath is null.
		boolean isFileProject = (getProjectPathType() == 1);
		String rootPath = ProjectCache.rootPath;
		boolean hasRootPath = (rootPath != null);
		available = !isFileProject || hasRootPath;
		String path = getProjectPath();
		// For example, rootPath "/data/" and project path "sales" give "/data/sales", which the
		// step below turns into "/data/sales/" on Unix.
		if (hasRootPath && isFileProject)
			path = rootPath + path;
		if (path != null) {
			// A null path stays null.
			if (!path.endsWith(File.separator) && !path.endsWith("/"))
				path += File.separator;
		}
		resolvedPath = path;
	}

	public String getResolvedPath() {
		return resolvedPath;
	}

}
