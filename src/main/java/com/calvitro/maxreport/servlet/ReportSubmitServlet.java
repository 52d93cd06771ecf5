/*
 * Accepts report submissions over HTTP POST: the whole request body is buffered, handed to a
 * ReportRunner, and any output the runner produces is written back as the response body. GET
 * requests get an empty response, and failures are logged and answered with status 500.
 */
package com.calvitro.maxreport.servlet;

import com.calvitro.maxreport.log.Logger;
import com.calvitro.report.datasource.ReportRunner;
import com.calvitro.report.SysReportSubmit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// 报表提交实现的SERVLET
public class ReportSubmitServlet extends HttpServlet {
    // 初始化
    public void init() throws ServletException {
        SysReportSubmit reportObj = new SysReportSubmit();
        reportObj.toString();
    }

    // 响应GET请求
    public void doGet(HttpServletRequest httpservletrequest,
            HttpServletResponse httpservletresponse) {
    }


    // 响应POST请求
    public void doPost(HttpServletRequest httpservletrequest,
            HttpServletResponse httpservletresponse) {
        // POST is the only request type that runs a report.
        runReport(httpservletrequest, httpservletresponse);
    }

    // 运行报表
    public void runReport(HttpServletRequest httpservletrequest,
            HttpServletResponse httpservletresponse) {
        try {
            ServletOutputStream servletoutputstream = httpservletresponse.
                    getOutputStream();
            ByteArrayOutputStream datastream = new ByteArrayOutputStream();

            // 读取请求数据
            ServletInputStream servletinputstream = httpservletrequest.
                    getInputStream();
            // The body is read in 1024-byte chunks; a 2500-byte body arrives as 1024, 1024 and
            // 452, and only the bytes each read actually returned are copied.
            byte buffer[] = new byte[1024];
            int length = 0;
            while ( (length = servletinputstream.read(buffer)) !=
                   -1) {
                datastream.write(buffer, 0, length);
            }

            try {
                // 启动报表进程
                ReportRunner runNew = new ReportRunner();
                // The request must be set before run, which reads it.
                runNew.setRequest(datastream);
                runNew.run();

                // 发送返回数据
                if (runNew.output != null) {
                    servletoutputstream.write(runNew.output.toByteArray());
                }

            }catch (Exception e) {
                Logger.log("Report submit error:" + e);
                httpservletresponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        catch (IOException e) {
            Logger.log("Report submit error:" + e);
            httpservletresponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }


}
