/*
 * Handles report submissions over HTTP by reading the whole POST body into memory, handing those
 * bytes to a ReportSubmitRunner, running it, and writing the runner's output bytes back as the
 * response. Any failure is logged and answered with status 500; GET requests are accepted but
 * produce nothing.
 */
package com.calvitro.report.servlet;

import com.calvitro.report.core.ReportSubmitRunner;
import com.calvitro.report.SysReportSubmit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportSubmitServlet extends HttpServlet {

	
	
	public ReportSubmitServlet(){
		
	}

	public void init() throws ServletException{
		// A SysReportSubmit is built once when the container initialises the servlet and is not
		// kept afterwards.
		SysReportSubmit rsubmit = new SysReportSubmit();
		rsubmit.toString();
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp){
	  
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp){
		processRequest(req,resp);
	}
	
	
	public void processRequest(HttpServletRequest req, HttpServletResponse resp){
		try {
			// Get Response OutputStream
			ServletOutputStream outstr = resp.getOutputStream();
			
			ServletInputStream inputStream  = null;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// Get Request InputStream
			inputStream = req.getInputStream();
			
			int size;
			byte[] data = new byte[1024];
			// Reads in 1024-byte chunks until read returns -1, copying only the bytes actually
			// read; a 2500-byte body arrives as 1024, 1024 and 452.
			while ((size = inputStream.read(data)) != -1) {
				byteArrayOutputStream.write(data,0,size);
			}

			// start submit
			ReportSubmitRunner sr = null;
		
		
			try{
				// Create a report submit instance.
		 	    sr = new ReportSubmitRunner();		  
				// Pass the request body to the runner
				sr.setInput(byteArrayOutputStream);
				// Submit Report.	
				sr.run();
				// Get Result Form Report process
				ByteArrayOutputStream rtnstr = sr.output;
				
				// A null runner output leaves the response body empty.
				if(rtnstr!=null){
					outstr.write(rtnstr.toByteArray());
				}
			}catch(Exception ex){
				// Any exception from the runner, including an IOException, is caught here, not by
				// the outer handler.
				log("Report submit error",ex);
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}catch(IOException e){
			// Only failures while opening the streams or reading the request body reach this
			// handler.
			log("Report submit error",e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	
	}
	
	
	
}
