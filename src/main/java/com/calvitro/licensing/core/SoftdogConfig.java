/*
 * Holds static settings for a softdog license check: a built-in key, flags for local access and
 * checking, two arrays of encoded fragments, error messages, and default host, port and product
 * values. The helper methods read only these constants, so with the key left null both
 * isRegistered and hasLicenseKey return false. The non-final statics are shared by the whole
 * process and can be reassigned by any caller.
 */
package com.calvitro.licensing.core;

/**
 * Configuration attributes for Softdog checking mechanism
 */
public class SoftdogConfig {
    /**
     * Being a final null constant, this makes hasLicenseKey return false.
     */
    public final static String licenseKey = null;
    public final static boolean allowLocal = true;
    public final static boolean checkEnabled = false;

    /**
     * Five fragments, kept in the order listed; encodedPartsB also has five, and some of its
     * entries differ from these.
     */
    public final static String []encodedPartsA =
    {
"PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
"Z24hTW5iYG1PdGxjZHM8IzEjIVJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
"dVJ1YHVkPCM1NDMwIz8MCyEhISE9c2RxbnN1RWRyYj/J7L3/uLa97bPjy6ax3aK7xuq97bPoxfu0",
"xcnsvf+4trTFsbPWscbovveirc/ftqm97bPjtLzJ7L3/uLaioD0uc2RxbnN1RWRyYj8MCyEhPS5M",
"YHlTZHFuc3VyPwwLISE9TGB5U2RxbnN1ck1ocnUuPwwLPS5TZHFuc3VCaWBvZmRIb2duPw==",
    };

    public final static String []encodedPartsB =
    {
"PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
    "Z24hbW5iYG1PdGxjZHM8IzEjIXJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
    "dVJ1YHVkPCM1NDI4Iz8MCyEhISE9c2RxbnN1RWRyYj94TjM5LnJzYHhKaDk2TU1oeHBkdjJKTjd5",
    "KnQ5Nk1NcXlRcDB5TGt1d1E2SjNyaG5uN3tOMnNkbndOeHg1dVk4eE1kMHlMa3V3UTZKM3Jobnh0",
    "ajw9LnNkcW5zdUVkcmI/DAshIT0uTGB5U2RxbnN1cj8MCyEhPUxgeVNkcW5zdXJNaHJ1Lj8MCz0uU2RxbnN1Qmlgb2ZkSG9nbj8=",
    };

    public final static String ipAddressError = "Error IP address\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !";
    public final static String missingDllError = "Error! Can not find class:MaxReportLicense.Dll," +
        "please check your system setting path:\n\n or your softdog setup error!";
    public final static String softdogError = "Softdog check error:check your softdog setting please,can not find softdog!";
    public final static int thresholdValue = 190;

    /** Default host address */
    public static String localHost = "127.0.0.1";
    /** Default server port */
    public static String serverPort = "8080";
    /** Product code */
    public static String productCode = "ccsw";
    /** Product name */
    public static String productName = "ReportStudio";
    /** Local system's default character encoding */
    public static String fileEncoding = System.getProperty("file.encoding");
    /**
     * Mutable and shared process-wide; no method in this class changes it.
     */
    public static int counter = 0;

    /**
     * Check license status
     * @return boolean
     */
    public static boolean isRegistered() {
        // 0 > 1 is a constant false, so this never reports a registered license.
        return 0 > 1;
    }

    /**
     * Check for a license key being built in
     * @return boolean
     */
    public static boolean hasLicenseKey() {
        // True only when licenseKey is non-null.
        return ! (licenseKey == null);
    }

    /**
     * Return an empty string
     * @return String
     */
    public static String getEmptyText() {
        return "";
    }
    
    public static void  main(String args[]) {
        // Prints a marker line with the current time in epoch milliseconds.
        System.out.println("========" + System.currentTimeMillis());
    }
}
