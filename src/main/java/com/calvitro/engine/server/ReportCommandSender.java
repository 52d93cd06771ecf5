/*
 * Wraps a report command name, description and body in a GB2312 XML envelope, passes the bytes
 * through ByteHelper.xorBytes, Base64-encodes the result and POSTs it to the /command path on
 * ReportInitPathFactory.serverAddress. Callers set the command fields, then call
 * sendReportCommand. It builds the payload, sends it, keeps the first reply line for getResponse
 * and returns whether that line matched the expected acknowledgement.
 */
package com.calvitro.engine.server;

import com.calvitro.tokenizer.ByteHelper;
import com.calvitro.report.SysReportCommandFace;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import sun.misc.BASE64Encoder;

public class ReportCommandSender implements SysReportCommandFace {
  private String reportCommand = null;
  private String reportCommandDesc = null;
  private ByteArrayOutputStream commandBody = null;
  private ByteArrayOutputStream encodedOutput = null;
  private BASE64Encoder encoder = new BASE64Encoder();
  public String responseText = null;
  /**
   * The URL is built when the instance is created, so later changes to serverAddress do not affect
   * this sender.
   */
  private String commandUrl = new StringBuffer().append("http://").
      append(ReportInitPathFactory.serverAddress).
      append("/command").toString();

  public String getResponse() {
    return responseText;
  }

  public void reset() {

  }

  public void setReportCommand(String command) {
    this.reportCommand = command;
  }

  public void setReportCommandDesc(String commanddesc) {
    this.reportCommandDesc = commanddesc;
  }

  public void setReportCommandBody(ByteArrayOutputStream bytes) {
    // Copies the caller's bytes so that later writes to their stream leave this body unchanged. A
    // null argument throws inside the try, which leaves an empty body.
    this.commandBody = new ByteArrayOutputStream();
    try {
      this.commandBody.write(bytes.toByteArray());
    }
    catch (Exception ex) {
    }
  }

  //生成命令数据XML
  private void buildCommandXml() throws Exception {
    encodedOutput = new ByteArrayOutputStream();
    if (this.commandBody == null) {
      this.commandBody = new ByteArrayOutputStream();

    }
    // A null or empty command is replaced in the field itself, so every later send also uses
    // "default".
    if (this.reportCommand == null || this.reportCommand.length() <= 0) {
      this.reportCommand = "default";
    }
    if (this.reportCommandDesc == null || this.reportCommandDesc.length() <= 0) {
      this.reportCommandDesc = "default";
    }
    StringBuffer commandXml = new StringBuffer(
        "<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
    //系统版本
    commandXml.append("<SysCommands Sysversion=\"");
    commandXml.append("30");
    //命令
    commandXml.append("\" Command=\"");
    commandXml.append(this.reportCommand);
    commandXml.append("\"");
    //命令描述
    commandXml.append(" commandDesc=\"");
    commandXml.append(this.reportCommandDesc);
    commandXml.append("\" ");
    commandXml.append(">");
    //命令数据
    commandXml.append("<CommandBody>");
    // The body is decoded with the platform default charset and inserted without XML escaping.
    commandXml.append(this.commandBody.toString());
    commandXml.append("</CommandBody>");
    commandXml.append("</SysCommands>");
    ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
    tempOut.write(commandXml.toString().getBytes("GB2312"));
    tempOut.close();
    // encodeBuffer writes Base64 text with line breaks, and that text becomes the whole POST body.
    this.encoder.encodeBuffer(new ByteArrayInputStream(ByteHelper.
        xorBytes(tempOut.toByteArray(), tempOut.size())),
                              encodedOutput);
    encodedOutput.close();

  }

  //发送命令请求
  public boolean sendReportCommand() throws Exception {

    OutputStream out = null;
    try {
      //生成命令数据
      buildCommandXml();
      String urlstr = this.commandUrl;
      //发送命令
      URL url = new URL(urlstr);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      out = conn.getOutputStream();
      out.write(this.encodedOutput.toByteArray());
      out.close();
      BufferedReader br = new BufferedReader(new InputStreamReader(conn.
          getInputStream()));
      // Only the first line of the reply is read. It is null when the reply is empty.
      String response = br.readLine();
      responseText = response;
      br.close();
      //返回命令发送结果
      if (!"sucess".equalsIgnoreCase(response)) {
        return false;
      }
    }
    catch (Exception ex) {
      // Any failure is rethrown as a plain Exception that carries only the original message.
      throw new Exception(ex.getMessage());
    }

    return true;

  }

}
