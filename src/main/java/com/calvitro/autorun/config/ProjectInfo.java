/*
 * Wraps a project object so callers get default values instead of errors when it is null. The
 * display name and description are read and written through a report entry. That entry is looked
 * up in AutorunConfig's reportMap, keyed by the lowercased project name. The constructor resolves
 * the project's filesystem path once. It also sets the accessible flag from the path type and the
 * configured prefix.
 */
package com.calvitro.autorun.config;

import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class ProjectInfo
{
    /**
     * May be null; every accessor then returns a default ("", 0 or -100) or does nothing.
     */
    private MaxProjectTypeImpl project = null;
    private String resolvedPath = "";
    /**
     * False only when the path type is 1 and AutorunConfig.pathPrefix is null, since such a
     * relative path cannot be resolved.
     */
    public boolean accessible = false;

    public ProjectInfo(MaxProjectTypeImpl inProject)
    {
        this.project = inProject;
        // Runs only here, so later changes to the path, its type or pathPrefix never reach
        // resolvedPath.
        resolvePath();
    }
    public String getProjectName()
    {
        if(this.project == null) return "";
        return project.getProjectName();
    }
    public String getDisplayName()
    {
        if(this.project == null) return "";

        String shortName = getProjectName();
        if(shortName != null && shortName.length() > 0)
        {
            shortName = shortName.toLowerCase();
        }
        AutorunConfig config = AutorunConfig.getInstance();
        // A null or empty name is used as the key unchanged; when no entry matches, the result is
        // "".
        SysReportsImpl projectimpl = (SysReportsImpl)config.reportMap.get(shortName);
        if(projectimpl != null)
        {
            return projectimpl.getDisplayName();
        }
        return "";
    }
    public void setDisplayName(String inValue)
    {
        if(this.project == null) return;

        String shortName = getProjectName();
        if(shortName != null && shortName.length() > 0)
        {
            shortName = shortName.toLowerCase();
        }
        AutorunConfig config = AutorunConfig.getInstance();
        SysReportsImpl projectimpl = (SysReportsImpl)config.reportMap.get(shortName);
        if(projectimpl != null)
        {
            // Without a matching report entry the new value is dropped silently.
            projectimpl.setDisplayName(inValue);
        }
    }
    public String getProjectPath()
    {
        if(this.project == null) return "";
        return project.getProjectPath();
    }
    public String getProjectDesc()
    {
        if(this.project == null) return "";

        // the description is stored base64-encoded
        String shortName = getProjectName();
        if(shortName != null && shortName.length() > 0)
        {
            shortName = shortName.toLowerCase();
        }
        AutorunConfig config = AutorunConfig.getInstance();
        SysReportsImpl projectimpl = (SysReportsImpl)config.reportMap.get(shortName);
        String base64Desc = "";
        if(projectimpl != null)
        {
            base64Desc = projectimpl.getProjectDesc();
        }
        byte[] retbyte = null;
        BASE64Decoder decoder = new BASE64Decoder();
        String retStr = "";
        try
        {
            // Any decoding failure yields "" rather than an exception; the bytes become a String
            // in the platform default charset.
            retbyte = decoder.decodeBuffer(base64Desc);
            retStr = new String(retbyte);
        }
        catch(Exception e)
        {
            retStr = "";
        }
        return retStr;
    }
    public void setProjectDesc(String inValue)
    {
        if(inValue == null) return;
        if(this.project == null) return;

        // the description is stored base64-encoded
        String shortName = getProjectName();
        if(shortName != null && shortName.length() > 0)
        {
            shortName = shortName.toLowerCase();
        }
        AutorunConfig config = AutorunConfig.getInstance();
        SysReportsImpl projectimpl = (SysReportsImpl)config.reportMap.get(shortName);
        String base64Desc = "";
        BASE64Encoder encoder = new BASE64Encoder();
        try
        {
            // Uses the platform default charset; if encoding throws, the stored description stays
            // as it was.
            base64Desc = encoder.encodeBuffer(inValue.getBytes());
            if(projectimpl != null)
            {
                projectimpl.setProjectDesc(base64Desc);
            }
        }
        catch(Exception e){}
    }
    public int getProjectPathType()
    {
        if(this.project == null) return 0;
        return project.getProjectPathType();
    }
    public long getLastModified()
    {
        // -100 marks a missing project, so callers can tell it apart from a real timestamp.
        if(this.project == null) return -100;
        return project.lastmodiProject;
    }
    public void setLastModified(long inValue)
    {
        if(this.project == null) return;
        // Writes the field on the wrapped project directly, so other holders of that object see
        // the change.
        project.lastmodiProject = inValue;
    }

    // path type 1 is relative to the configured prefix; the result always ends with a separator
    private void resolvePath()
    {
        boolean sd = this.getProjectPathType() == 1;
        boolean jt = AutorunConfig.pathPrefix != null;
        this.accessible = (!sd) || (jt);

        String thatPath = getProjectPath();

        // For example, with prefix "/data/" and stored path "proj" of type 1, this yields
        // "/data/proj", and the separator step below makes it "/data/proj/".
        if(jt && sd)
        {
            thatPath = new StringBuffer().append(AutorunConfig.pathPrefix).append(thatPath).toString();
        }
        if (thatPath != null)
        {
            // A trailing "/" counts as a separator on every platform, so "C:/p/" stays as is on
            // Windows, while "C:\p" becomes "C:\p\".
            if (!thatPath.endsWith(java.io.File.separator) && !thatPath.endsWith("/"))
                thatPath = new StringBuffer().append(thatPath).append(java.io.File.separator).toString();
        }

        resolvedPath = thatPath;
    }

    public String getResolvedPath()
    {
        // Returns the value computed in the constructor; nothing is recomputed on each call.
        return resolvedPath;
    }
}
