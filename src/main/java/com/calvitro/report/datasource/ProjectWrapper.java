/*
 * Wraps one report project and answers queries about it; when no project was supplied, getters
 * return empty strings, 0 or -100 and setters do nothing. Name, path, path type and modification
 * time come straight from the project object. Display name and description are read from and
 * written to the SysReportsImpl entry that MaxProjectManager's report cache holds under the
 * lower-cased project name, with the description stored Base64-encoded. The folder path is
 * resolved once in the constructor, combining the project path with MaxProjectManager.projectPath.
 */
package com.calvitro.report.datasource;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * 报表项目数据类，提供对项目属性的查询
 */
public class ProjectWrapper {
    private MaxProjectTypeImpl project = null;
    private String normalizedPath = "";
    // 非相对路径，或已指定根路径时为 true
    public boolean useBasePath = false;
    
    public ProjectWrapper(MaxProjectTypeImpl project) {
        this.project = project;
        // Path resolution happens only here, so a base path assigned to
        // MaxProjectManager.projectPath after construction is not reflected in getPath.
        initPath();
    }

    public String getProjectName() {
        if (project == null) {
            return "";
        } else {

            return project.getProjectName();
        }
    }
    public String getDisplayName()
    {
    	if (project == null) {
            return "";
        } else {

        	String projectName = this.getProjectName();	    			        
	
	    		// 项目名称转换成小写
	    		if(projectName != null && projectName.length()>0)
	    		{	    		
	    			projectName = projectName.toLowerCase();
	    		}
	    		// The cache is queried with the lower-cased name, so projects named "Sales" and
	    		// "sales" read and write the same entry.
	    		MaxProjectManager mp = MaxProjectManager.getInstance();
	    		
	    		//得到项目模板
	    		SysReportsImpl sysReports = (SysReportsImpl)mp.reportCache.get(projectName);
	    	
        	if(sysReports != null)
    			return sysReports.getDisplayName();    	    			
    		else
    			return "";
        }
    }
    public void setDisplayName(String displayName)
    {
    	if (project == null) {
            return;
        } else {

        	String projectName = this.getProjectName();
	
	    		// 项目名称转换成小写
	    		if(projectName != null && projectName.length()>0)
	    		{	    		
	    			projectName = projectName.toLowerCase();
	    		}
	    		MaxProjectManager mp = MaxProjectManager.getInstance();
	    		
	    		//得到项目模板
	    		SysReportsImpl sysReports = (SysReportsImpl)mp.reportCache.get(projectName);
	    	
        	// When the project has no cache entry, the new display name is dropped.
        	if(sysReports != null)
        	{
        		sysReports.setDisplayName(displayName);	 
        	}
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
    	if (project == null) {
            return "";
        } else {

        	String projectName = this.getProjectName();
	
	    		// 项目名称转换成小写
	    		if(projectName != null && projectName.length()>0)
	    		{	    		
	    			projectName = projectName.toLowerCase();
	    		}
	    		MaxProjectManager mp = MaxProjectManager.getInstance();
	    		
	    		//得到项目模板
	    		SysReportsImpl sysReports = (SysReportsImpl)mp.reportCache.get(projectName);
	    		// Starting from an empty string means a missing cache entry decodes to zero bytes
	    		// and yields "".
	    		String desc="";
        	if(sysReports != null)
        	{
        		desc = sysReports.getProjectDesc();
        	}
        	//base64 解码
        	BASE64Decoder base64 = new BASE64Decoder();
    		byte[] bt ;
    		try {
    			bt = base64.decodeBuffer(desc);
    			// Bytes become text in the platform default charset, matching the getBytes call
    			// that setProjectDesc uses before encoding.
    			return new String(bt);    	    			
    		}
    		catch (Exception ex) {
    			return "";
    		}                	
        }
    }
    public void setProjectDesc(String desc) {
    	if(desc == null){
    		return;
    	}
    	if(project == null){
    		return;
    	}else{
    		String projectName = this.getProjectName();
	
	    		// 项目名称转换成小写
	    		if(projectName != null && projectName.length()>0)
	    		{	    		
	    			projectName = projectName.toLowerCase();
	    		}
	    		MaxProjectManager mp = MaxProjectManager.getInstance();
	    		
	    		//得到项目模板
	    		SysReportsImpl sysReports = (SysReportsImpl)mp.reportCache.get(projectName);
	    		String encodestr="";
	    		// base64 编码后保存
	    		BASE64Encoder base64 = new BASE64Encoder();
	    		// Any encoding failure is swallowed, leaving the stored description as it was.
	    		try {
	    			encodestr = base64.encodeBuffer(desc.getBytes());
	    			
	        		if(sysReports != null)
	        		{
	        			sysReports.setProjectDesc(encodestr);	    			
	        		}
	    		}
	    		catch (Exception ex)
	    		{ }        		
                	
    	}
    }
    public int getProjectPathType() {
        if (project == null) {
            return 0;
        } else {
            return project.getProjectPathType();
        }
    }

    /**
     * @return the lastModified
     */
    public long getLastModified() {
    	if (project == null) {
            return -100;
        } else {
            return project.lastmodiProject;
        }
    }

    /**
     * @param lastModified the lastModified to set
     */
    public void setLastModified(long lastModified) {
    	if (project == null) {
            return;
        } else {
            project.lastmodiProject=lastModified;
        }
        
    }
    private void initPath(){
        // Path type 1 marks a relative path; any other value, including the 0 returned when there
        // is no project, is treated as absolute.
        boolean isRelativePath = (getProjectPathType()==1);
        boolean isBaseSet = (MaxProjectManager.projectPath!=null);
        // False only when the path is relative and no base path was set at startup.
        useBasePath = !isRelativePath||isBaseSet;
        String pathname = getProjectPath();
        String basePath = MaxProjectManager.projectPath;
        // 如果在启动时已经指定了根路径，则使用相对路径
        // 否则，使用绝对路径
        if(isBaseSet&&isRelativePath){
            // Base and project path are joined by plain concatenation, so base "/data/reports/"
            // with path "sales" gives "/data/reports/sales".
            pathname = basePath + pathname;
        }
        // A trailing separator is added unless either style already ends the path, so
        // "/data/reports/sales" becomes "/data/reports/sales/" on a Unix-like system while
        // "C:/rpt/" stays as is; with no project, the empty path becomes a lone separator.
        if(pathname!=null&&!pathname.endsWith(File.separator)&&!pathname.endsWith("/")){
            pathname=pathname+File.separator;
        }
        normalizedPath = pathname;
    }
    
    public String getPath()
    {

    	return normalizedPath;

    }
}
