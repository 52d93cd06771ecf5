package com.calvitro.tokenizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportPathsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void quietLog() {
        ReportInitPathFactory.logLevel = 0;
        ReportInitPathFactory.logFilePath = null;
    }

    @Test
    public void mapsReportKeysToTheFactory() throws Exception {
        String props = "REPORT_DEBUG_LEVEL=3\nREPORT_DEBUG_LOGFILE=report.log\nREPORT_SERVER_ENCODE=UTF-8\n"
            + "REPORT_QUERY_TIMEOUT=30\nRESULTSET_BIG_RECORD=-5\nREPORT_HOME=projects/demo\nMULTI_PROJECTS=true\n";
        Files.write(new File(tmp.getRoot(), "sys_report.properties").toPath(), props.getBytes("ISO-8859-1"));
        ReportPaths.reportPathPrefix = tmp.getRoot().getPath() + File.separator;
        ReportPaths.reportConfigFile = "sys_report.properties";
        ReportPaths paths = ReportPaths.getInstance();
        paths.reload();
        ReportInitPathFactory.initPaths();

        assertEquals(3, ReportInitPathFactory.logLevel);
        assertEquals("report.log", ReportInitPathFactory.logFilePath);
        assertEquals("UTF-8", ReportInitPathFactory.xmlEncode);
        assertEquals(30, ReportInitPathFactory.queryTimeOut);
        assertEquals(0, ReportInitPathFactory.resultSetBigRecord);
        assertEquals("projects/demo", ReportInitPathFactory.defaultProjectPath);
        assertTrue(paths.isMaxReportsMultiProjects());
    }
}
