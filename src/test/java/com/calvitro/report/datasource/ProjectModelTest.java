package com.calvitro.report.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvitro.engine.control.autoclass.DataSourceSetsTypeImpl;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;
import com.calvitro.engine.control.autoclass.UseSourcesTypeImpl;
import com.calvitro.maxreport.servlet.MaxProjectListImpl;
import com.calvitro.maxreport.servlet.MaxReportsList;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class ProjectModelTest {

    private static final File WEBAPP = new File("src/main/webapp").getAbsoluteFile();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // the manager is a singleton: each test loads its projects file afresh, as the start servlet sets it
    private static void load(String root, String projectsFile) throws Exception {
        resetManager();
        MaxProjectManager.projectPath = root;
        MaxProjectManager.projectsPath = projectsFile;
        MaxProjectManager.multiProjects = true;
        MaxProjectManager.getInstance();
    }

    @AfterClass
    public static void resetManager() throws Exception {
        Field instance = MaxProjectManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void loadSample() throws Exception {
        load(WEBAPP + File.separator, "/WEB-INF/maxreportprojects.xml");
    }

    @Test
    public void sampleProjectsFileLoadsItsProjectsAndReports() throws Exception {
        SysProjectListFace projects = new MaxProjectListImpl();
        assertEquals(Collections.singleton("sample"), projects.getMaxProjectsList().keySet());
        assertEquals(new HashSet(Arrays.asList("sales", "products", "salesproc")),
                projects.getMaxProjectReportsList("sample").getMaxReportsList().keySet());

        SysProjectInfo project = (SysProjectInfo) projects.getMaxProjectsList().get("sample");
        assertEquals("Sample project", project.getDisplayName());
        assertTrue(project.getProjectDesc().startsWith("Two sample reports"));
        assertEquals("WEB-INF/projects/sample", project.getProjectPath());
        ReportWrapper reports = MaxProjectManager.getInstance().getReportWrapper("sample");
        assertFalse(reports.getReport("sales").isAutoRun());
        assertTrue(reports.getReport("Products").isAutoRun());
        assertTrue(new File(reports.getReport("products").getReportFileName()).isFile());
    }

    @Test
    public void reportDataSourcesIterateInTheReportsOrder() {
        SysReportsImpl sysReports = new SysReportsImpl();
        DataSourceSetsTypeImpl sets = new DataSourceSetsTypeImpl();
        for (String name : new String[] {"a", "b", "c"}) {
            DataSourceTypeImpl source = new DataSourceTypeImpl();
            source.setSourceName(name);
            sets.setDataSource(source);
        }
        sysReports.setDataSourceSets(sets);
        ReportTypeImpl type = new ReportTypeImpl();
        for (String name : new String[] {"C", "a"}) {
            UseSourcesTypeImpl use = new UseSourcesTypeImpl();
            use.setSourceName(name);
            type.setUseSources(use);
        }
        Report report = new Report("p", sysReports, type);
        List names = new ArrayList();
        for (report.resetDataSourceIndex(); !report.isAfterLastDataSource(); report.nextDataSource()) {
            names.add(report.getSourceAdapter().getLowerSourceName());
        }
        assertEquals(Arrays.asList("c", "a"), names);
    }

    @Test
    public void unknownProjectOrReportTakesTheCodesErrorPath() {
        assertNull(new MaxProjectListImpl().getMaxProjectInfo("nosuch"));
        assertTrue(new MaxReportsList("nosuch").getMaxReportsList().isEmpty());
        assertNull(new MaxReportsList("sample").getMaxReportFileName("nosuch"));
    }

    @Test
    public void relativeProjectWithoutARootPathLoadsItsReports() throws Exception {
        String name = ReportInitPathFactory.defaultProjectName, path = ReportInitPathFactory.defaultProjectPath;
        int type = ReportInitPathFactory.defaultProjectPathType;
        try {
            resetManager();
            MaxProjectManager.projectPath = null;
            MaxProjectManager.multiProjects = false;
            ReportInitPathFactory.defaultProjectName = "sample";
            ReportInitPathFactory.defaultProjectPathType = 1;
            ReportInitPathFactory.defaultProjectPath = "src/main/webapp/WEB-INF/projects/sample";
            assertEquals(3, MaxProjectManager.getInstance().getReportWrapper("sample").getReportCount());
        } finally {
            ReportInitPathFactory.defaultProjectName = name;
            ReportInitPathFactory.defaultProjectPath = path;
            ReportInitPathFactory.defaultProjectPathType = type;
        }
    }

    @Test
    public void paramValuesAreSafeInSqlAndInXml() throws Exception {
        ParamTypeImpl type = new ParamTypeImpl();
        type.setName("qty");
        type.setType(0);
        ParamWrapper param = new ParamWrapper(type);
        assertEquals(" 5", param.formatValue(" 5"));
        assertEquals("", param.formatValue(""));
        assertNull(param.formatValue("north"));
        type.setType(1);
        assertEquals("-1.5", param.formatValue("-1.5"));
        param.setValue("north & \"south\"");
        Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(param.toXml().toString()))).getDocumentElement();
        assertEquals("north & \"south\"", e.getAttribute("Value"));
    }

    // the sample project copied to a folder of its own, as an absolute-path project
    private void loadCopyOfSample(String productType) throws Exception {
        File dir = tmp.newFolder();
        String ydr = new String(Files.readAllBytes(new File(WEBAPP, "WEB-INF/projects/sample/sample.ydr").toPath()), "UTF-8");
        Files.write(new File(dir, "sample.ydr").toPath(),
                ydr.replace("productType=\"probational\"", "productType=\"" + productType + "\"").getBytes("UTF-8"));
        Files.write(new File(dir, "projects.xml").toPath(), ("<MaxReportsProjects><MaxProject projectName=\"sample\""
                + " projectPathType=\"0\" projectPath=\"" + dir + "\" /></MaxReportsProjects>").getBytes("UTF-8"));
        load(dir + File.separator, "projects.xml");
    }

    @Test
    public void savedProjectReloadsWithItsChangesAndReports() throws Exception {
        loadCopyOfSample("probational");
        MaxProjectManager.getInstance().getProject("sample").setDisplayName("Saved");
        assertTrue(new MaxReportsList("sample").updateMaxReports());
        MaxProjectManager.getInstance().getProject("sample").setDisplayName("Unsaved");
        new MaxProjectListImpl().reloadMaxProject("sample");
        assertEquals("Saved", MaxProjectManager.getInstance().getProject("sample").getDisplayName());
        assertEquals(3, MaxProjectManager.getInstance().getReportWrapper("sample").getReportCount());
    }

    @Test
    public void trialEditionDropsEveryReportOfANonTrialProject() throws Exception {
        loadCopyOfSample("standard");
        assertEquals(0, MaxProjectManager.getInstance().getReportWrapper("sample").getReportCount());
    }
}
