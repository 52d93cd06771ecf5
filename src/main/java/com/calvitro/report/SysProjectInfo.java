package com.calvitro.report;

import com.calvitro.report.datasource.ProjectWrapper;

// 项目信息: 项目列表返回的一个项目
public class SysProjectInfo {
    private ProjectWrapper project;
    private int mode;

    public SysProjectInfo(ProjectWrapper project, int mode) {
        this.project = project;
        this.mode = mode;
    }

    public String getProjectName() { return project.getProjectName(); }
    public String getDisplayName() { return project.getDisplayName(); }
    public String getProjectDesc() { return project.getProjectDesc(); }
    public String getProjectPath() { return project.getProjectPath(); }
}
