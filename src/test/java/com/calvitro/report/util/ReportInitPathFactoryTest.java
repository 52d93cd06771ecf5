package com.calvitro.report.util;

import static org.junit.Assert.assertEquals;

import com.calvitro.tokenizer.LicenseChecker;

import org.junit.Test;

public class ReportInitPathFactoryTest {

    @Test
    public void commandServerAddressComesFromTheServletSettings() {
        String context = LicenseChecker.reportServerContext;
        try {
            LicenseChecker.reportServerContext = "";
            ReportInitPathFactory.initPaths();
            assertEquals(LicenseChecker.reportServerIp + ":" + LicenseChecker.reportServerPort,
                ReportInitPathFactory.serverAddress);
            LicenseChecker.reportServerContext = "ccsw";
            ReportInitPathFactory.initPaths();
            assertEquals(LicenseChecker.reportServerIp + ":" + LicenseChecker.reportServerPort + "/ccsw",
                ReportInitPathFactory.serverAddress);
        } finally {
            LicenseChecker.reportServerContext = context;
            ReportInitPathFactory.logLevel = 0;
            ReportInitPathFactory.logFilePath = null;
        }
    }
}
