/*
 * Reads the whole POST body into memory, hands it to a ReportRunner, and writes the runner's
 * output bytes back as the response. Failures are logged and turn into a 500 status, and doGet
 * does nothing.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.reportengine;

import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ReportRunner;
import com.calvitro.report.SysReportSubmit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportServlet extends HttpServlet{

	public ReportServlet() {
		super();
	}
	public void init()throws ServletException{
		SysReportSubmit o = new SysReportSubmit();
		o.toString() ;
	}
	public void doGet(HttpServletRequest request,HttpServletResponse response){
		
	}
	
	public void doPost(HttpServletRequest request,HttpServletResponse response){
		processRequest(request,response);
	}
	
	public void processRequest(HttpServletRequest request,HttpServletResponse response){
		try{
			OutputStream out= response.getOutputStream();
			ByteArrayOutputStream tmp = new  ByteArrayOutputStream ();
			InputStream in =request.getInputStream();
			byte[] buff = new byte[1024];
			int i=0;
			// read returns -1 at end of stream, and only the i bytes actually read are copied, so
			// a short final chunk carries no stale buffer data.
			while (( i = in.read(buff)) != -1)
			{
				tmp.write(buff, 0, i);
			}
			
			
			try
			{
			    ReportRunner r =   new ReportRunner();
			    r.setInput(tmp);
			    r.run();
			    ByteArrayOutputStream o = r.output;
			    // If the runner leaves output null, nothing is written and the status keeps its
			    // default.
			    if (o !=null)
			    {
			    	out.write(o.toByteArray());
			    }		
  
			}
			catch (Exception e)
			{
				log("Report submit error", e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}			
		}catch (IOException e) {
			log("Report submit error", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

}
