/*
 * Reads a ReportSubmitDataImpl as a cursor over submitted keys. FistSubmitData sets a 1-based
 * index, HasmoreSubmitData compares it with the key count, and NextSubmitData moves it forward.
 * The getters read the key at the current index. Without submit data, the report name, key and
 * value getters return empty strings and HasmoreSubmitData returns false.
 */
package com.calvitro.maxreport.service;

import com.calvitro.csvtokens.ByteScrambler;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

public class SubmitDataReader implements SysReportSubmitFace {

	// 作业提交数据
	private ReportSubmitDataImpl submitData = null;

	// 当前读取的作业提交数据索引位置
	private int submitIndex = 0;

	public SubmitDataReader() {
	}

	public SubmitDataReader(ReportSubmitDataImpl submitData) {
		this.submitData = submitData;
	}

	/**
	 * 获取提交的数据所属报表名称，如果不存在报表则返回空字符串
	 * 
	 * @return
	 */
	public String getSubmitReportName() {
		if (submitData == null) {
			return "";
		}
		return submitData.getReportName();
	}

	/**
	 * 设置表单数据读取索引位置为首记录
	 * 
	 */
	public void FistSubmitData() {
		// The index starts at 0, below the first key, so iteration begins here; with 3 keys the
		// loop visits 1, 2 and 3, and HasmoreSubmitData turns false at 4.
		submitIndex = 1;
	}

	/**
	 * 判断表单数据读取索引位置是否尚未到达尾部
	 * 
	 * 
	 */
	public boolean HasmoreSubmitData() {
		if (submitData == null) {
			return false;
		}
		return submitIndex <= submitData.get_$SubmitKeyCount();
	}

	/**
	 * 表单数据读取索引位置下移一行记录
	 * 
	 */
	public void NextSubmitData() {
		submitIndex++;
	}

	/**
	 * 获取表单数据主键值(当前记录)
	 * 
	 * @return
	 */
	public String getSubmitDataKey() {
		if (submitData == null) {
			return "";
		}
		// The current index must lie in 1 to count, as set by FistSubmitData and checked by
		// HasmoreSubmitData.
		return submitData.getSubmitKey(submitIndex).getKeyValue();
	}

	/**
	 * 获取表单数据字段值(当前记录)
	 * 
	 * @param fieldName
	 *            (字段名称)
	 * @return
	 */
	public String getSubmitDataValue(String fieldName) {
		if (submitData == null) {
			return "";
		}
		if (fieldName == null) {
			return "";
		}
		SubmitKeyType key = submitData.getSubmitKey(submitIndex);
		// Field names match ignoring case and the first match wins; the stored <B_R> marker
		// becomes a newline, so a<B_R>b returns two lines, and no match returns an empty string.
		for (int i = 1; i <= key.get_$SubmitValueCount(); i++) {
			if (fieldName.equalsIgnoreCase(key.getSubmitValue(i)
					.getFieldName())) {
				String value = key.getSubmitValue(i).getFieldValue();
				value = ByteScrambler.replaceString(value,
						"<B_R>", "\n");
				return value;
			}
		}
		return "";
	}

	/**
	 * 获取所有表单字段名称列表(字符串数组)
	 */
	public Object[] getSubmitDataFields() {
		java.util.ArrayList fields = new java.util.ArrayList();
		// Names are collected in value order from 1 to count for the key at the current index.
		SubmitKeyType key = submitData.getSubmitKey(submitIndex);
		for (int i = 1; i <= key.get_$SubmitValueCount(); i++) {
			fields.add(key.getSubmitValue(i).getFieldName());
		}
		return fields.toArray();
	}

}
