/*
 * Declares the remote group operations: listing, reading, creating, updating and deleting groups,
 * and reading or setting the polygons and activity reports of geographic groups. Every method
 * declares PTTRemoteException, and most add access, existence, uniqueness or format exceptions.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.util.List;
import java.util.Map;

public interface GroupEditor {

	/**
	 * Takes a destination group id besides the group to delete and, unlike deleteGroup, declares
	 * no ForeignKeyViolationException.
	 */
	void deleteGroupAndSwitchActives(int groupId, int destGroupId) throws PTTRemoteException, AccessDeniedException,
			ObjectNotExistsException;

	List<GroupTO> getAllGroups() throws PTTRemoteException, AccessDeniedException;

	int createGroup(GroupTO group) throws PTTRemoteException, AccessDeniedException, UniqueKeyViolationException,
			DataFieldFormatException;

	void deleteGroup(int groupId) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException,
			ForeignKeyViolationException;

	GroupTO getGroup(int groupId) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;

	List<GroupTO> getAllowedGroups() throws PTTRemoteException;

	void updateGroup(GroupTO group) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException,
			UniqueKeyViolationException, DataFieldFormatException;

	GroupTO getDefaultGroup() throws PTTRemoteException;

	/**
	 * The four arguments give the minimum and maximum latitude and longitude of a box; results
	 * come back keyed by Integer.
	 */
	Map<Integer, GeoGroupTO> getGeoGroups(double minlat, double minlon, double maxlat, double maxlon)
			throws AccessDeniedException, PTTRemoteException;

	GeoGroupActivityReportTO getGeoGroupsActivity(GeoGroupActivityRequestTO cgar) throws PTTRemoteException,
			AccessDeniedException;

	GeoGroupTO getGroupPolygon(int groupId) throws AccessDeniedException, PTTRemoteException, ObjectNotExistsException;

	/**
	 * Latitudes and longitudes arrive as two separate double arrays rather than as pairs.
	 */
	void setGeoGroupPolygon(int groupId, double lataray[], double lonaray[]) throws AccessDeniedException,
			PTTRemoteException, ObjectNotExistsException;

}
