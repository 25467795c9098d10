package de.zaldevex.telco.voip.j2seapi;

import de.zaldevex.telco.voip.api.storage.InMemoryStore;
import de.zaldevex.telco.voip.api.storage.ObjectStore;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Client whose properties live in a Properties map and whose stores are InMemoryStore instances,
 * so nothing is written to disk.
 */
public class InMemoryClient extends J2SEClient {

	/**
	 * all properties are stored in a java.util.Properties
	 */
	protected Properties memoryProps = null;
	
	/**
	 * The superclass constructor already calls getProperty before this class's field initializer
	 * runs; that initializer then resets memoryProps to null, so the map is created again on next
	 * use.
	 */
	private void ensureProperties() {
		if (memoryProps==null){
			memoryProps = new Properties();
		}
	}

	/**
	 * get a config property
	 * @param key
	 * @return the value or null if not set
	 */
	@Override
	public String getProperty(String key) {
		ensureProperties();
		return memoryProps.getProperty(key);
	}

	/**
	 * return an ObjectStore instance which is actually
	 * not creating a physical store
	 * @param name
	 * @return a new in-memory store
	 */
	@Override
	public ObjectStore newStore(String name){
		return new InMemoryStore();
	}

	/**
	 * set a config property
	 * @param key
	 * @param value
	 */
	@Override
	public void setProperty(String key, String value) {
		ensureProperties();
		memoryProps.setProperty(key, value);
	}
	

	@Override
	public void resetUserData() {
		ensureProperties();
		// Iterates over a copy of the key set so entries can be removed inside the loop.
		for(Object key : new ArrayList<Object>(memoryProps.keySet())){
			if(key.toString().startsWith("user.")){
				memoryProps.remove(key);
			}
		}
	}

}
