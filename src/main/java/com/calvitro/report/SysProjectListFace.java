package com.calvitro.report;

import java.util.HashMap;

// 项目列表访问接口
public interface SysProjectListFace {
    public HashMap getMaxProjectsList();
    public SysProjectInfo getMaxProjectInfo(String projectName);
    public void reloadMaxProjectConfig();
    public void reloadMaxProjects();
    public void reloadMaxProject(String projectName);
    public SysReportsListFace getMaxProjectReportsList(String projectName);
}
