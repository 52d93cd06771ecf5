package com.calvitro.report.data;

// 记录变化扩展类: 数据源读入每条记录后调用ChangRecord, 用户继承它修改记录
public class ReportRecordChange {
    public DataSourceFace DataEngine = null;
    private DataSourceRecordFace record = null;

    public void setRecord(DataSourceRecordFace record) {
        this.record = record;
    }

    public DataSourceRecordFace getRecord() {
        return record;
    }

    // 修改当前记录
    public void ChangRecord() {
    }
}
