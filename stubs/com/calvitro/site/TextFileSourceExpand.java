/*
 * Stand-in for a deploying site's own data source expand class (a DataSourceUserExpand named by a
 * data source's ExpandClass in the project file). This one fills the data source from the
 * comma-separated text file whose path, relative to the web application root, is the data
 * source's text (SourceDesc); the sample project's "products" data source uses it.
 */
package com.calvitro.site;

import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.datasource.MaxProjectManager;

public class TextFileSourceExpand extends DataSourceUserExpand {

    public void SourceUserExpand() {
        DataEngine.loadFromTextFile(MaxProjectManager.projectPath + DataEngine.getSQLString(), ",");
    }
}
