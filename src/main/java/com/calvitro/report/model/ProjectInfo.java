/*
 * Wraps a project entry and exposes its name, path, display name and description, and resolves a
 * directory path once during construction. The display name and description are not held by the
 * project. They live on a report set looked up in the shared MaxProjectManager sysReportMap, keyed
 * by the lower-cased project name, so reads and writes go through that shared map. The description
 * is stored Base64-encoded and decoded on read. A null project yields empty strings, zero or -100
 * instead of failing.
 */
package com.calvitro.report.model;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ProjectInfo
{
   private MaxProjectTypeImpl project = null;
   private String resolvedPath = "";
   /**
    * Set by resolvePath. It is false only when the path is relative (type 1) and no base path is
    * configured.
    */
   public boolean accessible = false;

   public ProjectInfo(MaxProjectTypeImpl project)
   {
      this.project = project;
      // The path is resolved here once, so later changes to the base path or the project path are
      // not reflected in getPath.
      this.resolvePath();
   }

   public String getProjectName()
   {
      if(this.project == null)
         return "";
      return this.project.getProjectName();
   }
   
   public String getDisplayName()
   {
      if(this.project == null){
         return "";
      }
      String projectName = this.getProjectName();
      // A null or empty name is used as the lookup key unchanged.
      if(projectName != null && projectName.length() > 0)
         projectName = projectName.toLowerCase();
      MaxProjectManager mpManager = MaxProjectManager.getInstance();
      SysReportsImpl sysReport = (SysReportsImpl)mpManager.sysReportMap.get(projectName);
      if(sysReport != null){
         return sysReport.getDisplayName();
      }else{
         return "";
      }      
   }

   public void setDisplayName(String displayName)
   {
      if(this.project == null){
         return;
      }
      String projectName = this.getProjectName();
      if(projectName != null && projectName.length() > 0)
         projectName = projectName.toLowerCase();
      MaxProjectManager mpManager = MaxProjectManager.getInstance();
      SysReportsImpl sysReport = (SysReportsImpl)mpManager.sysReportMap.get(projectName);
      if(sysReport != null){
         sysReport.setDisplayName(displayName);
      }
      return;
   }

   public String getProjectPath()
   {
      if (this.project == null){
         return "";
      }
      return this.project.getProjectPath();
   }

   /**
    * Returns the project description, stored Base64-encoded in the report set.
    */
   public String getProjectDesc()
   {
      if (this.project == null){
         return "";
      }
      String projectName = this.getProjectName();
      if(projectName != null && projectName.length() > 0)
         projectName = projectName.toLowerCase();
      String desc = "";
      MaxProjectManager mpManager = MaxProjectManager.getInstance();
      SysReportsImpl sysReport = (SysReportsImpl)mpManager.sysReportMap.get(projectName);
      if(sysReport != null){
         desc = sysReport.getProjectDesc();
      }
      // With no report set, desc stays empty and decodes to an empty string. A decoding failure
      // also returns an empty string. The bytes are turned into text with the platform default
      // charset.
      BASE64Decoder decoder = new BASE64Decoder();
      try
      {
         byte[] b = decoder.decodeBuffer(desc);
         return new String(b);
      }
      catch(Exception e)
      {
         return "";
      }
      
   }

   public void setProjectDesc(String projectDesc)
   {
      if(projectDesc == null)
         return;

      if (this.project == null){
         return ;
      }
      String projectName = this.getProjectName();
      if(projectName != null && projectName.length() > 0)
         projectName = projectName.toLowerCase();
      String desc = "";
      MaxProjectManager mpManager = MaxProjectManager.getInstance();
      SysReportsImpl sysReport = (SysReportsImpl)mpManager.sysReportMap.get(projectName);      
      BASE64Encoder encoder = new BASE64Encoder();
      try
      {
         // This uses the platform default charset, which matches the decode in getProjectDesc.
         // When no report set is found, the encoded text is discarded.
         desc = encoder.encodeBuffer(projectDesc.getBytes());
         if(sysReport != null){
            sysReport.setProjectDesc(desc);
         }
      }
      catch(Exception e)
      {
      }

      return ;
   }

   public int getProjectPathType()
   {

      if (this.project == null){
         return 0;
      }
      return this.project.getProjectPathType();
   }

   public long getLastModified()
   {

      if (this.project == null){
         // -100 marks a missing project, keeping it apart from real modification times.
         return -100;
      }
      return this.project.lastmodiProject;
   }

   public void setLastModified(long value)
   {

      if (this.project == null){
         return;
      }
      this.project.lastmodiProject = value;
   }
   
   private void resolvePath()
   {
      boolean relativePath = this.getProjectPathType() == 1 ? true : false;
      boolean basePathSet = MaxProjectManager.basePath != null ? true : false;
      
      // A relative path is only usable once a base path exists. An absolute path is always marked
      // accessible.
      accessible = !relativePath || basePathSet;
      String path = this.getProjectPath();

      if(basePathSet && relativePath)
      {
         // This is plain concatenation, so the base path must end with a separator. For example,
         // base "/data/" with path "proj1" gives "/data/proj1".
         path = MaxProjectManager.basePath + path;
      }

      // A trailing separator is added unless one is already present. For example, "/data/proj1"
      // becomes "/data/proj1/", while "/data/proj1/" is left unchanged.
      if(path != null && !path.endsWith(File.separator) &&!path.endsWith("/"))
         path = path + File.separator;

      resolvedPath = path;
   }
   
   public String getPath()
   {
      return resolvedPath;
   }
}
