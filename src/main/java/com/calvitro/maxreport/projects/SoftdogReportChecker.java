/*
 * Keeps one shared license-report state decoded from a Base64 object string, which comes either
 * from a server reply or from a report file on disk, and turns it into a numeric reportCode plus
 * an errorMessage. fetchReportsInfo or an earlier load fills fileContents; checkReportFile then
 * decodes it and either creates the report file or checks it, using the file's last-modified time
 * as a stored stamp. addReportInfo queues run records that the next file write saves and then
 * drops from memory.
 */
package com.calvitro.maxreport.projects;

import com.calvitro.licensing.core.AppConfig;
import com.calvitro.licensing.core.SoftdogConfig;
import com.calvitro.codec.serial.base64.ObjectCodec;
import com.calvitro.maxreport.config.ReportCommandSender;
import com.calvitro.engine.control.autoclass.MaxReportInfoTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsType;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import sun.misc.BASE64Encoder;

public class SoftdogReportChecker {
    /**
     * Decoded report object that all methods share; loadReportInfo only decodes into it when it is
     * null.
     */
    public ReportChangeInfoImpl reportInfo = null;
    private static SoftdogReportChecker instance = null;

    public String fileContents = "";
    /**
     * Set to (state + 100) * 2 from the first maxReports entry, so state 0 gives 200 and state 100
     * gives 400; it is 0 after a decode exception.
     */
    public int reportCode = 0;
    public String errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
    public MaxReportsType maxReport = null;
    public String defaultReportDesc = "yO28/srayKi87LLiyqew3KO6x+u87LLpxPq1xMjtvP7K2sioo6zO3reovOyy4tX9yLe1xMjtvP7K2sioyuk=";
    public boolean reportLoaded = false;
    public long startTime = 0;
    public long lastUpdate = -1;
    public int checkCount = 0;

    /**
     * Lazily creates the single instance and stamps startTime on first use.
     */
    public static SoftdogReportChecker getInstance() {
        if (instance == null) {
            instance = new SoftdogReportChecker();
            instance.startTime = System.currentTimeMillis();
        }
        return instance;
    }


    private void loadReportFile(File pFile,String reportName) {
        try {
            FileInputStream in = new FileInputStream(pFile);
            DataInputStream din = new DataInputStream(in);
            String filetext = "";
            String tempstr = null;
            // Each line is appended without its terminator, so the decoded text is one continuous
            // string.
            do {
                tempstr = din.readLine();
                if (tempstr == null) {
                    break;
                }
                filetext = filetext + tempstr;
            } while (tempstr != null);
            // Clearing reportInfo makes loadReportInfo decode the file into it afresh instead of
            // into a temporary copy.
            reportInfo = null;
            fileContents = filetext;
            loadReportInfo(reportName);
            in.close();
            long lm = pFile.lastModified();
            // A reBuilder value of 100 asks for a rebuild: the file is written, its modified time
            // is saved as the server number, then the file is rewritten and that time is put back
            // so later checks match.
            if (reportInfo.getReBuilder() == 100) {
                writeReportFile(pFile);
                lm = pFile.lastModified();
                reportInfo.setServerNumber(Long.toString(lm));
                reportInfo.setReBuilder(0);
                maxReport.setreportDesc(defaultReportDesc);
                writeReportFile(pFile);
                pFile.setLastModified(lm);
            }
            else {
                String serverVerifyNum = Long.toString(lm);
                // A file touched after its stamp was saved no longer matches, so state becomes 0
                // and the code becomes (0 + 100) * 2 = 200.
                if (!serverVerifyNum.equalsIgnoreCase(reportInfo.getServerNumber())) {
                    maxReport.setReportState(0);
                    reportCode = (maxReport.getReportState() + 100) * 2 ; //数字验证错误
                    errorMessage = maxReport.getreportDesc();
                }
            }
        }
        catch (Exception e) {

        }

        // Runs after errorMessage has already taken the stored description, and also after an
        // exception, so the in-memory description always returns to the default.
        maxReport.setreportDesc(defaultReportDesc);


    }

    private void writeReportFile(File pFile) {
        try {
            pFile.delete();
            FileOutputStream out = new FileOutputStream(pFile);
            // The content is built before the write, and building it also empties the queued run
            // records.
            String buffer = buildReportFileContent();
            out.write(buffer.getBytes());
            out.close();
        }
        catch (Exception e) {
        }

    }

    public void fetchReportsInfo() {
        startTime = System.currentTimeMillis();
        ReportCommandSender obj = new ReportCommandSender();
        try {
            fileContents = "";
            reportCode = 0;
            if (maxReport != null) {
                // Setting state 100 means a later reload that leaves the state unchanged yields
                // code 400.
                maxReport.setReportState(100);
                errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
            }
            obj.setReportCommand("Get_ReportsInfo");
            boolean ok = obj.sendReportCommand();
            if (ok) {
                reportLoaded = true;
                String info = obj.getResponse().toString();
                if (info != null && info.length() > 0) {
                    // fileContents is replaced only when the reply is non-empty; otherwise the
                    // cleared string is decoded.
                    fileContents = obj.responseContent;
                }
                // When reportInfo already exists, only the description and state from the reply
                // are copied onto it.
                loadReportInfo("");
            }
        }
        catch (Exception e) {
        }
    }

    public void checkReportFile(String reportName) {
        loadReportInfo(reportName);
        // The directory and name are joined directly, so reportDir must end with a path separator.
        String filePath = new StringBuffer().append(AppConfig.reportDir).append(reportName).
            toString();
        File pFile = new File(filePath);
        if (!pFile.exists()) {
            // A new file gets the current time as its local number before it is first written.
            reportInfo.setLocalNumber(Long.toString(System.currentTimeMillis()));
            writeReportFile(pFile);
        }
        else {
            loadReportFile(pFile,reportName);
        }
    }

    public void loadReportInfo(String reportName) {
        ObjectCodec codec = new ObjectCodec();
        ReportChangeInfoImpl tmpReport = null;
        try {
            if (reportInfo == null) {
                reportInfo = (ReportChangeInfoImpl) codec.
                    readBase64(fileContents, "com.calvitro.engine.control.autoclass");
            }
            else {
                tmpReport = (ReportChangeInfoImpl) codec.readBase64(fileContents, "com.calvitro.engine.control.autoclass");
            }
            // getMaxReports is called with index 1, meaning the first entry.
            if (reportInfo.get_$MaxReportsCount() > 0) {
                maxReport = reportInfo.getMaxReports(1);
            }
            // Only a temporary decode is merged here, so the rest of the existing reportInfo stays
            // unchanged.
            if(tmpReport != null){
                maxReport.setreportDesc(tmpReport.getMaxReports(1).newget_$reportDesc());
                maxReport.setReportState(tmpReport.getMaxReports(1).getReportState());
            }
            if (reportInfo.get_$MaxReportsCount() > 0) {
                reportCode = (maxReport.getReportState() + 100) * 2;

                errorMessage = maxReport.getreportDesc();
            }

        }
        catch (Exception e) {
            reportCode = 0;
            errorMessage = e.getMessage();
        }
    }

    //删除该报表下面的所有数据集
    private void clearReportList() {
        // Does nothing when there is no decoded report or it has no list.
        if (reportInfo == null) {
            return;
        }
        if (reportInfo.get_$MaxReportsListCount() <= 0) {
            return;
        }
        int count = reportInfo.getMaxReportsList(1).get_$MaxReportInfoCount();
        for (int i = 1; i <= count; i++) {
            reportInfo.getMaxReportsList(1).removeMaxReportInfo(i);
        }
    }

    public void addReportInfo(String reportName, String displayName,
                              int returnSucess, String runTime, String returnDesc) {
        // Records are kept only when no server info has been loaded, a report list exists and the
        // softdog is not registered.
        if (reportLoaded) {
            return;
        }
        if (reportInfo == null) {
            return;
        }
        if (reportInfo.get_$MaxReportsListCount() <= 0) {
            return;
        }
        if (SoftdogConfig.isRegistered()) {
            return;
        }
        MaxReportInfoTypeImpl info = new MaxReportInfoTypeImpl();
        info.setReportName(reportName);
        info.setDisplayName(displayName);
        info.setReturnSucess(returnSucess);
        BASE64Encoder encoder = new BASE64Encoder();
        // The description is Base64-encoded from bytes in the platform default charset before it
        // is stored.
        returnDesc = encoder.encodeBuffer(returnDesc.getBytes());

        info.setreturnDesc(returnDesc);
        info.setRunTime(runTime);
        reportInfo.getMaxReportsList(1).setMaxReportInfo(info);
    }

    public String buildReportFileContent() {
        ObjectCodec codec = new ObjectCodec();
        // Encoding happens before clearReportList, so the returned text still holds the queued
        // records.
        String content = codec.encodeToString(reportInfo);
        this.clearReportList();
        return content;
    }

}
