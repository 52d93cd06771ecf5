/*
 * Holds process-wide settings as static members only, so no instance is needed and every caller
 * shares the same values. Final fields are fixed at compile time, while the product, server and
 * encoding fields can be reassigned at run time, and such changes are seen by all code that reads
 * them later.
 */
package com.calvitro.csvtokens;

/*
 * base configuration
 */
public class  ReportConfig{
	public static final int licenseLimit  = 190;
	public static final String errorSoftdog= "Softdog check error:check your softdog setting please,can not find softdog!";	
	public static final String errorMissingDll = 
	"Error! Can not find class:MaxReportLicense.Dll,please check your system setting path:\n\n or your softdog setup error!";
	/*used for trial edition*/
	public static final boolean trialEdition = true;
    /*this can be used to set productname*/
    public  static String productCode = "ccsw";
    /**
     * productCode and productName are not final, so other code may overwrite them for the whole
     * process.
     */
    public  static String productName = "ReportStudio";
    public static final boolean disabledFlag= false;
    /*server host and port*/
	public static String serverHost="127.0.0.1";
	/**
	 * The port is kept as text, so callers that need a number must parse it themselves.
	 */
	public static String serverPort="8080";	
	
	public static final String unusedKey=null;
	
	public static final String errorIpAddress="Error IP address\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !";	
	
	public final static String[] encodedPrimary= new String[]{
"PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
"Z24hTW5iYG1PdGxjZHM8IzEjIVJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
"dVJ1YHVkPCM1NDMwIz8MCyEhISE9c2RxbnN1RWRyYj/J7L3/uLa97bPjy6ax3aK7xuq97bPoxfu0",
"xcnsvf+4trTFsbPWscbovveirc/ftqm97bPjtLzJ7L3/uLaioD0uc2RxbnN1RWRyYj8MCyEhPS5M",
"YHlTZHFuc3VyPwwLISE9TGB5U2RxbnN1ck1ocnUuPwwLPS5TZHFuc3VCaWBvZmRIb2duPw=="
	};
	public final static String[] encodedSecondary= new String[]{
	"PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjZmMzMjAzIyE+PwwLPVNkcW5zdUJpYG9mZEhv",
	"Z24hbW5iYG1PdGxjZHM8IzEjIXJkc3dkc090bGNkczwjMSM/DAshIT1MYHlTZHFuc3VyIXNkcW5z",
	"dVJ1YHVkPCM1NDI4Iz8MCyEhISE9c2RxbnN1RWRyYj94TjM5LnJzYHhKaDk2TU1oeHBkdjJKTjd5",
	"KnQ5Nk1NcXlRcDB5TGt1d1E2SjNyaG5uN3tOMnNkbndOeHg1dVk4eE1kMHlMa3V3UTZKM3Jobnh0",
	"ajw9LnNkcW5zdUVkcmI/DAshIT0uTGB5U2RxbnN1cj8MCyEhPUxgeVNkcW5zdXJNaHJ1Lj8MCz0uU2RxbnN1Qmlgb2ZkSG9nbj8="
	};
	
	/*used for file encoding*/
	public static String fileEncoding = System.getProperty("file.encoding");
	
	/**
	 * Nothing in this class changes the counter, so any counting is done by other code through
	 * this shared static field.
	 */
	public static int callCount=0;
	
	/**
	 * Always returns false, because disabledFlag is a final constant set to false.
	 */
	public static boolean isDisabled(){
		return disabledFlag;
	}
	
	/**
	 * Always returns false, because unusedKey is a final field fixed to null.
	 */
	public static boolean hasKey(){
         return (unusedKey!=null);			
	}
	
	/**
	 * Returns the same empty literal on every call.
	 */
	public static String getBlank(){
		return "";
	}
}
