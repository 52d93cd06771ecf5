/*
 * Wraps a project object and falls back to "", 0 or -100 when it is null. Display name and
 * description are read from and written to a shared MultiProjectConfig registry, keyed by the
 * lowercased project name. The description is stored Base64-encoded and decoded on read. The
 * constructor computes a directory path once; later changes to the project do not refresh it.
 */
package com.calvitro.maxreport.project;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * <p>Description: ProjectInfo is an info class that wraps a MaxProjectTypeImpl project.</p>
 *
 */
public class ProjectInfo {
  private MaxProjectTypeImpl project = null;
  private String path = "";
  /**
   * Set only in updatePath. It is false only when the path type is 1 (relative) and no root path
   * is configured.
   */
  public boolean pathEditable = false;

  public ProjectInfo(MaxProjectTypeImpl aproject) {
    project = aproject;
    // Must follow the assignment of project, because updatePath reads the path type and the path
    // through the getters.
    updatePath();
  }

  /**
   * return project name
   */
  public String getProjectName() {
    if (project == null) {
      return "";
    }

    return project.getProjectName();
  }

  public String getDisplayName() {
    if (project == null) {
      return "";
    }

    String displayName = "";
    String proName = getProjectName();

    // The registry lookup uses the lowercased name, so a project named "Sales" is found under
    // "sales"; a null or empty name is looked up unchanged.
    if (proName != null && proName.length() > 0) {
      proName = proName.toLowerCase();
    }

    MultiProjectConfig config = MultiProjectConfig.getInstance();
    SysReportsImpl report = (SysReportsImpl) config.sysReports.get(proName);

    // When no report is registered for the name, the result stays "".
    if (report != null) {
      displayName = report.getDisplayName();
    }

    return displayName;
  }

  public void setDisplayName(String displayName) {
    if (project == null) {
      return;
    }

    String proName = getProjectName();

    if (proName != null && proName.length() > 0) {
      proName = proName.toLowerCase();
    }

    MultiProjectConfig config = MultiProjectConfig.getInstance();
    SysReportsImpl report = (SysReportsImpl) config.sysReports.get(proName);

    if (report != null) {
      report.setDisplayName(displayName);
    }
  }

  public String getProjectPath() {
    if (project == null) {
      return "";
    }

    return project.getProjectPath();
  }

  public String getProjectDesc() {
    if (project == null) {
      return "";
    }

    String proDesc = "";
    String proName = getProjectName();

    if (proName != null && proName.length() > 0) {
      proName = proName.toLowerCase();
    }

    MultiProjectConfig config = MultiProjectConfig.getInstance();
    SysReportsImpl report = (SysReportsImpl) config.sysReports.get(proName);

    if (report != null) {
      proDesc = report.getProjectDesc();
    }

    // If no report was found, proDesc is still "", which decodes to no bytes and so returns "".
    BASE64Decoder decoder = new BASE64Decoder();

    try {
      byte[] bts = decoder.decodeBuffer(proDesc);

      // The bytes become text in the platform default charset, matching getBytes in
      // setProjectDesc.
      return new String(bts);
    } catch (Exception e) {
    }

    return "";

  }

  public void setProjectDesc(String proDesc) {
    if (proDesc == null) {
      return;
    }

    if (project == null) {
      return;
    }

    String proName = getProjectName();

    if (proName != null && proName.length() > 0) {
      proName = proName.toLowerCase();
    }

    MultiProjectConfig config = MultiProjectConfig.getInstance();
    SysReportsImpl report = (SysReportsImpl) config.sysReports.get(proName);
    BASE64Encoder encoder = new BASE64Encoder();

    try {
      byte[] bts = proDesc.getBytes();

      proDesc = encoder.encodeBuffer(bts);

      // Nothing is stored when no report exists, and any exception during encoding is ignored.
      if (report != null) {
        report.setProjectDesc(proDesc);
      }
    } catch (Exception e) {
    }

  }

  /**
   * the type of path. 1 means that path is a relative path.
   */
  public int getProjectPathType() {
    if (project == null) {
      return 0;
    }

    return project.getProjectPathType();
  }

  
  public long getLastModified() {

    if (project == null) {
      // -100 marks the absence of a project rather than a real timestamp.
      return -100;
    }
    return project.lastmodiProject;

  }

  public void setLastModified(long lastmodified) {

    if (project == null) {
      return;
    }
    project.lastmodiProject = lastmodified;

  }


  private void updatePath() {
    boolean isrelative = getProjectPathType() == 1;
    boolean canRoot = MultiProjectConfig.rootPath != null;

    // An absolute path is always editable; a relative path is editable only when a root exists.
    pathEditable = (false == isrelative || canRoot);

    String tempProjectPath=getProjectPath();
    //处理对管理权限类型为relatice 而且root不为空的方式。需要把根目录和相对路径拼上。
    if (canRoot && isrelative) { //is a relative path
      // Plain concatenation adds no separator, so a root "C:\data\" with "sales" gives
      // "C:\data\sales".
      tempProjectPath = new StringBuffer().append(MultiProjectConfig.rootPath).
          append(tempProjectPath).toString();
    }
    if (tempProjectPath != null) {
      // A path ending in neither the platform separator nor "/" gets the platform separator
      // appended, so "C:\data\sales" becomes "C:\data\sales\"; an empty path becomes just the
      // separator.
      if (tempProjectPath.endsWith(File.separator) == false &&
          tempProjectPath.endsWith("/") == false) {
        tempProjectPath = new StringBuffer().append(tempProjectPath).
            append(File.separator).toString();
      }
    }
    this.path=tempProjectPath;
  }

  public String getPath() {
    return path;
  }

}
