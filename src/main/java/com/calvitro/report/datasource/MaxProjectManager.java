package com.calvitro.report.datasource;

import com.calvitro.core.io.codec.ObjectCodec;
import com.calvitro.data.xml.serial.XmlObjectWriter;
import com.calvitro.tokenizer.LicenseChecker;
import com.calvitro.maxreport.log.Logger;
import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsProjectsImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

public class MaxProjectManager
{
   private  MaxReportsProjectsImpl projects = null;
   public static String projectsPath = null;
   private static MaxProjectManager instance;
   public static String projectPath = null;
   public static boolean multiProjects = false;
   HashMap reportCache=new HashMap();
   private String fileSuffix="ydr";
   private long lastLoadTime=-100;
  public static synchronized MaxProjectManager getInstance() {
     if (instance == null) {
       instance = new MaxProjectManager();
        if(!multiProjects)
       instance.initDefaultProject(); //仅第一次初始化
     }
     if(multiProjects)instance.loadConfigFile(); //已进行了判断，仅在指定了reloadonchange后才会真正装载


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
    String filename=projectPath+projectsPath;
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
            in=new FileInputStream(filename);
          }

    }
    catch (Exception ex)
    {
        Logger.log("装载项目配置文件："+projectsPath+" 错误！");
        return;
    }

    if(in==null) {
          Logger.log("装载项目配置文件："+projectsPath+" 错误！");
          return;
    }

    ObjectCodec loader = new ObjectCodec();
    projects= (MaxReportsProjectsImpl) loader.readObject(in,
    "com.calvitro.engine.control.autoclass");
    if (Logger.debugEnabled)Logger.log("装载项目配置文件成功！");

    loadAllProjects();

  }



  public synchronized ProjectWrapper getProject(String name) throws Exception
   {
    if(name==null) return null;
    for(int i=1;i<=projects.get_$MaxProjectCount();i++)
    if(name.equalsIgnoreCase(projects.getMaxProject(i).getProjectName()))
       return new ProjectWrapper((MaxProjectTypeImpl)projects.getMaxProject(i));
    throw new Exception("没有找到对应的项目:"+name+"。项目总个数："+projects.get_$MaxProjectCount());
   }



    public synchronized ProjectWrapper getProject(int index)
    {
      index++;
      if(index>=1 && index<=projects.get_$MaxProjectCount())
          return new ProjectWrapper((MaxProjectTypeImpl)projects.getMaxProject(index));
      else return null;
    }
    public synchronized int getProjectCount()
    {
       return projects.get_$MaxProjectCount();
    }
  public void loadProject(ProjectWrapper project)
  {
    String filename=project.getPath()+project.getProjectName()+ "."+fileSuffix;
    String key=project.getProjectName().toLowerCase();
    if(reportCache.get(key)!=null) reportCache.remove(key);

    InputStream in=null;

    try {
          if(project.useBasePath)
          {
            File file=new File(filename);
            in=new FileInputStream(file);
          }
          else
          {
            in=new FileInputStream(filename);
          }

    }
    catch (Exception ex)
    {
        Logger.log("装载项目文件："+filename+" 错误！");
        return;
    }

    if(in==null) {
          Logger.log("装载项目文件："+filename+" 错误！");
          return;
    }

    SysReportsImpl report=null;

    ObjectCodec loader = new ObjectCodec();
    report= (SysReportsImpl) loader.readObject(in,
    "com.calvitro.engine.control.autoclass");

   if(LicenseChecker.hasCheckToken()&& !report.getProductType().equalsIgnoreCase("probational"))
    {
       for(int i=report.getReports(1).get_$ReportCount();i>=1;i--)
       {
          report.getReports(1).removeReport(1);
       }
    }
    reportCache.put(key,report);
    if (Logger.debugEnabled)Logger.log("装载项目成功："+project.getProjectName());
    if (Logger.debugEnabled)Logger.log("项目路径类型："+project.getProjectPathType());
    if (Logger.debugEnabled)Logger.log("项目路径："+project.getProjectPath());
  }
   public synchronized void loadAllProjects()
   {
     ProjectWrapper project=null;
     for(int i=0;i<=this.getProjectCount()-1;i++)
     try
     {
        project=this.getProject(i);

    this.loadProject(project);
     }
     catch(Exception ex)
     {
         Logger.log("装载项目错误："+ex);
     }
  }
  public synchronized boolean saveProject(String projectName,boolean force)
  {
     ProjectWrapper project=null;
     try
    {
      project=this.getProject(projectName);
    }
    catch(Exception ex)
    {
             Logger.log("项目错误："+ex);
    }
    if(project==null) return false;
    if(projectName==null) return false;
    projectName=projectName.toLowerCase();
    SysReportsImpl report=(SysReportsImpl)reportCache.get(projectName);
    String filename=project.getPath()+project.getProjectName()+ "."+fileSuffix;
    String tmpfilename=filename+"_new";

    File newfile=new File(tmpfilename);
    File oldfile=new File(filename);
    boolean success=false;
    try
    {
        FileOutputStream out=new FileOutputStream(newfile);
         new XmlObjectWriter().writeTo(report,out);
        success=true;
        out.close();
        if(!success) throw new Exception("");
        oldfile.delete(); //待优化 下面两步要求实现原子性
        if(!newfile.renameTo(oldfile))
        {
          Logger.log("设置项目文件："+filename+" 错误！");
          return false;
        }
        return true;
    }
     catch(Exception ex)
    {
      newfile.delete();
      Logger.log("设置项目文件："+filename+" 错误！");
      return false;
    }
  }

   public synchronized ReportWrapper getReportWrapper(String projectName)
   {
     if(projectName==null)
         return null;
     else
     {
       projectName=projectName.toLowerCase();
       return new ReportWrapper(projectName,reportCache.get(projectName));

     }
   }
   public synchronized ReportWrapper getReportWrapper(int index)
   {
     ProjectWrapper project= this.getProject(index);
     return project==null?null:this.getReportWrapper(project.getProjectName());
   }
   public  synchronized Report findReport(String fullReportName)
   {
     if(fullReportName==null)
         return null;
     else
     {
       ReportWrapper reportHolder = null;
       Report report = null;


       for (int i = 0; i <= this.getProjectCount() - 1; i++)
       {
         reportHolder = this.getReportWrapper(i);
         if(reportHolder!=null)
         {
           report = reportHolder.getReport(fullReportName);
           if (report != null) return report;
         }
       }
       return null;

     }
   }


    public synchronized ParamWrapper findReportItem(String fullItemName)
    {
      if(fullItemName==null)
          return null;
      else
      {
        ReportWrapper reportHolder = null;
        ParamWrapper report = null;


        for (int i = 0; i <= this.getProjectCount() - 1; i++)
        {
          reportHolder = this.getReportWrapper(i);
          if(reportHolder!=null)
          {
            report = reportHolder.getParam(fullItemName);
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
       ReportWrapper reportHolder = null;
       for(int i=0;i<=this.getProjectCount()-1;i++)
       {
           reportHolder=this.getReportWrapper(i);
           String currentVersion=reportHolder.getSysVersion();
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
      if(LicenseChecker.hasCheckToken())
          return "probational";
      else
      {
         String type="probational";
         ReportWrapper reportHolder = null;
         for (int i = 0; i <= this.getProjectCount() - 1; i++)
        {
               reportHolder = this.getReportWrapper(i);
               String item=reportHolder.getProductType();
               if(item.equalsIgnoreCase("probational")) return item;
               type=item;
        }
        return type;
      }
   }
}
