/*
 * Handles report submissions sent by POST: the whole request body is buffered in memory, handed to
 * a ReportSubmitTask, and the task's output bytes are written back as the response body. Any
 * failure is logged and answered with status 500.
 */
package com.calvitro.maxreport.web;

import com.calvitro.maxreport.model2.ReportSubmitTask;
import com.calvitro.report.SysReportSubmit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * report submit servlet for report submit request
 * reads the raw request body and writes back the bytes
 * produced by a ReportSubmitTask
 */
public class ReportSubmitServlet extends HttpServlet {
	public void init() throws ServletException {
		SysReportSubmit t = new SysReportSubmit();
		t.toString();
	}

	/**
	 * Overriding with an empty body replaces HttpServlet's default method-not-allowed reply, so a
	 * GET gets an empty response.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) {

		processRequest(request, response);
		return;
	}

	public void processRequest(HttpServletRequest request, HttpServletResponse response) {
    	try {
    		ServletOutputStream outsteam = response.getOutputStream();
        	ByteArrayOutputStream os = new ByteArrayOutputStream();

        	ServletInputStream sis = request.getInputStream(); 
        	byte[] data = new byte[1024];
    		int len = 0; 
    		// Copies the body in chunks of up to 1024 bytes until read returns -1. Only the first
    		// len bytes of each chunk are kept, since a read may return fewer.
    		while ((len = sis.read(data)) != -1) {
    			os.write(data, 0, len);
    		}
    		try {
    			ReportSubmitTask task = new ReportSubmitTask();
    			task.setInput(os);
    			task.run();
    			ByteArrayOutputStream retans = task.output;
    			// A null output leaves the response body empty with the default status.
    			if (retans != null){
    				outsteam.write(retans.toByteArray());
    			}
        	} catch (Exception ex) {
        		// Any exception from the task is handled here, while errors reading the body or
        		// opening the output stream reach the outer handler.
        		log("Report submit error", ex);
        		response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        	}
		} catch (IOException ex) {
			log("Report submit error", ex);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
    	return;
    }
}
