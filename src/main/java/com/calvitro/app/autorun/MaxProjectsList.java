/*
 * Adapts the project store held by ParamDecryptorFactory to the SysProjectListFace interface. The
 * factory instance is fetched once in the constructor and used for every lookup, and each found
 * ProjectInfo is wrapped in a new SysProjectInfo built with 0. The reload methods call static
 * ParamDecryptorFactory methods rather than the stored instance.
 */
package com.calvitro.app.autorun;

import com.calvitro.app.model.ProjectInfo;
import com.calvitro.app.model.ParamDecryptorFactory;
import com.calvitro.app.log.Logger;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

/**
 * 系统的工程管理接口实现类 
 */
public class MaxProjectsList implements SysProjectListFace{

    private ParamDecryptorFactory manager = null;
    public MaxProjectsList() {
        manager = ParamDecryptorFactory.getInstance();
    }

    
    public HashMap getMaxProjectsList(){

        HashMap reports = new HashMap();
        ProjectInfo project = null;

        // Walks indexes 0 through count minus one and skips null slots; since the map is keyed by
        // name, two projects with the same name leave only the later one.
        for(int i=0; i<=manager.getProjectCount()-1; i++) {

            project = manager.getProject(i);
            if(project!=null){
               reports.put(project.getProjectName(),
               new SysProjectInfo(project,0));
            }
        }
        return reports;
    }
    
    public SysProjectInfo getMaxProjectInfo(String projectName){

        ProjectInfo pj = null;
        // Any exception from the name lookup is treated like a missing project, so callers see
        // only null.
        try{
        pj = manager.getProject(projectName);
        }catch(Exception ex0){
            pj = null;
         }
         if(pj==null){
             // The error is logged only in verbose mode, but null is returned either way.
             if(Logger.verbose){
               Logger.error("can not find project:"+projectName);
             }
             return null;
         }else{
           return new SysProjectInfo(pj,0);
        }
    }
    
    public void reloadMaxProjectConfig(){
       ParamDecryptorFactory.reloadProjectConfig();
    }

    public void reloadMaxProjects(){
      ParamDecryptorFactory.reloadProjects();
    }
    
    public void reloadMaxProject(String projectName){
        ParamDecryptorFactory.reloadProject(projectName);
    }
    
    public SysReportsListFace getMaxProjectReportsList(String projectName){
        // A new MaxReportsList is built on every call; nothing is cached here.
        SysReportsListFace rl = new MaxReportsList(projectName);
        return rl;
    }
}
