/*
 * Stand-in for the deploying site's own submit class: the class named by REPORTSUBMIT_EXPAND in
 * sys_report.properties (a SysReportSubmit to which the submit runner hands the submitted records).
 * This one writes the records of the sample "sales" report to the sales table through the site's
 * connection factory (DBCONN_CLASS): a record without a key is inserted, a record whose key is a
 * product and that has fields updates that product's row, a key without fields deletes the row.
 */
package com.calvitro.site;

import com.calvitro.report.DBConnFace;
import com.calvitro.report.SysReportSubmit;
import com.calvitro.report.util.ReportInitPathFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class SalesSubmit extends SysReportSubmit {

    public void SubmitUserExpand() {
        DBConnFace factory = null;
        Connection conn = null;
        int count = 0;
        try {
            factory = (DBConnFace) Class.forName(ReportInitPathFactory.dbConnFaceClassName).newInstance();
            conn = factory.getConnection("default");
            for (SubmitData.FistSubmitData(); SubmitData.HasmoreSubmitData(); SubmitData.NextSubmitData()) {
                String key = SubmitData.getSubmitDataKey();
                boolean insert = key == null || key.length() == 0;
                boolean delete = !insert && SubmitData.getSubmitDataFields().length == 0;
                PreparedStatement st = conn.prepareStatement(delete ? "delete from sales where product = ?"
                        : insert ? "insert into sales (region, amount, product) values (?, ?, ?)"
                        : "update sales set region = ?, amount = ? where product = ?");
                if (!delete) {
                    st.setString(1, SubmitData.getSubmitDataValue("region"));
                    st.setBigDecimal(2, new BigDecimal(SubmitData.getSubmitDataValue("amount")));
                }
                st.setString(delete ? 1 : 3, insert ? SubmitData.getSubmitDataValue("product") : key);
                count += st.executeUpdate();
                st.close();
            }
            SubmitResult.setReportSubmitMessage(false, count + " records saved");
        } catch (Exception e) {
            SubmitResult.setReportSubmitResult(false);
            SubmitResult.setReportSubmitMessage(true, e.toString());
        } finally {
            if (factory != null) factory.freeConnection("default", conn);
        }
    }
}
