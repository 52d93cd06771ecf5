/*
 * Adapts the MaxProjectManager singleton, captured once in the constructor, to SysProjectListFace.
 * Through it projects are listed, looked up by name, reloaded, or handed to a MaxReportsList. Each
 * project found is wrapped in a new SysProjectInfo whose second argument is 0.
 */
package com.calvitro.maxreport.servlet;

import com.calvitro.report.datasource.MaxProjectManager;
import com.calvitro.report.datasource.ProjectWrapper;
import com.calvitro.maxreport.log.Logger;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

// Max的项目列表访问类
public class MaxProjectListImpl implements SysProjectListFace {

    private MaxProjectManager projectManager;

    public MaxProjectListImpl() {
        projectManager = MaxProjectManager.getInstance();
    }

    // 获取所有的项目列表
    public HashMap getMaxProjectsList(){
        HashMap map = new HashMap();
        ProjectWrapper project = null;

        // 扫描所有的项目列表
        for(int i=0;i<=projectManager.getProjectCount()-1;i++) {
            project = projectManager.getProject(i);
            if (project!=null) {
                // 加入到Map
                map.put(project.getProjectName(),new SysProjectInfo(project,0));
            }
        }

        return map;

    }

    // 根据名称获取项目
    public SysProjectInfo getMaxProjectInfo(String projectName){
        ProjectWrapper project = null;

        // A lookup that throws is treated the same as not found, so callers see only null for a
        // missing name.
        try {
            project = projectManager.getProject(projectName);
        }catch (Exception e) {
            project = null;
        }

        if (project==null) {
            if (Logger.enabled) {
                Logger.log("can not find project:"+projectName);
            }
            return null;
        }

        return new SysProjectInfo(project,0);
    }

    // 重新加载所有的项目配置
    public void reloadMaxProjectConfig() {
        MaxProjectManager.getInstance();
    }

    // 重新加载所有的项目
    public void reloadMaxProjects(){
        projectManager.loadAllProjects();
    }

    // 加载指定的项目
    public void reloadMaxProject(String projectName) {
        // getProject may throw here. That failure is logged even when Logger.enabled is false.
        try {
            projectManager.loadProject(projectManager.getProject(projectName));
        }catch (Exception e) {
            Logger.log("can not find project:"+projectName);
        }
    }

    // 访问Max的报表列表访问类
    public SysReportsListFace getMaxProjectReportsList(String projectName) {
        SysReportsListFace reportsList = new MaxReportsList(projectName);
        return reportsList;
    }
}
