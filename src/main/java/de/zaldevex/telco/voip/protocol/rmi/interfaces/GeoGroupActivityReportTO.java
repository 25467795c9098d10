/*
 * Holds one customer's activity report for a time span: per-group lists of GeoActivityTO entries,
 * lookup tables for users, groups and states, and counter totals, with queries for per-group,
 * per-status counts and a capped activity index. The constructor leaves every table null, so the
 * public tables must be assigned before postProcessing builds a (group, status) count cache from
 * groupGeoActivity and creates empty override tables. Queries with the fake flag consult those
 * override tables first, which fakeGroupStatusCount and deFakeGroupStatusCount edit, so
 * postProcessing must run before any of these calls.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.util.NoObfuscate;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class GeoGroupActivityReportTO implements NoObfuscate, Serializable {
	private static final long serialVersionUID = 1L;

	private static final transient Log log = LogFactory.getLog(de.zaldevex.telco.voip.protocol.rmi.interfaces.GeoGroupActivityReportTO.class);

	public long reportDateFrom = 0;

	public long reportDateUntil = 0;

	public int customerId = 0;

	public String customerName = "";

	public Hashtable userData = null;

	public Hashtable groupData = null;

	public Hashtable statusData = null;

	/* Hashtable <Integer ,Vector<GeoActivityTO>> */
	public Hashtable groupGeoActivity = null;

	public int noEntries = 0;

	/**
	 * Total over all groups; getAverageGroupActivity divides it by the number of keys in
	 * groupGeoActivity.
	 */
	public int sumOfCounters = 0;

	/* Hashtable <Integer , Integer> */
	public Hashtable sumOfCountersPerGroup = null;

	public transient int confirmedStatusId = -1;

	/**
	 * Maps (group, status) keys to summed counts; while null, getGroupStatusCount scans
	 * groupGeoActivity instead.
	 */
	private Hashtable groupIdStatusIdToCount = null;

	/* faked counts, consulted before the real ones when requested */
	public Hashtable groupIdStatusIdToCountFake = null;

	/**
	 * Override totals keyed by group id alone, so a group holds only the count faked for it most
	 * recently, whatever its status.
	 */
	public Hashtable sumOfCountersPerGroupFake = null;

	/**
	 * Resets the fake tables and builds the (groupId, statusId) -> count cache.
	 */
	public void postProcessing() {
		// Recreating the fake tables discards any earlier overrides; the cache reflects
		// groupGeoActivity as it is now, so later edits to that table are not seen until this runs
		// again.
		log.info("report post processing started");
		groupIdStatusIdToCount = new Hashtable();
		groupIdStatusIdToCountFake = new Hashtable();
		sumOfCountersPerGroupFake = new Hashtable();
		computeGroupIdStatusIdToCountMap();
		log.info("report post processing completed");
	}

	public GeoGroupActivityReportTO(long reportDateFrom, long reportDateUntil, int customerId, String customerName) {
		super();
		this.reportDateFrom = reportDateFrom;
		this.reportDateUntil = reportDateUntil;
		this.customerId = customerId;
		this.customerName = customerName;
		groupGeoActivity = null;
		userData = null;
		groupData = null;
		statusData = null;
		sumOfCountersPerGroup = null;
		groupIdStatusIdToCount = null;
		groupIdStatusIdToCountFake = null;
		sumOfCountersPerGroupFake = null;
	}

	/**
	 * A faked total counts as presence even when groupGeoActivity lacks the group; with useFake
	 * true the override table must already exist, which postProcessing ensures.
	 */
	public boolean containsGroup(int groupId, boolean useFake) {
		if (useFake && sumOfCountersPerGroupFake.containsKey(groupId)) {
			return true;
		}
		if (groupGeoActivity == null)
			return false;
		return groupGeoActivity.containsKey(groupId);
	}

	/**
	 * computes activity index for a given group, relative to the average group activity
	 * and capped at 1
	 * 
	 * @param groupId
	 * @param useFake
	 * @return
	 */
	public double getGroupActivityIndex(int groupId, boolean useFake) {
		// A faked total is returned as is, neither divided by the average nor capped. Otherwise
		// the real total is divided by the integer average, e.g. 10 over 20 gives 0.5 and 30 over
		// 20 gives 1.5, capped to 1.0; a group with no total or a zero average yields 0.
		Integer groupSum = null;
		if (useFake) {
			groupSum = (Integer) sumOfCountersPerGroupFake.get(new Integer(groupId));
			if (groupSum != null)
				return groupSum.intValue();
		}
		if (sumOfCountersPerGroup != null)
			groupSum = (Integer) sumOfCountersPerGroup.get(new Integer(groupId));
		if (groupSum == null) {
			return 0;
		}
		int avg = getAverageGroupActivity();
		double percentageOfAverage = 0;
		if (avg != 0)
			percentageOfAverage = (double) (groupSum.intValue()) / avg;
		return Math.min(percentageOfAverage, 1);
	}

	public int getAverageGroupActivity() {
		// Returning 0 for a null or empty table avoids dividing by zero; otherwise integer
		// division, e.g. 100 over 3 groups gives 33.
		if (groupGeoActivity == null || groupGeoActivity.isEmpty())
			return 0;
		return sumOfCounters / groupGeoActivity.size();
	}

	/**
	 * Adds count over every GeoActivityTO of the group whose statusId matches, scanning the whole
	 * list each call; an absent group gives 0.
	 */
	public int getGroupStatusCountNonCashed(int groupId, int statusId) {
		int acc = 0;
		Vector v;
		if (groupGeoActivity != null && groupGeoActivity.containsKey(groupId)) {
			v = (Vector) groupGeoActivity.get(groupId);
			for (int i = 0; i < v.size(); i++) {
				GeoActivityTO gato = (GeoActivityTO) v.elementAt(i);
				if (statusId == gato.statusId) {
					acc += gato.count;
				}
			}
		} else {
			return 0;
		}
		return acc;
	}

	public void fakeGroupStatusCount(int groupId, int statusId, int count) {
		// Writing both tables makes this single count the group's override total, replacing any
		// count faked earlier for another status of the same group.
		groupIdStatusIdToCountFake.put(new GroupIdStatusId(groupId, statusId), count);
		sumOfCountersPerGroupFake.put(groupId, count);
	}

	public void deFakeGroupStatusCount(int groupId, int statusId) {
		groupIdStatusIdToCountFake.remove(new GroupIdStatusId(groupId, statusId));
		// Removes the group's override total even if a fake for a different status set it.
		sumOfCountersPerGroupFake.remove(groupId);
	}

	/**
	 * Lookup order is the override table when useFaked is set, then the cache; the full scan runs
	 * only while the cache is missing, and once it exists a key not found in it means 0.
	 */
	public int getGroupStatusCount(int groupId, int statusId, boolean useFaked) {
		int acc = 0;
		GroupIdStatusId gid = new GroupIdStatusId(groupId, statusId);
		if (useFaked) {
			// checking faked first
			Integer ti = (Integer) groupIdStatusIdToCountFake.get(gid);
			if (ti != null)
				return ti.intValue();
		}
		if (groupIdStatusIdToCount==null) {
			log.warn("No Cache for <GroupId><StatusId> -> count availiable, use non cache method");
			acc = getGroupStatusCountNonCashed(groupId, statusId);
		} else {
			Integer ti = (Integer) groupIdStatusIdToCount.get(gid);
			if (ti == null)
				return 0;
			else
				return ti.intValue();
		}
		return acc;
	}

	/**
	 * Entries with the same group and status are added together, e.g. counts 3 and 5 for group 4,
	 * status 1 give a cached 8.
	 */
	private void computeGroupIdStatusIdToCountMap() {
		if (groupIdStatusIdToCount==null){
			groupIdStatusIdToCount=new Hashtable();;
		}
		if (groupGeoActivity != null) {
			Enumeration ee = groupGeoActivity.keys();
			while (ee.hasMoreElements()) {
				Integer in = (Integer) ee.nextElement();// groupID
				Enumeration ew = ((Vector) groupGeoActivity.get(in)).elements();
				while (ew.hasMoreElements()) {
					GeoActivityTO geo = (GeoActivityTO) ew.nextElement();
					GroupIdStatusId key = new GroupIdStatusId(in.intValue(), geo.statusId);
					Integer value = (Integer) groupIdStatusIdToCount.get(key);
					if (value == null) {
						groupIdStatusIdToCount.put(key, geo.count);
					} else {
						groupIdStatusIdToCount.put(key, geo.count + value.intValue());
					}
				}
			}
		}
	}

	private boolean checkForFakes(Hashtable fakedCounts) {
		Enumeration e = fakedCounts.keys();
		while (e.hasMoreElements()) {
			GroupIdStatusId gi = (GroupIdStatusId) e.nextElement();
			Integer l = (Integer) fakedCounts.get(gi);
			int c = getGroupStatusCountNonCashed(gi.groupId, gi.statusId);
			if (c != l.intValue())
				return false;

		}
		return true;
	}

	/**
	 * key of a group id and a status id
	 */
	class GroupIdStatusId implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Key object for the count tables; equals and hashCode compare both ids, so a freshly
		 * built key finds an entry stored under another instance.
		 */
		public GroupIdStatusId(int groupId, int statusId) {
			super();
			this.groupId = groupId;
			this.statusId = statusId;
		}

		private int groupId = -1;

		private int statusId = -1;

		public boolean equals(Object o) {
			if (o == null)
				return false;
			if (o instanceof GroupIdStatusId) {
				GroupIdStatusId ti = (GroupIdStatusId) o;
				return (ti.groupId == this.groupId && ti.statusId == this.statusId);
			} else {
				return false;
			}
		}

		public int hashCode() {
			// Shifts groupId into the upper bits and ORs in statusId, e.g. group 2, status 5 gives
			// 131077; equal keys always hash alike, as Hashtable lookups need.
			return groupId << 16 | statusId;
		}
	}

	public String toString() {
		// Longs are formatted as epoch milliseconds, with day and month names in the default
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat();
		sdf.applyPattern("EEEE', 'dd. MMMM yyyy 'um' HH:mm:ss");
		StringBuffer sb = new StringBuffer();
		sb.append("report: from " + sdf.format(new Long(reportDateFrom)) + " until " + sdf.format(new Long(reportDateUntil))
				+ " for customer " + customerName + "(" + customerId + ")\n");
		int ki = 0;
		if (groupGeoActivity != null)
			ki = groupGeoActivity.size();
		sb.append("- - - GroupGeoActivity - - - keys=" + ki + "\n");
		// The counter, group, user and state sections appear only when groupGeoActivity has at
		// least one key.
		if (ki > 0) {
			Enumeration e = groupGeoActivity.keys();
			int i = 0;
			while (e.hasMoreElements()) {
				Integer in = (Integer) e.nextElement();// groupID
				Enumeration ew = ((Vector) groupGeoActivity.get(in)).elements();
				while (ew.hasMoreElements()) {
					GeoActivityTO geo = (GeoActivityTO) ew.nextElement();
					sb.append("groupId=" + in.intValue() + " -> " + geo + "\n");
					i++;
				}
			}
			// Counts GeoActivityTO entries over all groups, not the number of groups.
			sb.append("VALUES=" + (i) + "\n");

			sb.append("ACTIVITIES=" + (noEntries) + "\n");
			sb.append("SUM OF ALL COUNTERS=" + (sumOfCounters) + "\n");
			sb.append("COUNTERS PER GROUP:" + "\n");
			Enumeration e0 = null;
			i = 0;
			if (sumOfCountersPerGroup != null)
				e0 = sumOfCountersPerGroup.keys();
			while (e0 != null && e0.hasMoreElements()) {
				Integer in = (Integer) e0.nextElement();// groupID
				sb.append("groupId=" + in.intValue() + " -> " + ((Integer) sumOfCountersPerGroup.get(in)).intValue() + "\n");
				i++;
			}
			sb.append("VALUES=" + (i) + "\n");
			e0 = null;
			i = 0;
			sb.append("GROUPS:" + "\n");
			if (groupData != null)
				e0 = groupData.keys();
			while (e0 != null && e0.hasMoreElements()) {
				Integer in = (Integer) e0.nextElement();// groupID
				sb.append("groupId=" + in.intValue() + " -> " + ((GroupTO) groupData.get(in)).toString() + "\n");
				i++;
			}
			sb.append("VALUES=" + (i) + "\n");
			e0 = null;
			i = 0;
			sb.append("USERS:" + "\n");
			if (userData != null)
				e0 = userData.keys();
			while (e0 != null && e0.hasMoreElements()) {
				Integer in = (Integer) e0.nextElement();// userId
				sb.append("userId=" + in.intValue() + " -> " + ((UserTO) userData.get(in)).toString() + "\n");
				i++;
			}
			sb.append("VALUES=" + (i) + "\n");
			e0 = null;
			i = 0;
			sb.append("STATES:" + "\n");
			if (statusData != null)
				e0 = statusData.keys();
			while (e0 != null && e0.hasMoreElements()) {
				Integer in = (Integer) e0.nextElement();// statusId
				sb.append("stateId=" + in.intValue() + " -> " + ((StatusTO) statusData.get(in)).getName() + "\n");
				i++;
			}
			sb.append("VALUES=" + (i));
		}
		return sb.toString();
	}
}
