/*
 * Holds fixed settings and messages for a licensing and trial check, along with changeable
 * defaults for host, port, user, product name and file encoding. The three check methods return
 * constant results and read none of the fields.
 */
package com.calvitro.report.codec;

public class ReportConstants {
    public static final boolean softdogEnabled = false;

    public static final boolean trialMode = false;

    public static final String encodedHost = "MTI3LjAuMC4x";
    /**
     * Both payload arrays are split into chunks of fixed text, and no method in this class joins
     * or reads them.
     */
    public static final String[] encodedPayloadB = {
        "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
        "Z24hbW5iYG1PdGxjZHM8IzEjIXJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
        "dVJ1YHVkPCM1NDI4Iz8MCyEhISE9c2RxbnN1RWRyYj94TjM5LnJzYHhKaDk2TU1oeHBkdjJKTjd5",
        "KnQ5Nk1NcXlRcDB5TGt1d1E2SjNyaG5uN3tOMnNkbndOeHg1dVk4eE1kMHlMa3V3UTZKM3Jobnh0",
        "ajw9LnNkcW5zdUVkcmI/DAshIT0uTGB5U2RxbnN1cj8MCyEhPUxgeVNkcW5zdXJNaHJ1Lj8MCz0uU2RxbnN1Qmlgb2ZkSG9nbj8="
    };
    public static final String[] encodedPayloadA = {
        "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
        "Z24hTW5iYG1PdGxjZHM8IzEjIVJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
        "dVJ1YHVkPCM1NDMwIz8MCyEhISE9c2RxbnN1RWRyYj/J7L3/uLa97bPjy6ax3aK7xuq97bPoxfu0",
        "xcnsvf+4trTFsbPWscbovveirc/ftqm97bPjtLzJ7L3/uLaioD0uc2RxbnN1RWRyYj8MCyEhPS5M",
        "YHlTZHFuc3VyPwwLISE9TGB5U2RxbnN1ck1ocnUuPwwLPS5TZHFuc3VCaWBvZmRIb2duPw=="
    };
    public static final String ipErrorMessage =
            "Error IP address\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !";
    public static final String dllErrorMessage =
            "Error! Can not find class:MaxReportLicense.Dll,please check your system setting path:\n\n or your softdog setup error!";
    public static final String softdogErrorMessage =
                    "Softdog check error:check your softdog setting please,can not find softdog!";
    public static final int licenseLimit = 190;

    public static String ipAddress = "127.0.0.1";
    public static String port = "8080";
    public static String defaultUser = "ccsw";
    public static String productName = "ReportStudio";
    /**
     * Read once, when the class is first initialised, so later changes to the file.encoding system
     * property are not seen here.
     */
    public static String fileEncoding = System.getProperty("file.encoding");

    /**
     * Public and static, so every caller shares one counter; nothing in this class changes it.
     */
    public static int checkCount = 0;

    /**
     * isSoftdogChecked
     *
     * @return boolean
     */
    public static boolean isSoftdogChecked() {
        // Returns false whatever the fields hold, including softdogEnabled.
        return false;
    }

    /**
     * isLicenseValid
     *
     * @return boolean
     */
    public static boolean isLicenseValid() {
        // Returns false without consulting licenseLimit or trialMode.
        return false;
    }

    /**
     * getLicenseInfo
     *
     * @return String
     */
    public static String getLicenseInfo() {
        // Returns the empty string, never null.
        return "";
    }

}
