/*
 * Wraps a MaxProjectTypeImpl so callers get its name, path, path type and modification stamp, with
 * fallbacks when no project is set. The report's display name and description are read and written
 * in the shared ConverterRegistry.reports map, keyed by the lower-cased project name. The
 * description is stored Base64-encoded and decoded on read. The project directory is resolved once
 * in the constructor against ConverterRegistry.baseDir, so a base directory set later does not
 * change getPath.
 */
package com.calvitro.maxreport.projects;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ProjectInfo
{
	/** 报表项目 */
	private MaxProjectTypeImpl project = null;

	/** 当前的项目路径 */
	private String projectDir = "";

	/** 路径解析是否正确 */
	public boolean pathResolved = false;
	
	
	public ProjectInfo(MaxProjectTypeImpl p)
	{
		project = p;
		// This must run after project is assigned, since resolvePath reads the path and path type
		// through it.
		this.resolvePath();
	}

	/**
	 * 获取项目名称
	 * @return
	 */
	public String getProjectName()
	{
		if (project == null)
			return "";
		
		return project.getProjectName();
	}
	
	/**
	 * 获取项目显示名称
	 * @return
	 */
	public String getDisplayName()
	{
		if (project == null)
			return "";
		
		String name = getProjectName();
		if (name != null && name.length() > 0)
			name = name.toLowerCase();
		
		ConverterRegistry r = ConverterRegistry.getInstance();
		// A project with no matching registry entry gets an empty display name.
		SysReportsImpl s = (SysReportsImpl)r.reports.get(name);
		if (s != null)
			return s.getDisplayName();
		
		return "";
	}
	
	public void setDisplayName(String displayname)
	{
		if (project == null)
			return;
		
		String name = getProjectName();
		if (name != null && name.length() > 0)
			name = name.toLowerCase();
		
		ConverterRegistry r = ConverterRegistry.getInstance();
		SysReportsImpl s = (SysReportsImpl)r.reports.get(name);
		if (s != null)
		{
			s.setDisplayName(displayname);
		}
	}
	
	
	/**
	 * 获取报表项目路径
	 * @return
	 */
	public String getProjectPath()
	{
		if (project == null)
			return "";
		
		return project.getProjectPath();
	}
	
	/**
	 * 获取报表项目描述
	 * @return
	 */
	public String getProjectDesc()
	{	
		if (project == null)
			return "";

		//look up the report by its lower-cased project name
		String name = getProjectName();
		if (name != null && name.length() > 0)
			name = name.toLowerCase();
		
		ConverterRegistry r = ConverterRegistry.getInstance();
		SysReportsImpl s = (SysReportsImpl)r.reports.get(name);
		String value = "";
		if (s != null)
			value = s.getProjectDesc();
		
		//decode the string.
		BASE64Decoder dec = new BASE64Decoder();
		try
		{
			// With no registry entry, value stays empty and decodes to an empty string; any
			// decoding error also gives an empty string. Bytes become text with the platform
			// default charset, the same charset getBytes uses in setProjectDesc.
			byte[] vs = dec.decodeBuffer(value);
			value = new String(vs);
		}
		catch(Exception e)
		{
			return "";
		}
		
		return value;
	}
	
	public void setProjectDesc(String desc)
	{
		if (desc == null)
			return;
		
		if (project == null)
			return;
		
		//look up the report by its lower-cased project name
		String name = getProjectName();
		if (name != null && name.length() > 0)
			name = name.toLowerCase();
		
		ConverterRegistry r = ConverterRegistry.getInstance();
		SysReportsImpl s = (SysReportsImpl)r.reports.get(name);
		
		//encode the string.
		BASE64Encoder enc = new BASE64Encoder();
		String value = "";	
		try
		{					
			 // If no report entry exists, the encoded text is discarded and nothing is stored.
			 value = enc.encodeBuffer(desc.getBytes());
			 if (s != null)
				 s.setProjectDesc(value);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * 获取报表项目路径类型
	 * @return
	 */
	public int getProjectPathType()
	{
		if (project == null)
			return 0;
		
		return project.getProjectPathType();
	}
	
	public long getLastModified()
	{
		// With no project, -100 is returned as the modification stamp.
		if (project == null)
			return -100;
		
		return project.lastmodiProject;
	}
	
	public void setLastModified(long lastmotify)
	{
		if (project == null)
			return;
		
		project.lastmodiProject = lastmotify;
	}
	
	/**
	 * 解析路径
	 *
	 */
	private void resolvePath()
	{
		// Path type 1 marks a path relative to ConverterRegistry.baseDir. pathResolved turns false
		// only when such a path has no base directory, and the path is then used without a prefix.
		boolean relactive = this.getProjectPathType() == 1;
		boolean setbasedir = ConverterRegistry.baseDir != null;
		
		pathResolved = true;
		
		//检查路径解析是否正确
		if (relactive == true)
		{
			if (setbasedir == false)
				pathResolved = false;
		}

		String pathname = this.getProjectPath();
		if (setbasedir == true)
		{
			if (relactive)
				pathname = ConverterRegistry.baseDir + pathname;
		}

		// A separator is appended unless the path already ends in one or in '/'. For example,
		// baseDir "/data/" plus "rpt/a" becomes "/data/rpt/a" followed by File.separator.
		if (pathname != null && !pathname.endsWith(File.separator) && !pathname.endsWith("/"))
			pathname += File.separator;
		
		this.projectDir = pathname;
	}
	
	/**
	 * 获取项目报表的路径
	 * @return
	 */
	public String getPath()
	{
		return this.projectDir;
	}
} //end class
