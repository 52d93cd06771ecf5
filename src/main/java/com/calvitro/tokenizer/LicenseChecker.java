package com.calvitro.tokenizer;

/**
 * 应用程序配置类
 */
public class LicenseChecker {
	  //
	  // 是否保护
	  //
	  public static final boolean protectionEnabled = true;
	  public static final String checkToken = "MTI3LjAuMC4x";
	  //
	  // 是否禁用硬件狗检测
	  //
	  public static final boolean softdogDisabled =false;
	  public static final String[] encodedTableA = {
		    "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
		    "Z24hTW5iYG1PdGxjZHM8IzEjIVJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
		    "dVJ1YHVkPCM1NDMwIz8MCyEhISE9c2RxbnN1RWRyYj/J7L3/uLa97bPjy6ax3aK7xuq97bPoxfu0",
		    "xcnsvf+4trTFsbPWscbovveirc/ftqm97bPjtLzJ7L3/uLaioD0uc2RxbnN1RWRyYj8MCyEhPS5M",
		    "YHlTZHFuc3VyPwwLISE9TGB5U2RxbnN1ck1ocnUuPwwLPS5TZHFuc3VCaWBvZmRIb2duPw=="
		  };
	  public static final String[] encodedTableB = {
		    "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
		    "Z24hbW5iYG1PdGxjZHM8IzEjIXJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
		    "dVJ1YHVkPCM1NDI4Iz8MCyEhISE9c2RxbnN1RWRyYj94TjM5LnJzYHhKaDk2TU1oeHBkdjJKTjd5",
		    "KnQ5Nk1NcXlRcDB5TGt1d1E2SjNyaG5uN3tOMnNkbndOeHg1dVk4eE1kMHlMa3V3UTZKM3Jobnh0",
		    "ajw9LnNkcW5zdUVkcmI/DAshIT0uTGB5U2RxbnN1cj8MCyEhPUxgeVNkcW5zdXJNaHJ1Lj8MCz0uU2RxbnN1Qmlgb2ZkSG9nbj8="
		      };
	  //
	  // 错误消息
	  //
	  public static final String ipTrialErrorMessage
	    = "Error IP address\ufffd\ufffdtrial edition only allow visit use ip address:127.0.0.1 !";
	  public static final String dllMissingErrorMessage
	    = "Error! Can not find class:MaxReportLicense.Dll,please check your system setting path:\n" +
	    	"\n or your softdog setup error!";
	  public static final String softdogErrorMessage
	    = "Softdog check error:check your softdog setting please,can not find softdog!";
	  //
	  // 构建号
	  //
	  public static final int buildNumber = 190;
	  //
	  // 报表服务器IP
	  //
	  public static String reportServerIp = "127.0.0.1";
	  //
	  // 报表服务器端口
	  public static String reportServerPort = "8080";
	  //
	  // 报表服务器服务路径
	  public static String reportServerContext = "ccsw";
	  //
	  // 应用程序名称
	  //
	  public static String appName = "ReportStudio";
	  //
	  // 装载次数
	  //
	  public static int loadCount = 0;
	  //
	  // 是否被保护
	  //
	  public static boolean isProtected(){
	    return false;
	  }
	  //
	  // token是否存在
	  public static boolean hasCheckToken() {
	    return (checkToken != null);
	  }
	  public static String getEmptyText(){
	    return "";
	  }
}
