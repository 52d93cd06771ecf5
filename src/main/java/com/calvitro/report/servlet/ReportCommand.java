package com.calvitro.report.servlet;

import com.calvitro.core.io.codec.ObjectCodec;
import com.calvitro.engine.control.autoclass.CommandMessageTypeImpl;
import com.calvitro.engine.control.autoclass.CommandParamTypeImpl;
import com.calvitro.engine.control.autoclass.CommandParamsTypeImpl;
import com.calvitro.engine.control.autoclass.MaxTrsCommandImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import sun.misc.BASE64Encoder;

// 提交命令: 报表提交运行器(ReportRunner)和提交结果写入器(ReportSubmitter)填写的MaxTrsCommand,
// 加密编码后作为提交请求的应答(格式同ReportSubmitter中的缺省应答)
public class ReportCommand {
    private MaxTrsCommandImpl command = new MaxTrsCommandImpl();
    private CommandParamsTypeImpl params = new CommandParamsTypeImpl();
    private CommandMessageTypeImpl message = new CommandMessageTypeImpl();

    public ReportCommand(String commandName) {
        command.setCommand(commandName);
        command.setCommandResult(true);
        command.setCommandParams(params);
        command.setCommandMessage(message);
    }

    // 命令结果
    public void setCommandResult(boolean result) {
        command.setCommandResult(result);
    }

    // 命令消息: needShow为真时客户端显示消息
    public void setCommandMessage(boolean needShow, String text) {
        message.setNeedShow(needShow);
        message.set_CommandMessageText(text);
    }

    // 命令参数值: 同名参数取代旧值
    public void setCommandParamValue(String name, Object value) {
        CommandParamTypeImpl param = null;
        for (int i = 1; i <= params.get_$CommandParamCount(); i++) {
            if (params.getCommandParam(i).getParamName().equals(name)) {
                param = (CommandParamTypeImpl) params.getCommandParam(i);
            }
        }
        if (param == null) {
            param = new CommandParamTypeImpl();
            param.setParamName(name);
            param.setParamType(3);
            params.setCommandParam(param);
        }
        param.set_CommandParamText(value == null ? "" : value.toString());
    }

    // 文件数据: BASE64编码后作为同名参数的值
    public void addFileData(String name, InputStream data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length = 0;
        while ((length = data.read(buffer)) != -1) {
            bytes.write(buffer, 0, length);
        }
        setCommandParamValue(name, new BASE64Encoder().encode(bytes.toByteArray()));
    }

    // 加密编码输出命令
    public boolean writeTo(OutputStream out) {
        return new ObjectCodec().writeEncryptedObject(command, out);
    }
}
