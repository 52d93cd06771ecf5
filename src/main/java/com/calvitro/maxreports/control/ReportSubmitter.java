/*
 * Forwards report submission data to a ReportSubmitCommand held in the public field submitCommand,
 * which the caller must assign before any setter is used. Each method makes a single call on that
 * command and discards any exception, so a missing command or a failing call leaves no trace.
 */
package com.calvitro.maxreports.control;

import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ReportSubmitCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ReportSubmitter
{
	private String encodedBlob="PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjRkMzMjAzIyE+PwwLPUxgeVVzckJubGxgb2UhQm5sbGBvZTwjU2RxbnN1UnRjbGh1RWB1YCMhQm5sbGBvZVNkcnRtdTwjVXN0ZCM/DAshIT1CbmxsYG9lUWBzYGxyPwwLISEhIT1CbmxsYG9lUWBzYGwhUWBzYGxPYGxkPCNTZHFuc3VeQm5vdXNubV5SdGNsaHVIb2duIyFRYHNgbFV4cWQ8IzIjP1VzdGQ9LkJubGxgb2VRYHNgbD8MCyEhPS5CbmxsYG9lUWBzYGxyPwwLISE9Qm5sbGBvZUxkcnJgZmQhT2RkZVJpbnY8I0dgbXJkIy4/DAs9LkxgeVVzckJubGxgb2U/";
    /**
     * While this stays null, every method below throws a NullPointerException inside its try
     * block, which is caught, so the call does nothing.
     */
    public ReportSubmitCommand submitCommand = null;

    public void setReportSubmitResult(boolean commandresult)
    {
        try
        {
            submitCommand.setCommandResult(commandresult);
        }
        catch (Exception ex)
        {
        }
    }

    public void setReportSubmitMessage(boolean commandissuccess, String commandmessage)
    {
        try
        {
            submitCommand.setCommandMessage(commandissuccess, commandmessage);
        }
        catch (Exception ex)
        {
        }
    }

    public void setReportSubmitParam(String paramname, Object paramvalue)
    {
        try
        {
            submitCommand.setCommandParamValue(paramname, paramvalue);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * 将刷新数据作为文件数据添加到提交命令中。
     * @param refshData ByteArrayOutputStream
     */
    public void setRefshReportBody(ByteArrayOutputStream refshData)
    {
        try
        {
        	// The stream's bytes are copied into a new array, and that array is attached under the
        	// name "Report_Control_SubmitRefshData".
        	ByteArrayInputStream in = new ByteArrayInputStream(refshData.toByteArray());
        	submitCommand.addFileData("Report_Control_SubmitRefshData", in);
        }
        catch (Exception ex)
        {
        }
    }

}
