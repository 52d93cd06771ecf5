package com.calvitro.core.io.serializer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.DOMBuilder;

/**
 * Reads back the XML that data.xml.serial.XmlObjectWriter writes:
 * element X becomes a new key.XImpl (or key.XTypeImpl) bean, attribute a
 * is set by setA, a child &lt;x&gt;text&lt;/x&gt; by setx, the element's
 * own text by its set_... method, and a child bean element Y by setY
 * (called once per child, in document order, as the indexed beans add).
 */
public class ObjectDeserializer {

    /** package of the bean classes */
    private String key = null;

    public void setKey(String key) {
        this.key = key;
    }

    public Object deserialize(InputStream in) throws Exception {
        // the JDK's own parser: jdom's SAXBuilder asks for Xerces by name;
        // the written XML has no DOCTYPE, so none is read (no external entities)
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return readElement(new DOMBuilder().build(
            factory.newDocumentBuilder().parse(in)).getRootElement());
    }

    private Object readElement(Element e) throws Exception {
        Class c = beanClass(e.getName());
        if (c == null) {
            throw new ClassNotFoundException(key + "." + e.getName() + "Impl");
        }
        Object o = c.newInstance();
        for (Iterator it = e.getAttributes().iterator(); it.hasNext();) {
            Attribute a = (Attribute) it.next();
            setProperty(o, "set" + a.getName(), a.getValue());
        }
        for (Iterator it = e.getChildren().iterator(); it.hasNext();) {
            Element child = (Element) it.next();
            if (beanClass(child.getName()) != null) {
                Object value = readElement(child);
                Method m = findSetter(o.getClass(), "set" + child.getName(), value);
                if (m != null) {
                    m.invoke(o, new Object[] {value});
                }
            } else {
                setProperty(o, "set" + child.getName(), child.getText());
            }
        }
        if (e.getChildren().size() == 0 && e.getText().length() > 0) {
            Method[] m = o.getClass().getMethods();
            for (int i = 0; i < m.length; i++) {
                if (m[i].getName().startsWith("set_") && !m[i].getName().startsWith("set_$")) {
                    setProperty(o, m[i].getName(), e.getText());
                }
            }
        }
        return o;
    }

    private Class beanClass(String name) {
        String prefix = (key == null || key.length() == 0) ? "" : key + ".";
        try {
            return Class.forName(prefix + name + "Impl");
        } catch (ClassNotFoundException | NoClassDefFoundError ex) {
        }
        try {
            return Class.forName(prefix + name + "TypeImpl");
        } catch (ClassNotFoundException | NoClassDefFoundError ex) {
            return null;
        }
    }

    /** setter of that name (else in any case) whose one parameter takes value; null value = text */
    private Method findSetter(Class c, String name, Object value) {
        Method[] m = c.getMethods();
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < m.length; i++) {
                Class[] p = m[i].getParameterTypes();
                if (p.length == 1 && (pass == 0 ? m[i].getName().equals(name) : m[i].getName().equalsIgnoreCase(name))
                    && (value == null ? p[0].isPrimitive() || p[0].getName().startsWith("java.lang.")
                                      : p[0].isInstance(value))) {
                    return m[i];
                }
            }
        }
        return null;
    }

    private void setProperty(Object o, String setter, String text) throws Exception {
        Method m = findSetter(o.getClass(), setter, null);
        if (m == null) {
            return;
        }
        Class t = m.getParameterTypes()[0];
        Object value;
        if (t == int.class || t == Integer.class) {
            value = Integer.valueOf(text.trim());
        } else if (t == long.class || t == Long.class) {
            value = Long.valueOf(text.trim());
        } else if (t == boolean.class || t == Boolean.class) {
            value = Boolean.valueOf(text.trim());
        } else if (t == double.class || t == Double.class) {
            value = Double.valueOf(text.trim());
        } else if (t == float.class || t == Float.class) {
            value = Float.valueOf(text.trim());
        } else if (t == short.class || t == Short.class) {
            value = Short.valueOf(text.trim());
        } else {
            value = text;
        }
        m.invoke(o, new Object[] {value});
    }
}
