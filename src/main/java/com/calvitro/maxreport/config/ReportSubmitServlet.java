/*
 * Relays report requests: a POST body is buffered whole in memory and handed to a ReportGenerator,
 * and whatever bytes the generator leaves in its output field are written back as the response,
 * while GET gives an empty response.
 */
package com.calvitro.maxreport.config;

import com.calvitro.maxreport.config.ReportGenerator;
import com.calvitro.report.SysReportSubmit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportSubmitServlet extends HttpServlet{
	public void init() throws ServletException{
		SysReportSubmit s=new SysReportSubmit();
		s.toString();
	}
	public void doGet(HttpServletRequest request, HttpServletResponse response){
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response){
		relayReport(request,response);
	}
	public void relayReport(HttpServletRequest request, HttpServletResponse response){
		try{
			OutputStream serOut=response.getOutputStream();
			ByteArrayOutputStream rptInputData=new ByteArrayOutputStream();
			//接收从client传递过来的报表数据参数
			InputStream dataInputStream=request.getInputStream();
			byte[] tmpbuf=new byte[1024];
			int len=0;
			// Reads in chunks of up to 1024 bytes until read returns -1 at end of stream, so an
			// empty body gives an empty buffer.
			while((len=dataInputStream.read(tmpbuf))!=-1){
				rptInputData.write(tmpbuf,0,len);
			}
			try{
				ReportGenerator rptGen=new ReportGenerator();
				rptGen.setInputData(rptInputData);
				rptGen.run();
				ByteArrayOutputStream rptOutputData=rptGen.output;
				// When the generator leaves no output, nothing is written and the response body
				// stays empty.
				if(rptOutputData!=null){
				    serOut.write(rptOutputData.toByteArray());}
			}catch(Exception ex){
				log("Report submit error",ex);
				// Failures during generation are logged and answered with status 500.
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			};		
		}catch(IOException ex){
			log("Report submit error",ex);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
