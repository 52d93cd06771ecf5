/*
 * Serves report submissions sent by POST by buffering the raw body, running a ReportDataProcessor
 * on it and returning that processor's responseData bytes. Failures while reading, processing or
 * writing are logged through the servlet log and answered with status 500 instead of being
 * rethrown.
 */
package com.calvitro.autorun.service;

import com.calvitro.autorun.config.ReportDataProcessor;
import com.calvitro.report.SysReportSubmit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportServlet2 extends HttpServlet {

	public void init() throws ServletException{
		
		SysReportSubmit o = new SysReportSubmit();
		o.toString();
	}
	
	public void doGet(HttpServletRequest request,
					  HttpServletResponse response){
		
	}
	
	public void doPost(HttpServletRequest request,
					  HttpServletResponse response){
		
		processRequest(request, response);
	}
	
	// Reads the whole request body, hands it to the processor and writes its result back.
	public void processRequest(HttpServletRequest request,
			  HttpServletResponse response){
		
		try{
			ServletOutputStream oo = response.getOutputStream();
			
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			
			ServletInputStream si = request.getInputStream();
			
			byte[] bb = new byte[1024];
			int l = 0;
			// Copies the body in chunks of up to 1024 bytes until read returns -1, so the whole
			// request is held in memory before processing starts.
			while((l = si.read(bb)) != -1){
				bao.write(bb, 0, l);
			}
			
			// Processor failures are caught here, separately from I/O errors in the outer block,
			// but both paths log the error and set status 500.
			try{
				ReportDataProcessor o = new ReportDataProcessor();
				o.setRequestData(bao);
				o.run();
				
				ByteArrayOutputStream baos = o.responseData;
				// When the processor leaves responseData null, no body is written and the status
				// stays at its default.
				if(baos != null){
					oo.write(baos.toByteArray());
				}
			}
			catch(Exception oo2){
				log("Report submit error",oo2);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		catch(IOException ie){
			log("Report submit error",ie);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
}
