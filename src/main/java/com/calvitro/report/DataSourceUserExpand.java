package com.calvitro.report;

import com.calvitro.report.data.DataSourceFace;

// 数据源扩展类: 数据源执行前后由引擎调用, 用户继承它并在数据源定义中指定类名
public class DataSourceUserExpand {
    public DataSourceFace DataEngine = null;
    public SysReportEngineFace ReportEngine = null;
    public SysReportsParamsFace ReportParams = null;

    // 数据源执行前调用
    public void SourceUserExpand() {
    }

    // 数据源执行后调用
    public void DataSourceAfterExec() {
    }
}
