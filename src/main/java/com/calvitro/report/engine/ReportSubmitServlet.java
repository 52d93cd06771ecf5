/*
 * Serves report submissions over HTTP POST: the whole request body is buffered in memory, passed
 * to a ReportSubmitProcessor, and whatever bytes it leaves in its output are written back as the
 * response. Any exception is logged and answered with status 500.
 */
package com.calvitro.report.engine;

import com.calvitro.report.adapter.ReportSubmitProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportSubmitServlet extends HttpServlet
{

	public ReportSubmitServlet()
	{

	}
	public void init() throws ServletException
	{
		com.calvitro.report.SysReportSubmit submitObj = new com.calvitro.report.SysReportSubmit();
		submitObj.toString();
		
	}
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	{

	}
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		handleSubmit(request, response);
	}
	public void handleSubmit(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			OutputStream ouputStream = response.getOutputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = request.getInputStream();
			byte[] buf = new byte[1024];
			int len = 0;

			// Copies the body in 1024-byte chunks until read returns -1, so processing starts only
			// after the full request has arrived.
			while ((len = is.read(buf)) != -1)
			{
				baos.write(buf, 0, len);
			}
			ReportSubmitProcessor rsp = null;
			ByteArrayOutputStream baos2 = null;
			try
			{
				rsp = new ReportSubmitProcessor();
				rsp.setInput(baos);
				rsp.run();
				// The output is read only after run returns; if it is null, the response body
				// stays empty.
				baos2 = rsp.output;
				if (baos2 != null)
					ouputStream.write(baos2.toByteArray());
			}
			catch (Exception ex)
			{
				// Failures in the processor or in writing its output are logged and become status
				// 500 instead of propagating.
				log("Report submit error", ex);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		catch (IOException e)
		{
			// Failures in opening the streams or reading the body are handled the same way.
			log("Report submit error", e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

	}
}
