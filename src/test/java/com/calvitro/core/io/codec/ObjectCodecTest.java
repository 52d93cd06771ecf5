package com.calvitro.core.io.codec;

import static org.junit.Assert.assertEquals;

import com.calvitro.data.xml.serial.XmlObjectWriter;
import com.calvitro.engine.control.autoclass.MaxProjectType;
import com.calvitro.engine.control.autoclass.MaxProjectTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsProjectsImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ObjectCodecTest {

    private static final String BEANS = "com.calvitro.engine.control.autoclass";

    private static MaxProjectTypeImpl project(String name, int pathType, String desc) {
        MaxProjectTypeImpl p = new MaxProjectTypeImpl();
        p.setProjectName(name);
        p.setProjectDisplayName(name + " display");
        p.setProjectPathType(pathType);
        p.setProjectPath("projects/" + name);
        p.setprojectDesc(desc);
        return p;
    }

    private static void assertSameProjects(MaxReportsProjectsImpl expected, Object read) {
        MaxReportsProjectsImpl actual = (MaxReportsProjectsImpl) read;
        assertEquals(expected.get_$MaxProjectCount(), actual.get_$MaxProjectCount());
        for (int i = 1; i <= expected.get_$MaxProjectCount(); i++) {
            MaxProjectType e = expected.getMaxProject(i), a = actual.getMaxProject(i);
            assertEquals(e.getProjectName(), a.getProjectName());
            assertEquals(e.getProjectDisplayName(), a.getProjectDisplayName());
            assertEquals(e.getProjectPathType(), a.getProjectPathType());
            assertEquals(e.getProjectPath(), a.getProjectPath());
            assertEquals(e.getprojectDesc(), a.getprojectDesc());
        }
    }

    @Test
    public void configBeanWrittenAsXmlReadsBackFieldByField() throws Exception {
        MaxReportsProjectsImpl projects = new MaxReportsProjectsImpl();
        projects.setMaxProject(project("sales", 1, "monthly sales"));
        projects.setMaxProject(project("stock", 0, "stock & <orders>"));
        ObjectCodec codec = new ObjectCodec();

        assertSameProjects(projects, codec.decodeEncryptedObject(codec.encodeEncryptedString(projects), BEANS));

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        new XmlObjectWriter().writeTo(projects, file);
        assertSameProjects(projects, codec.readObject(new ByteArrayInputStream(file.toByteArray()), BEANS));
    }
}
