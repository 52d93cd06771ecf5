package com.calvitro.report.project2;

import com.calvitro.reportcore.io.xml.ProjectLoader;
import com.calvitro.reportcore.license.LicenseChecker;
import com.calvitro.reportcore.log.ProjectLogger;
import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsProjectsImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.ServletContext;

public class ReportProjectManager
{
   private  MaxReportsProjectsImpl projects = null;
   public static String configFileName = null;
   private static ReportProjectManager instance;
   public static ServletContext servletContext = null;
   public static boolean reloadOnChange = false;
   private HashMap reportCache=new HashMap();
   private String fileSuffix="ydr";
   private long lastLoadTime=-100;
  public static synchronized ReportProjectManager getInstance() {
     if (instance == null) {
       instance = new ReportProjectManager();
        if(!reloadOnChange)
       instance.initDefaultProject(); //仅第一次初始化
     }
     if(reloadOnChange)instance.loadConfigFile(); //已进行了判断，仅在指定了reloadonchange后才会真正装载


    return instance;
  }

  private void initDefaultProject()
  {
         projects = new MaxReportsProjectsImpl();
         projects.setDisplayName("1");
         projects.setSysversion("1");

         MaxProjectTypeImpl project=new MaxProjectTypeImpl();
         project.setprojectDesc("");
         project.setProjectName(ReportInitPathFactory.defaultProjectName);
         project.setProjectPathType(ReportInitPathFactory.defaultProjectPathType);
         project.setProjectPath(ReportInitPathFactory.defaultProjectPath);

         projects.setMaxProject(project);
         loadAllProjects();
  }
  private void loadConfigFile()
  {
    String filename=servletContext.getRealPath("/")+configFileName;
    InputStream in=null;

    try {
          if(ReportInitPathFactory.externalPath)
          {
            File file=new File(filename);
            if(file.lastModified()<=lastLoadTime) return; //文件没有变化
            lastLoadTime=file.lastModified();
            in=new FileInputStream(file);
          }
          else
          {
            if(this.projects!=null)
                return; //项目配置已装载，不再重新装载
            in= servletContext.getResourceAsStream(configFileName);
          }

    }
    catch (Exception ex)
    {
        ProjectLogger.log("装载项目配置文件："+configFileName+" 错误！");
        return;
    }

    if(in==null) {
          ProjectLogger.log("装载项目配置文件："+configFileName+" 错误！");
          return;
    }

    ProjectLoader loader = new ProjectLoader();
    projects= (MaxReportsProjectsImpl) loader.loadProjects(in,
    "com.calvitro.engine.control.autoclass");
    if (ProjectLogger.debugEnabled)ProjectLogger.log("装载项目配置文件成功！");

    loadAllProjects();

  }



  public synchronized ProjectInfo getProject(String name) throws Exception
   {
    if(name==null) return null;
    for(int i=1;i<=projects.get_$MaxProjectCount();i++)
    if(name.equalsIgnoreCase(projects.getMaxProject(i).getProjectName()))
       return new ProjectInfo((MaxProjectTypeImpl)projects.getMaxProject(i));
    throw new Exception("没有找到对应的项目:"+name+"。项目总个数："+projects.get_$MaxProjectCount());
   }



    public synchronized ProjectInfo getProject(int index)
    {
      index++;
      if(index>=1 && index<=projects.get_$MaxProjectCount())
          return new ProjectInfo((MaxProjectTypeImpl)projects.getMaxProject(index));
      else return null;
    }
    public synchronized int getProjectCount()
    {
       return projects.get_$MaxProjectCount();
    }
  private void loadProject(ProjectInfo project)
  {
    String filename=project.getBasePath()+project.getProjectName()+ "."+fileSuffix;
    String key=project.getProjectName().toLowerCase();
    if(reportCache.get(key)!=null) reportCache.remove(key);

    InputStream in=null;

    try {
          if(project.externalPath)
          {
            File file=new File(filename);
            in=new FileInputStream(file);
          }
          else
          {
            if(this.projects!=null) return; //项目配置已装载，不再重新装载

            in= servletContext.getResourceAsStream(filename);
          }

    }
    catch (Exception ex)
    {
        ProjectLogger.log("装载项目文件："+filename+" 错误！");
        return;
    }

    if(in==null) {
          ProjectLogger.log("装载项目文件："+filename+" 错误！");
          return;
    }

    SysReportsImpl report=null;

    ProjectLoader loader = new ProjectLoader();
    report= (SysReportsImpl) loader.loadReports(in,
    "com.calvitro.engine.control.autoclass");

   if(LicenseChecker.isProbational()&& !report.getProductType().equalsIgnoreCase("probational"))
    {
       for(int i=1;i<=report.getReports(1).get_$ReportCount();i++)
       {
          report.getReports(1).removeReport(1);
       }
    }
    reportCache.put(key,report);
    if (ProjectLogger.debugEnabled)ProjectLogger.log("装载项目成功："+project.getProjectName());
    if (ProjectLogger.debugEnabled)ProjectLogger.log("项目路径类型："+project.getProjectPathType());
    if (ProjectLogger.debugEnabled)ProjectLogger.log("项目路径："+project.getProjectPath());
  }
   public synchronized void loadAllProjects()
   {
     ProjectInfo project=null;
     for(int i=0;i<=this.getProjectCount()-1;i++)
     try
     {
        project=this.getProject(i);

    this.loadProject(project);
     }
     catch(Exception ex)
     {
         ProjectLogger.log("装载项目错误："+ex);
     }
  }
  public synchronized boolean saveProject(String projectName,boolean force)
  {
     ProjectInfo project=null;
     try
    {
      project=this.getProject(projectName);
    }
    catch(Exception ex)
    {
             ProjectLogger.log("项目错误："+ex);
    }
    if(project==null) return false;
    if(projectName==null) return false;
    projectName=projectName.toLowerCase();
    SysReportsImpl report=(SysReportsImpl)reportCache.get(projectName);
    String filename=project.getBasePath()+project.getProjectName()+ "."+fileSuffix;
    String tmpfilename=filename+"_new";

    File newfile=new File(tmpfilename);
    File oldfile=new File(filename);
    boolean success=false;
    try
    {
        FileOutputStream out=new FileOutputStream(newfile);
         ProjectLoader loader = new ProjectLoader();
        success=loader.saveReports(report,out);
        out.close();
        if(!success) throw new Exception("");
        oldfile.delete(); //待优化 下面两步要求实现原子性
        newfile.renameTo(oldfile);
        return true;
    }
     catch(Exception ex)
    {
      newfile.delete();
      ProjectLogger.log("设置项目文件："+filename+" 错误！");
      return false;
    }
  }

   public synchronized ReportHolder getReportHolder(String projectName)
   {
     if(projectName==null)
         return null;
     else
     {
       projectName=projectName.toLowerCase();
       return new ReportHolder(projectName,reportCache.get(projectName));

     }
   }
   public synchronized ReportHolder getReportHolder(int index)
   {
     ProjectInfo project= this.getProject(index);
     return project==null?null:this.getReportHolder(project.getProjectName());
   }
   public  synchronized Report findReport(String fullReportName)
   {
     if(fullReportName==null)
         return null;
     else
     {
       ReportHolder reportHolder = null;
       Report report = null;


       for (int i = 0; i <= this.getProjectCount() - 1; i++)
       {
         reportHolder = this.getReportHolder(i);
         if(reportHolder!=null)
         {
           report = reportHolder.findReport(fullReportName);
           if (report != null) return report;
         }
       }
       return null;

     }
   }


    public synchronized ReportItem findReportItem(String fullItemName)
    {
      if(fullItemName==null)
          return null;
      else
      {
        ReportHolder reportHolder = null;
        ReportItem report = null;


        for (int i = 0; i <= this.getProjectCount() - 1; i++)
        {
          reportHolder = this.getReportHolder(i);
          if(reportHolder!=null)
          {
            report = reportHolder.findReportItem(fullItemName);
            if (report != null) return report;
          }
        }
        return null;
      }
    }
    // 取各项目中不大于100的最小版本号
    public String getMaxVersion()
    {
       String  version="100";
       int maxversion=100;
       ReportHolder reportHolder = null;
       for(int i=0;i<=this.getProjectCount()-1;i++)
       {
           reportHolder=this.getReportHolder(i);
           String currentVersion=reportHolder.getVersion();
           try
           {
           if(maxversion>=Integer.parseInt(currentVersion))
           {
               maxversion=Integer.parseInt(currentVersion);
               version=currentVersion;
           }
           }
           catch(Exception ex){}
       }
       return version;
   }
   public String getProductType()
   {
      if(LicenseChecker.isProbational())
          return "probational";
      else
      {
         String type="probational";
         ReportHolder reportHolder = null;
         for (int i = 0; i <= this.getProjectCount() - 1; i++)
        {
               reportHolder = this.getReportHolder(i);
               String item=reportHolder.getProductType();
               if(item.equalsIgnoreCase("probational")) return item;
               type=item;
        }
        return type;
      }
   }
}
