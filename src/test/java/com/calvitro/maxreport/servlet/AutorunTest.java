package com.calvitro.maxreport.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AutorunTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // the container's part: a ServletConfig with web.xml's init params and a context whose real path is a copy of the webapp
    static ServletConfig config(final String root, final String port, String autorun) {
        final Map params = new HashMap();
        params.put("reportserverip", "127.0.0.1");
        params.put("reportserverport", port);
        params.put("autorunservice", autorun);
        final ServletContext context = (ServletContext) Proxy.newProxyInstance(AutorunTest.class.getClassLoader(),
                new Class[] {ServletContext.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getRealPath") ? root : null;
                    }
                });
        return (ServletConfig) Proxy.newProxyInstance(AutorunTest.class.getClassLoader(),
                new Class[] {ServletConfig.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        if (m.getName().equals("getServletContext")) return context;
                        return m.getName().equals("getInitParameter") ? params.get(a[0]) : null;
                    }
                });
    }

    static File copyWebapp(File to) throws Exception {
        final Path from = Paths.get("src/main/webapp");
        for (Iterator it = Files.walk(from).iterator(); it.hasNext();) {
            Path p = (Path) it.next();
            Path q = to.toPath().resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) q.toFile().mkdirs(); else Files.copy(p, q);
        }
        return to;
    }

    @Test
    public void startServletRunsAutorunReportsUntilDestroyed() throws Exception {
        File root = copyWebapp(tmp.newFolder("webapp"));
        File sample = new File(root, "WEB-INF/projects/sample");
        File output = new File(sample, "products.yhd");
        output.delete(); // left by an earlier jetty:run
        MaxReportServlet servlet = new MaxReportServlet();
        servlet.init(config(root.getPath(), "1", "True"));
        for (int i = 0; i < 100 && !output.exists(); i++) Thread.sleep(100);
        Field f = MaxReportServlet.class.getDeclaredField("autorunThread");
        f.setAccessible(true);
        Thread poller = (Thread) f.get(servlet);
        servlet.destroy();
        poller.join(5000);
        assertTrue("autorun output " + output, output.length() > 0);
        assertFalse(new File(sample, "sales.yhd").exists() || new File(sample, "sales.yhp").exists());
        assertFalse(poller.isAlive());
    }
}
