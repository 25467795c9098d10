package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.rmi.PTTRemoteException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Every call can fail with PTTRemoteException. Lookups by id report a missing user or group as
 * ObjectNotExistsException. Duplicate names or IMSI are reported as UniqueKeyViolationException,
 * which callers can turn into numeric codes with toErrorCode.
 */
public interface UserEditor
{
	/**
	 * create User
	 * 
	 * @param user - complete userTO
	 * @return the created userId
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException
	 * @throws UniqueKeyViolationException - the username  or the imsi is not unique
	 */
	public int createUser(UserTO user) throws PTTRemoteException,
			AccessDeniedException, ObjectNotExistsException,
			UniqueKeyViolationException, DataFieldFormatException;

	/**
	 * update User
	 * 
	 * @param user - complete userTO
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException - userId does not exist
	 * @throws UniqueKeyViolationException - new Username or imsi already exists
	 */
	public void updateUser(UserTO user) throws PTTRemoteException,
			AccessDeniedException, ObjectNotExistsException,
			UniqueKeyViolationException, DataFieldFormatException;

	/**
	 * delete User
	 * 
	 * @param userId:
	 *            user identifier to be deleted
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException
	 */
	public void deleteUser(int userId) throws PTTRemoteException,
			AccessDeniedException, ObjectNotExistsException;

	/**
	 * Declares no ObjectNotExistsException, since it takes no id. getAllowedUsers is the variant
	 * limited to what the session user may see.
	 */
	public List<UserTO> getAllUsers() throws PTTRemoteException, AccessDeniedException;

	/**
	 * @return all Users where the session useris allowed to se it
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 */
	public List<UserTO> getAllowedUsers() throws PTTRemoteException, AccessDeniedException;

	/**
	 * @param userId
	 * @return - userTO of the corresponding user
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException - userId does not exist
	 */
	public UserTO getUser(int userId) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;

	/**
	 * @param groupId:
	 *            to get all users which belong to this group.
	 * @return - list of all UserTO objects which are assigned to the given group
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 */
	public List<UserTO> getGroupUsers(int groupId) throws PTTRemoteException, AccessDeniedException;
	
	/**
	 * The allowed-users counterpart of getGroupUsers. Like it, it declares no
	 * ObjectNotExistsException, even though it takes a groupId.
	 */
	public List<UserTO> getAllowedGroupUsers(int groupId) throws PTTRemoteException, AccessDeniedException;

	/**
	 * @return - map of the allowed groups to the UserTO objects which are assigned to them
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 */
	public HashMap<GroupTO, List<UserTO>> getAllAllowedGroupUsers() throws PTTRemoteException, AccessDeniedException;

	/**
	 * @param userId
	 * @return - list of all groupIds the given user belongs to
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException - userId does not exist
	 */
	public Set<Integer> getUserGroups(int userId) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;

	/**
	 * @param userId
	 * @return - the rights of the user
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException
	 */
	public Set<Integer> getUserRights(int userId) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;
	
	/**
	 * @param userId:
	 *            user identifier whose GroupIds are to be added
	 * @param groupIds:
	 *            set of group ids to be added
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException - userId od groups with given groupIds not exists
	 */
	void addGroups(int userId, Set<Integer> groupIds) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;
	
	/**
	 * @param userId:
	 *            user identifier whose GroupIds are to be removed
	 * @param groupIds:
	 *            set of group ids to be removed
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException - userId od group with given groupId not exists
	 */
	public void deleteGroups(int userId, Set<Integer> groupIds) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;

	/**
	 * set the rights of the user
	 * 
	 * @param userId
	 * @param rightCodes
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException
	 */
	public void setRights(int userId, Set<Integer> rightCodes) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;


	/**
	 * @param userId
	 * @param isDayLicence
	 * @param dayLicenceFrom
	 * @param dayLicenceUntil
	 * @throws PTTRemoteException
	 * @throws AccessDeniedException
	 * @throws ObjectNotExistsException
	 * 
	 * set or delete the dayLicence and the ranges.
	 */
	public void setDayLicence(int userId, boolean isDayLicence, Date dayLicenceFrom, Date dayLicenceUntil)
			throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;

	/**
	 * import a user to the system.
	 * 
	 * @param user
	 */
	public int importUser(UserTO user) throws PTTRemoteException, AccessDeniedException, UniqueKeyViolationException, ObjectNotExistsException, DataFieldFormatException;
	
	
	/**
	 * get waypoints of given user in the given time range.
	 */
	public List<WaypointTO> getWaypoints(int userId, Date timeFrom, Date timeTo) throws PTTRemoteException, AccessDeniedException, ObjectNotExistsException;
}
