/*
 * Adapts one report definition and one of its data sources, giving source fields with defaults
 * filled in and walking the source's data parameters through a shared cursor, paramIndex. Callers
 * call resetParamIndex before reading any current parameter, then advance with nextParamIndex
 * until isAfterLastDataParam is true. Each data parameter is matched by name against the report's
 * declared parameters, and its type string is split on underscores into a type code, a subtype
 * code and a flag.
 */
package com.calvitro.report.adapter;

import com.calvitro.report.codec.StringCursor;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import sun.misc.BASE64Decoder;

public class ReportSourceAdapter {
    private SysReportsImpl reports = null;
    private DataSourceTypeImpl dataSource = null;
    private BASE64Decoder decoder = new BASE64Decoder();
    /**
     * Data parameters are 1-based, so this starts at 0 and resetParamIndex moves it to 1; with 3
     * parameters, three nextParamIndex calls after a reset leave it at 4, where
     * isAfterLastDataParam turns true.
     */
    private int paramIndex = 0;

    public ReportSourceAdapter(SysReportsImpl reports, DataSourceTypeImpl dataSource) {
        this.reports = reports;
        this.dataSource = dataSource;
    }

    public synchronized String getLowerSourceName() {
        String name = dataSource.getSourceName();
        if (name != null)
            name = name.toLowerCase();
        return name;
    }

    public synchronized String getSourceInstanceName() {
        String instanceName = dataSource.getSourceInstanceName();
        // A null or empty instance name is replaced by the lowercased source name and stored on
        // the data source, so later calls return that stored value.
        if (instanceName == null || instanceName.length() <= 0)
            dataSource.setSourceInstanceName(getLowerSourceName());
        return dataSource.getSourceInstanceName();
    }

    public synchronized void setSourceInstanceName(String instanceName) {
        dataSource.setSourceInstanceName(instanceName);
    }

    public String getExpandClass() {
        return dataSource.getExpandClass();
    }

    public void setExpandClass(String expandClass) {
        dataSource.setExpandClass(expandClass);
    }

    public synchronized String getSourceDesc() {
        try {
            // The description is held base64-encoded and is turned into text with the platform
            // default charset; if decoding throws, the stack trace is printed and an empty string
            // is returned.
            byte[] buffer = decoder.decodeBuffer(dataSource.getsourceDesc());
            return new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public synchronized int getSourceType() {
        return dataSource.getType();
    }

    public synchronized String getParentSourceName() {
        return dataSource.getParentSourceName();
    }

    public synchronized String getMastSourceName3() {
        // These three getters all read the master-source entry at index 1.
        return dataSource.getMastSource(1).getMastSourceName();
    }

    public synchronized String getMastIndexName3() {
        return dataSource.getMastSource(1).getMastIndexName();
    }

    public synchronized String getDetailIndexName3() {
        return dataSource.getMastSource(1).getDetailIndexName();
    }

    public synchronized String getUseDataBase() {
        String dataBase = dataSource.getUseDataBase();
        // A null or empty database name is reported as "default".
        if (dataBase == null || dataBase.length() <= 0)
            dataBase = "default";
        return dataBase;
    }

    public synchronized int getDataParamCount() {
        return dataSource.getDataParams(1).get_$DataParamCount();
    }

    public synchronized boolean isAfterLastDataParam() {
        return (paramIndex > dataSource.getDataParams(1).get_$DataParamCount());
    }

    private ParamTypeImpl findParamByName(String paramName) throws Exception {
        // The report's parameter list is scanned from index 1, comparing names without regard to
        // case; the first match wins and null means no match.
        for (int i = 1; i <= reports.getParams(1).get_$ParamCount(); i++) {
            if (reports.getParams(1).getParam(i).getName().equalsIgnoreCase(paramName))
                return (ParamTypeImpl) reports.getParams(1).getParam(i);
        }
        return null;
    }

    public synchronized void resetParamIndex() {
        this.paramIndex = 1;
    }

    public synchronized void nextParamIndex() {
        paramIndex++;
    }

    public synchronized ReportParam getCurrentParam() throws Exception {
        String paramName = dataSource.getDataParams(1).getDataParam(this.paramIndex).getName();
        ParamTypeImpl pmt = findParamByName(paramName);
        // A data parameter whose name the report does not declare yields null rather than an
        // exception.
        if (pmt == null) return null;
        return new ReportParam(pmt);
    }

    public synchronized String getCurrentParamName() {
        return dataSource.getDataParams(1).getDataParam(this.paramIndex).getName();
    }

    public synchronized String getCurrentParamValue() {
        return dataSource.getDataParams(1).getDataParam(this.paramIndex).getValue();
    }

    // the param type is an '_'-separated string; tokens are read in order
    public synchronized int getCurrentParamTypeCode() {
        // With type "3_2_1", this first token gives 3; if parsing throws for any reason, -1 is
        // returned.
        String paramType = dataSource.getDataParams(1).getDataParam(this.paramIndex).getType();
        StringCursor cursor = new StringCursor(paramType);
        cursor.setDelimiter("_");
        paramType = cursor.nextToken();
        try {
            return Integer.parseInt(paramType);
        } catch (Exception e) {
        }
        return -1;
    }

    public synchronized int getCurrentParamSubTypeCode() {
        String paramType = dataSource.getDataParams(1).getDataParam(this.paramIndex).getType();
        StringCursor cursor = new StringCursor(paramType);
        cursor.setDelimiter("_");
        paramType = cursor.nextToken();
        // The first token is read and dropped, so "3_2_1" gives 2 here.
        paramType = cursor.nextToken();
        try {
            return Integer.parseInt(paramType);
        } catch (Exception e) {
        }
        return -1;
    }

    public synchronized boolean isCurrentParamFlagSet() {
        String paramType = dataSource.getDataParams(1).getDataParam(this.paramIndex).getType();
        StringCursor cursor = new StringCursor(paramType);
        cursor.setDelimiter("_");
        paramType = cursor.nextToken();
        paramType = cursor.nextToken();
        paramType = cursor.nextToken();
        try {
            // Only a third token that parses to exactly 1 sets the flag; any other value, or a
            // parse failure, gives false.
            if (Integer.parseInt(paramType) == 1) return true;
        } catch (Exception e) {
        }
        return false;
    }
}
