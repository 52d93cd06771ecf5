/*
 * Wraps a MaxProjectTypeImpl and exposes its name, path, path type and modification time,
 * returning "", 0 or -100 when no project is wrapped. The display name and the description are
 * held in the SysReportsImpl entry of ReportManager's reportMap, found under the lowercased
 * project name. The description is stored Base64-encoded and decoded on read. The constructor
 * resolves the project directory once, so getProjectDir does not reflect a later change to
 * ReportManager.basePath.
 */
package com.calvitro.maxreport.model2;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ProjectInfo {
    private MaxProjectTypeImpl project=null;
    private String projectDir = "";
    /**
     * resolvePath sets this false only when the path type is 1 and ReportManager.basePath is null.
     */
    public boolean pathUsable=false;
    public ProjectInfo(MaxProjectTypeImpl project) {
        this.project=project;
        this.resolvePath();
    }

    public String getProjectName() {
        if(project == null) return "";
        return project.getProjectName();
    }

    public String getProjectDisplayName(){
        if(project == null) return "";
        String name = getProjectName();
        // The lookup key is the lowercased name, and a null or empty name is used unchanged.
        if(name != null && name.length()>0)
            name = name.toLowerCase();
        ReportManager rm = ReportManager.getInstance();
        SysReportsImpl sys = (SysReportsImpl)rm.reportMap.get(name);
        if(sys != null)
            return sys.getDisplayName();
        // An empty string is returned when no report entry matches.
        return "";
    }

    public void setProjectDisplayName(String displayName) {
        if (project == null) { return; }
        String name = getProjectName();
        if (name != null && name.length() > 0) {
            name = name.toLowerCase();
        }
        ReportManager rm = ReportManager.getInstance();
        SysReportsImpl sys = (SysReportsImpl) rm.reportMap.get(name);
        // Nothing is stored when no report entry matches.
        if (sys != null)
            sys.setDisplayName(displayName);
    }


    public String getProjectPath(){
        if(project == null) return "";
        return project.getProjectPath();
    }

    /**
     *  项目描述（Base64解码后返回）
     */
    public String getProjectDescription() {
        if(project == null) return "";
        String name = getProjectName();
        if (name != null && name.length() > 0) {
            name = name.toLowerCase();
        }
        ReportManager rm = ReportManager.getInstance();
        SysReportsImpl sys = (SysReportsImpl) rm.reportMap.get(name);
        String sb = "";
        if (sys != null) {
            sb = sys.getProjectDesc();
        }
        // The decoded bytes become a String in the platform default charset. Any decoding
        // exception gives an empty string.
        BASE64Decoder decoder = new BASE64Decoder();
        try {
            byte[] buffer = decoder.decodeBuffer(sb);
            String result = new String(buffer);
            return result;
        } catch (Exception ex2) {
        }
        return "";
    }

    public void setProjectDesc(String desc) {
        if (desc == null) {
            return;
        }
        if (project == null) {
            return;
        }
        String name = this.getProjectName();
        if (name != null && name.length() > 0) {
            name = name.toLowerCase();
        }
        ReportManager rm = ReportManager.getInstance();
        SysReportsImpl sys = (SysReportsImpl) rm.reportMap.get(name);

        String encodedString = "";
        BASE64Encoder encoder = new BASE64Encoder();
        try {
            // The bytes use the platform default charset, the same one getProjectDescription
            // decodes with. Exceptions are swallowed, so the stored description is then left
            // unchanged.
            encodedString = encoder.encodeBuffer(desc.getBytes());
            if (sys != null) {
                sys.setProjectDesc(encodedString);
            }
        } catch (Exception ex) {
        }
    }

    public int getProjectPathType(){
        if(project == null) return 0;
        return project.getProjectPathType();
    }

    public long getLastModified(){
        if(project == null) return -100;
        return project.lastmodiProject;
    }

    public void setLastModified(long lastModified){
        if(project == null) return ;
         project.lastmodiProject = lastModified;
    }


   private void resolvePath() {
       // b1 selects the case where the stored path is prefixed with ReportManager.basePath.
       boolean b1 = (this.getProjectPathType() == 1);

        boolean b2 = (ReportManager.basePath != null);
        this.pathUsable=true;
        if(b1 && !b2)
            this.pathUsable=false;

        String pPath = this.getProjectPath();
        String pBasePath = ReportManager.basePath;
        // Prefixing is plain concatenation with no separator inserted. For example, base "/data/"
        // plus "proj1" gives "/data/proj1".
        if(b2 && b1)
            pPath=pBasePath+pPath;

        // A trailing separator is appended unless the path already ends in File.separator or "/".
        // On Unix, "/data/proj1" becomes "/data/proj1/", and a null path stays null.
        if (pPath != null
            && !pPath.endsWith(File.separator)
            && !pPath.endsWith("/")) {
            pPath=pPath+File.separator;
        }
        this.projectDir=pPath;
    }

    /**
     * Returns the directory computed once by the constructor.
     */
    public String getProjectDir(){
       return this.projectDir;
    }

}
