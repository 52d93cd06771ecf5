package com.calvitro.report;

import java.io.ByteArrayOutputStream;

// 报表命令接口: 向报表服务器发送命令
public interface SysReportCommandFace {
    public void reset();
    public void setReportCommand(String command);
    public void setReportCommandDesc(String commanddesc);
    public void setReportCommandBody(ByteArrayOutputStream bytes);
    public boolean sendReportCommand() throws Exception;
}
