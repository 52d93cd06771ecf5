package com.calvitro.OoOo00o0o0o0000Ooo0o0o.config;

public class AppConfig {

	public static final boolean ENABLED_FLAG = true;
	public static final boolean DISABLED_FLAG = false;
	public static final String licenseKey=null;
	
	public static final String[] encodedBlobA = {
		"PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
		"Z24hTW5iYG1PdGxjZHM8IzEjIVJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
		"dVJ1YHVkPCM1NDMwIz8MCyEhISE9c2RxbnN1RWRyYj/J7L3/uLa97bPjy6ax3aK7xuq97bPoxfu0",
		"xcnsvf+4trTFsbPWscbovveirc/ftqm97bPjtLzJ7L3/uLaioD0uc2RxbnN1RWRyYj8MCyEhPS5M",
		"YHlTZHFuc3VyPwwLISE9TGB5U2RxbnN1ck1ocnUuPwwLPS5TZHFuc3VCaWBvZmRIb2duPw=="
	};
	public static final String[] encodedBlobB = {
		"PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
		"Z24hbW5iYG1PdGxjZHM8IzEjIXJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
		"dVJ1YHVkPCM1NDI4Iz8MCyEhISE9c2RxbnN1RWRyYj94TjM5LnJzYHhKaDk2TU1oeHBkdjJKTjd5",
		"KnQ5Nk1NcXlRcDB5TGt1d1E2SjNyaG5uN3tOMnNkbndOeHg1dVk4eE1kMHlMa3V3UTZKM3Jobnh0",
		"ajw9LnNkcW5zdUVkcmI/DAshIT0uTGB5U2RxbnN1cj8MCyEhPUxgeVNkcW5zdXJNaHJ1Lj8MCz0uU2RxbnN1Qmlgb2ZkSG9nbj8="
	};
	

	//参数配置_begin
	public static boolean isLicenseCheckDisabled() {
		return DISABLED_FLAG;
	}
	
	public static boolean hasLicenseKey() {
		return(licenseKey != null);
	}
	
	public static final String ERR_IP_ADDRESS  = "Error IP address"+ "\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !";
	public static final String ERR_LIBRARY_MISSING = "Error! Can not find class:MaxReportLicense.Dll,please check your system setting path:\n\n"+ " or your softdog setup error!";
	public static final String ERR_SOFTDOG_MISSING = "Softdog check error:check your softdog setting please,can not find softdog!";
	public static final int LICENSE_LIMIT = 190;

	public static String hostAddress = "127.0.0.1";
	public static String serverPort = "8080";
	public static String contextPath = "ccsw";
	public static String appName = "ReportStudio";
	public static String fileEncoding = System.getProperty("file.encoding");

	
	public static String getVersionSuffix() {
		return ("");
	}

	public static int counter = 0;

	public static void main(String[] args) {
		System.out.println("========"+System.currentTimeMillis());
		

	}
	

//参数配置_end
}
