/*
 * Presents a ReportSubmitDataImpl through SysReportSubmitFace as a cursor over its submit keys,
 * which are numbered from 1. The caller calls FistSubmitData, loops while HasmoreSubmitData, reads
 * the key and field values, and advances with NextSubmitData. Field names are matched
 * case-insensitively, and "<B_R>" in a value becomes a newline. Without wrapped data, most reads
 * return "" or false.
 */
package com.calvitro.report.engine;

import com.calvitro.report.codec.ByteTransform;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;

public class ReportSubmitDataAdapter implements SysReportSubmitFace
{
	private ReportSubmitDataImpl submitData = null;
	/**
	 * This is 0 until FistSubmitData sets it to 1.
	 */
	private int submitIndex = 0;
	public ReportSubmitDataAdapter()
	{

	}
	public ReportSubmitDataAdapter(ReportSubmitDataImpl data)
	{
		this.submitData = data;
	}
	public String getSubmitReportName()
	{
		if (submitData == null)
			return "";
		return submitData.getReportName();
	}
	public void FistSubmitData()
	{
		this.submitIndex = 1;
	}
	public boolean HasmoreSubmitData()
	{
		if (submitData == null)
			return false;
		// With 3 keys, indices 1, 2 and 3 return true and 4 returns false.
		return this.submitIndex <= submitData.get_$SubmitKeyCount();
	}
	public void NextSubmitData()
	{
		this.submitIndex++;
	}
	public String getSubmitDataKey()
	{
		if (submitData == null)
			return "";
		SubmitKeyType keyType = this.submitData.getSubmitKey(submitIndex);
		return keyType.getKeyValue();
	}
	public String getSubmitDataValue(String fieldName)
	{
		if (submitData == null)
			return "";
		if (fieldName == null)
			return "";
		SubmitKeyType keyType = this.submitData.getSubmitKey(submitIndex);
		String value = "";
		// Submit values are also numbered from 1, and the first matching field wins.
		for (int i=1; i<=keyType.get_$SubmitValueCount(); i++)
		{
			if (fieldName.equalsIgnoreCase(keyType.getSubmitValue(i).getFieldName()))
			{
				value = keyType.getSubmitValue(i).getFieldValue();
				value = ByteTransform.replace(value, "<B_R>", "\n");
				return value;
			}
		}
		// When no field matches, the result is "".
		return value;
	}
	public Object[] getSubmitDataFields()
	{
		ArrayList arr = new ArrayList();
		SubmitKeyType keyType = this.submitData.getSubmitKey(submitIndex);
		for (int i=1; i<=keyType.get_$SubmitValueCount(); i++)
		{
			arr.add(keyType.getSubmitValue(i).getFieldName());
		}
		return arr.toArray();
	}
}
