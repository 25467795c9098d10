package de.zaldevex.telco.voip.api.storage;

/**
 * Told when an object is added to or deleted from the store.
 */
public interface ObjectStoreListener {
	void onObjectAdded(StoredObject object);

	void onObjectDeleted(StoredObject object);
}
