package com.calvitro.report.datasource;

import com.calvitro.engine.control.autoclass.DataSourceSetsType;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.FunctionTypeImpl;
import com.calvitro.engine.control.autoclass.FunctionsType;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ParamsType;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

/**
 * 报表数据类：项目中的一个报表(ReportTypeImpl)，提供报表属性、所用数据源、参数和函数的遍历
 */
public class Report {
    private String projectName = null;
    private SysReportsImpl sysReports = null;
    private ReportTypeImpl reportType = null;

    private int sourceIndex = 1;
    private int paramIndex = 1;
    private int functionIndex = 1;

    private boolean useCache = true;
    private String hisId = null;
    private int runState = 0;

    public Report(String projectName, SysReportsImpl sysReports, ReportTypeImpl reportType) {
        this.projectName = projectName;
        this.sysReports = sysReports;
        this.reportType = reportType;
    }

    // 报表名称(小写，引擎以它为报表的键)
    public String getReportName() {
        return reportType.getName().toLowerCase();
    }

    public String getProjectName() {
        return projectName;
    }

    public int getReportType() {
        return reportType.getType();
    }

    // 自动运行模式: 0 不自动运行, 1 自动运行, 2 自动运行且缓存需校验
    public int getRunMode() {
        return reportType.getAutoRun();
    }

    public boolean isAutoRun() {
        return reportType.getAutoRun() > 0;
    }

    // 自动运行结果的文件类型: 1 报表格式(.yhp), 其他为数据格式(.yhd)
    public int getFileType() {
        return reportType.getAutoRunType();
    }

    // 报表所在目录(项目路径)
    public String getDirectory() {
        try {
            return MaxProjectManager.getInstance().getProject(projectName).getPath();
        } catch (Exception e) {
            return "";
        }
    }

    // 报表模板文件
    public String getReportFileName() {
        return getDirectory() + toString() + ".yrf";
    }

    public String toString() {
        return getReportName();
    }

    // 报表历史号，加在自动运行结果文件名之后
    public void setHisId(String hisId) {
        this.hisId = hisId;
    }

    public String getPathSuffix() {
        return hisId;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    public boolean isCacheValid() {
        return useCache;
    }

    // 运行状态: 0 重新生成, 2 取自缓存
    public void setRunState(int runState) {
        this.runState = runState;
    }

    public StringBuffer getReportXml() {
        StringBuffer sbReport = new StringBuffer("<Report Name=\"");
        sbReport.append(this.getReportName());
        sbReport.append("\" DisplayName=\"");
        sbReport.append(reportType.getDisplayName());
        sbReport.append("\" Type=\"");
        sbReport.append(this.getReportType());
        sbReport.append("\" RunState=\"");
        sbReport.append(this.runState);
        sbReport.append("\" >");
        sbReport.append("<ReportInfoDesc>");
        sbReport.append(reportType.getReportInfoDesc());
        sbReport.append("</ReportInfoDesc>");
        sbReport.append("</Report>");
        return sbReport;
    }

    // 所用数据源的遍历: isAfterLastDataSource() 在越过最后一个后为 true
    public void resetDataSourceIndex() {
        sourceIndex = 1;
    }

    public boolean isAfterLastDataSource() {
        return sourceIndex > reportType.get_$UseSourcesCount();
    }

    public void nextDataSource() {
        sourceIndex++;
    }

    public String getDataSourceName() {
        return reportType.getUseSources(sourceIndex).getSourceName();
    }

    public ReportSourceAdapter getSourceAdapter() {
        DataSourceSetsType sets = sysReports.getDataSourceSets(1);
        String name = getDataSourceName();
        for (int i = 1; sets != null && i <= sets.get_$DataSourceCount(); i++) {
            if (sets.getDataSource(i).getSourceName().equalsIgnoreCase(name)) {
                return new ReportSourceAdapter(sysReports, (DataSourceTypeImpl) sets.getDataSource(i));
            }
        }
        return null;
    }

    // 报表参数的遍历，参数定义取自项目的参数表
    public void resetParamIndex() {
        paramIndex = 1;
    }

    public boolean isAfterLastDataParam() {
        return reportType.getReportParams(1) == null
                || paramIndex > reportType.getReportParams(1).get_$ReportParamCount();
    }

    public void nextDataParam() {
        paramIndex++;
    }

    public ParamWrapper getParam() {
        String name = reportType.getReportParams(1).getReportParam(paramIndex).getName();
        ParamsType params = sysReports.getParams(1);
        for (int i = 1; params != null && i <= params.get_$ParamCount(); i++) {
            if (params.getParam(i).getName().equalsIgnoreCase(name)) {
                return new ParamWrapper((ParamTypeImpl) params.getParam(i));
            }
        }
        return null;
    }

    // 报表函数的遍历，函数定义取自项目的函数表
    public void resetFunctionIndex() {
        functionIndex = 1;
    }

    public boolean isAfterLastFunction() {
        return reportType.getReportFunctions(1) == null
                || functionIndex > reportType.getReportFunctions(1).get_$ReportFunctionCount();
    }

    public void nextFunction() {
        functionIndex++;
    }

    public FunctionWrapper getFunction() {
        String name = reportType.getReportFunctions(1).getReportFunction(functionIndex).getName();
        FunctionsType functions = sysReports.getFunctions(1);
        for (int i = 1; functions != null && i <= functions.get_$FunctionCount(); i++) {
            if (functions.getFunction(i).getName().equalsIgnoreCase(name)) {
                return new FunctionWrapper((FunctionTypeImpl) functions.getFunction(i));
            }
        }
        return null;
    }
}
