<%@ page contentType="text/plain" import="com.calvitro.maxreport.servlet.ReportEngine,com.calvitro.maxreport.servlet.ReportRequestParams" %><%
    // the site page's part: run ?project=..&report=.. with the request's params, answer the engine's encoded data
    ReportEngine engine = new ReportEngine(request, response);
    ReportRequestParams params = new ReportRequestParams();
    params.initRequestParams(request);
    engine.setParams(params);
    engine.insertReport(request.getParameter("project"), request.getParameter("report"));
    out.print(engine.outEncodeData().toString());
%>
