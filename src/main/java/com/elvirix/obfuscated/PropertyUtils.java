package com.elvirix.obfuscated;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class PropertyUtils {
	
	/**
	 * select properties matching the given prefix and add them to an extra hashtable
	 * @param props properties to select from
	 * @param matchFor prefix the keys must start with, followed by '.'
	 * @param prefixTo prefix for the selected keys, or null for none
	 * @return the selected properties
	 */
	public static Properties filterByPrefix(Properties props, String matchFor, String prefixTo){
		Iterator<Map.Entry<Object, Object>> i=props.entrySet().iterator();
		
		Properties nested=new Properties();
		
		while (i.hasNext()) {
			Map.Entry<Object, Object> e= i.next();
	
			// matchFor "db" takes "db.url" as "url" (or "x.url" with prefixTo "x") but not
			// "dbx.url" or bare "db".
			if(e.getKey().toString().startsWith(matchFor+".")){
				String keyPart=e.getKey().toString().substring(matchFor.length()+1);
				if (prefixTo!=null) {
					nested.put(prefixTo+"."+keyPart, e.getValue());
				}	else{
					nested.put(keyPart, e.getValue());
				}
			}
		}		
		return nested;
	}
	
	
	 /** parses num as signed decimal int or return 'def' on error */
	public static int getInt(String num, int def) {
		try {
			// Trims first; null, non-numeric or out-of-range text returns def.
			return num == null ? def : Integer.parseInt(num.trim());
		} catch (NumberFormatException e) { }
		return def;
	}

}
