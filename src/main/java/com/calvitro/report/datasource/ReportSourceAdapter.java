/*
 * Wraps one report's data source together with the report's parameter list. It exposes source
 * properties, filling in defaults where they are empty, and walks the source's data parameters
 * with a shared 1-based cursor. Callers call resetParamIndex, then read the current parameter and
 * call nextDataParam until isAfterLastDataParam returns true. Each data parameter's type string is
 * split on underscores into a length, a scale and a flag. Every public method except the
 * expand-class accessors is synchronized on the adapter.
 */
package com.calvitro.report.datasource;

import com.calvitro.tokenizer.TypeTokenizer;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import sun.misc.BASE64Decoder;

public class ReportSourceAdapter
{
    private SysReportsImpl      sysReports       = null;
    private DataSourceTypeImpl  dataSource       = null;
    private BASE64Decoder       decoder          = null;
    /**
     * Starts at 0, which the 1-based loops here never use, so resetParamIndex must run before any
     * current-parameter getter.
     */
    private int                 currentParamIndex = 0;

    public ReportSourceAdapter(SysReportsImpl sysReports,DataSourceTypeImpl dataSource)
    {
        this.decoder     = new BASE64Decoder();
        this.sysReports  = sysReports;
        this.dataSource  = dataSource;
    }

    public synchronized String getLowerSourceName()
    {
        String sourceName;

        sourceName = dataSource.getSourceName();
        if( sourceName != null )
            sourceName = sourceName.toLowerCase();

        return sourceName;
    }

    public synchronized String getSourceInstanceName()
    {
        String instanceName;

        instanceName = dataSource.getSourceInstanceName();
        if( instanceName == null || instanceName.length() <= 0 )
        {
            // An empty or null instance name is replaced by the lowercased source name and stored
            // back, so later calls read the stored value directly.
            dataSource.setSourceInstanceName(getLowerSourceName());
        }

        return dataSource.getSourceInstanceName();
    }

    public synchronized void setSourceInstanceName(String sourceInstanceName)
    {
        dataSource.setSourceInstanceName(sourceInstanceName);
    }

    public String getExpandClass()
    {
        return dataSource.getExpandClass();
    }

    public void setExpandClass(String expandClass)
    {
        dataSource.setExpandClass(expandClass);
    }

    public synchronized String getDecodedSourceDesc()
    {
        try
        {
            // Decodes with the platform default charset; a decode failure is printed and turns
            // into an empty string rather than an exception.
            byte buffer[] = decoder.decodeBuffer(dataSource.getsourceDesc());
            return new String(buffer);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }

    public synchronized int getType2()
    {
        return dataSource.getType();
    }

    public synchronized String getParentSourceName()
    {
        return dataSource.getParentSourceName();
    }

    public synchronized String getMastSourceName2()
    {
        // Only the first master-source entry is read, since these collections are indexed from 1.
        return dataSource.getMastSource(1).getMastSourceName();
    }

    public synchronized String getMastIndexName2()
    {
        return dataSource.getMastSource(1).getMastIndexName();
    }

    public synchronized String getDetailIndexName2()
    {
        return dataSource.getMastSource(1).getDetailIndexName();
    }

    public synchronized String getUseDatabase()
    {
        String dbName;

        dbName = dataSource.getUseDataBase();
        // Both null and empty names fall back to "default".
        if( dbName == null || dbName.length() <= 0 )
            dbName = "default";

        return dbName;
    }

    public synchronized int getDataParamCount()
    {
        return dataSource.getDataParams(1).get_$DataParamCount();
    }

    public synchronized boolean isAfterLastDataParam()
    {
        // For example, with 3 data parameters, after a reset and three nextDataParam calls the
        // cursor is 4, so this returns true.
        return currentParamIndex > dataSource.getDataParams(1).get_$DataParamCount();
    }

    private ParamTypeImpl findParam(String name)
        throws Exception
    {
        // Searches the report parameters from index 1 by name, ignoring case, and returns the
        // first match or null.
        for(int i=1;i<=sysReports.getParams(1).get_$ParamCount();i++)
        {
            if( sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(name) )
                return (ParamTypeImpl)sysReports.getParams(1).getParam(i);
        }

        return null;
    }

    public synchronized void resetParamIndex()
    {
        currentParamIndex = 1;
    }

    public synchronized void nextDataParam()
    {
        currentParamIndex++;
    }

    public synchronized ParamWrapper getCurrentParam()
        throws Exception
    {
        String paramName;

        paramName = dataSource.getDataParams(1).getDataParam(currentParamIndex).getName();

        ParamTypeImpl param;

        param = findParam(paramName);
        // A data parameter with no same-named report parameter yields null, not an exception.
        if( param == null )
            return null;

        return new ParamWrapper(param);
    }

    public synchronized String getCurrentParamName()
    {
        return dataSource.getDataParams(1).getDataParam(currentParamIndex).getName();
    }

    public synchronized String getCurrentParamValue()
    {
        return dataSource.getDataParams(1).getDataParam(currentParamIndex).getValue();
    }

    // the param type holds '_'-separated parts: length, scale, flag
    public synchronized int getCurrentParamLength()
    {
        String type;

        type = dataSource.getDataParams(1).getDataParam(currentParamIndex).getType();

        TypeTokenizer typeTokenizer;

        typeTokenizer = new TypeTokenizer(type);
        typeTokenizer.setDelimiter("_");

        // The first token is the length: "10_2_1" gives 10 here, 2 as the scale and true as the
        // flag. A non-numeric token gives -1.
        type = typeTokenizer.nextToken();
        try
        {
            return Integer.parseInt(type);
        }
        catch(Exception e)
        {
            // ignored
        }

        return -1;
    }

    public synchronized int getCurrentParamScale()
    {
        String type;

        type = dataSource.getDataParams(1).getDataParam(currentParamIndex).getType();

        TypeTokenizer typeTokenizer;

        typeTokenizer = new TypeTokenizer(type);
        typeTokenizer.setDelimiter("_");

        type = typeTokenizer.nextToken();

        // The first token is skipped so that the second, the scale, is parsed; -1 if it is not an
        // integer.
        type = typeTokenizer.nextToken();
        try
        {
            return Integer.parseInt(type);
        }
        catch(Exception e)
        {
            // ignored
        }

        return -1;
    }

    public synchronized boolean isCurrentParamFlag()
    {
        String type;

        type = dataSource.getDataParams(1).getDataParam(currentParamIndex).getType();

        TypeTokenizer typeTokenizer;

        typeTokenizer = new TypeTokenizer(type);
        typeTokenizer.setDelimiter("_");

        type = typeTokenizer.nextToken();
        type = typeTokenizer.nextToken();
        type = typeTokenizer.nextToken();
        try
        {
            // Only the exact value 1 counts as set; any other number or an unparsable token
            // returns false.
            if( Integer.parseInt(type) == 1 )
                return true;
            return false;
        }
        catch(Exception e)
        {
            // ignored
        }

        return false;
    }
}
