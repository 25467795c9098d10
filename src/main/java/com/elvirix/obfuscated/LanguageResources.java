/*
 * Holds translated strings as a table of keys and values read from a properties-style text reader.
 * The constructor loads from the given reader, or asks Messages.openLanguageReader for one when it
 * is null. A failed or missing reader leaves the table empty or partly filled, so getProperty
 * returns null and callers such as Messages fall back to the key itself.
 */
package com.elvirix.obfuscated;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LanguageResources {
private final static Log log = LogFactory
		.getLog(LanguageResources.class);

    Hashtable entries = new Hashtable();

    public LanguageResources(InputStreamReader inStream) {
    	InputStreamReader resourceStream=null;
		try {
			log.info("Load i18n language resource from inputstream");
			if (inStream == null) {
			    log.error("Loading i18n resource: failed. Trying to use default language");
				resourceStream=Messages.openLanguageReader("EN");
			} else {
				resourceStream=inStream;
			}
			if(resourceStream!=null){
				load(resourceStream);
			}else{
				log.fatal("can't load any languange files. strings will be broken and replaced by their names");
			}
		} catch (IOException e) {
			    log.warn("Error loading i18n resources from jarfile. Displaying strings will be broken");
		}
    }

    public String getProperty(String key) {
    	return (String) entries.get(key);
    }

    public void load(InputStreamReader rd) throws IOException {
		BufferedReader reader = new BufferedReader(rd);
		
		String line = reader.readLine();
		
		while (line != null) {
			// Each line is trimmed and Java-unescaped before the '#' and '=' checks, so an escaped
			// '=' also acts as the separator.
			line = (StringEscapeUtils.unescapeJava(line.trim()));
		    if (!line.startsWith("#")) {
		        // key = value
		        int pos= line.indexOf('=');
		        
		        if (pos==-1) {
		        	// key w/o '='
		        	entries.put(line.trim(),"");
		        } else {
		        	// Only the first '=' splits, so "a = b=c" gives key a and value b=c. A
		        	// repeated key replaces the earlier value.
		        	entries.put(line.substring(0,pos).trim(),line.substring(pos+1).trim());
		        }
		    }
		    line = reader.readLine();
		}
    }
    
    public String[] getKeys() {
    	String keys[] = new String[entries.size()];
    	int i=0;
    	for (Enumeration local = entries.keys(); local.hasMoreElements();) {
			keys[i] = local.nextElement().toString();
			i++;
		}
    	return keys;
    }
}
