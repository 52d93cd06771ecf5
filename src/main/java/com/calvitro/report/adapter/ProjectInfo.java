/*
 * Wraps a project object, exposing its name, path, path type and modification time, and reads or
 * writes a display name and description kept in ParamManager's shared reports map under the
 * lower-cased project name. The description is stored Base64-encoded and decoded on read. The
 * constructor resolves the full path once, so later changes to basePath or the project path do not
 * show in getPath.
 */
package com.calvitro.report.adapter;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ProjectInfo {
    private MaxProjectTypeImpl project = null;
    /**
     * Cached result of resolvePath; null if the project path is null.
     */
    private String pathWithSeparator = "";
    public boolean pathPrefixed = false;

    public ProjectInfo(MaxProjectTypeImpl project) {
        this.project = project;
        resolvePath();
    }

    public String getProjectName() {
        if (project == null) return "";
        return project.getProjectName();
    }

    public String getDisplayName() {
        if (project == null) return "";
        // Lower-casing matches the map key; a null or empty name is used as the key unchanged.
        String name = getProjectName();
        if (name != null && name.length() > 0) name = name.toLowerCase();
        ParamManager manager = ParamManager.getInstance();
        SysReportsImpl reports = (SysReportsImpl) manager.reports.get(name);
        if (reports != null)
            return reports.getDisplayName();
        return "";
    }

    public void setDisplayName(String displayName) {
        if (project == null) return;
        String name = getProjectName();
        if (name != null && name.length() > 0) name = name.toLowerCase();
        ParamManager manager = ParamManager.getInstance();
        SysReportsImpl reports = (SysReportsImpl) manager.reports.get(name);
        if (reports != null)
            reports.setDisplayName(displayName);
    }

    public String getProjectPath() {
        if (project == null) return "";
        return project.getProjectPath();
    }

    public String getProjectDesc() {
        if (project == null) return "";
        String name = getProjectName();
        if (name != null && name.length() > 0) name = name.toLowerCase();
        ParamManager manager = ParamManager.getInstance();
        SysReportsImpl reports = (SysReportsImpl) manager.reports.get(name);
        String desc = "";
        if (reports != null)
            desc = reports.getProjectDesc();
        // Decoding failures are swallowed and give an empty string, just like a missing reports
        // entry.
        BASE64Decoder decoder = new BASE64Decoder();
        try {
            byte[] buffer = decoder.decodeBuffer(desc);
            // Uses the platform default charset, the same one getBytes uses in setProjectDesc.
            return new String(buffer);
        } catch (Exception e) {}
        return "";
    }

    public void setProjectDesc(String desc) {
        if (desc == null) return;
        if (project == null) return;
        String name = getProjectName();
        if (name != null && name.length() > 0) name = name.toLowerCase();
        ParamManager manager = ParamManager.getInstance();
        SysReportsImpl reports = (SysReportsImpl) manager.reports.get(name);
        String sDesc = "";
        BASE64Encoder encoder = new BASE64Encoder();
        try {
            // If there is no reports entry, the encoded description is dropped without any error.
            sDesc = encoder.encodeBuffer(desc.getBytes());
            if (reports != null)
                reports.setProjectDesc(sDesc);
        } catch (Exception e) {}
    }

    public int getProjectPathType() {
        if (project == null) return 0;
        return project.getProjectPathType();
    }

    public long getLastModified() {
        // With no project wrapped, returns -100 instead of reading the field.
        if (project == null) return -100;
        return project.lastmodiProject;
    }

    public void setLastModified(long l) {
        if (project == null) return;
        project.lastmodiProject = l;
    }

    private void resolvePath() {
        // Path type 1 counts as relative and every other value as absolute. pathPrefixed is false
        // only for a relative path with no basePath.
        boolean isRelative = (getProjectPathType() == 1);
        boolean hasPrefix = (ParamManager.basePath != null);
        pathPrefixed = !isRelative || hasPrefix;
        String path = getProjectPath();
        // Example: basePath "/data/", type 1, path "proj" gives "/data/proj" plus File.separator.
        if (hasPrefix && isRelative)
            path = new StringBuffer().append(ParamManager.basePath).append(path).toString();
        // A trailing "/" is accepted even where File.separator differs.
        if (path != null && !path.endsWith(File.separator) && !path.endsWith("/"))
            path = new StringBuffer().append(path).append(File.separator).toString();
        this.pathWithSeparator = path;
    }

    public String getPath() {
        return this.pathWithSeparator;
    }
}
