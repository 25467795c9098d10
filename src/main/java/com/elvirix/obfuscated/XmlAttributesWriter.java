package com.elvirix.obfuscated;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Writes the instance fields an object's own classes declare as attributes of the open element,
 * down to the first class outside com.elvirix and de.zaldevex. Unreadable fields are left out.
 */
public class XmlAttributesWriter {

	public XmlAttributesWriter() {
	}

	public void write(Object obj, XmlWriter w) throws IOException {
		for (Class c = obj == null ? null : obj.getClass(); c != null && isOwn(c); c = c.getSuperclass()) {
			Field[] fields = c.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				if (Modifier.isStatic(fields[i].getModifiers())) {
					continue;
				}
				try {
					fields[i].setAccessible(true);
					w.writeAttribute(fields[i].getName(), String.valueOf(fields[i].get(obj)));
				} catch (RuntimeException e) {
				} catch (IllegalAccessException e) {
				}
			}
		}
	}

	private static boolean isOwn(Class c) {
		String n = c.getName();
		return (n.startsWith("com.elvirix.") || n.startsWith("de.zaldevex.")) && !n.endsWith(".PTTPacket");
	}
}
