package com.elvirix.obfuscated;

import java.io.IOException;

/**
 * Anything that can write itself as XML.
 */
public interface XmlNode {
	void writeXml(XmlWriter xmlWriter) throws IOException;
}
