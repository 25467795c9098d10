/*
 * Models a version as major, minor and build numbers with an optional revision, parses dotted
 * strings into it, formats it and orders versions against each other. Ordering and equality use
 * only major, minor and build; the revision appears only in getVersionLine. VERSION_IMPL is a
 * fixed instance that carries a revision, while SERVER_VERSION is a mutable static that starts as
 * null and is never assigned in this class.
 */
package de.zaldevex.telco.voip.protocol;

import com.elvirix.obfuscated.StringUtils;

import de.zaldevex.telco.util.NoObfuscate;

public class PTTVersion implements NoObfuscate {

	/**
	 * A revision of 0 counts as unset, so a real revision 0 cannot be told apart from none and
	 * makes getRevision throw.
	 */
	public static final int REVISION_UNKNOWN = 0;
	public static final PTTVersion VERSION_IMPL = new PTTVersion(2, 1, 29,
			10068);
	public static PTTVersion SERVER_VERSION = null;

	private int versionMajor;
	private int versionMinor;
	private int versionBuild;
	private int revision = REVISION_UNKNOWN;

	public PTTVersion(int maj, int min, int build) {
		super();
		this.versionMajor = maj;
		this.versionMinor = min;
		this.versionBuild = build;
	}

	public PTTVersion(int maj, int min, int build, int revision) {
		this(maj, min, build);
		this.revision = revision;
	}

	/**
	 * Accepts one to three dot-separated numeric parts, and a missing minor or build becomes 0, so
	 * "2.1" gives 2.1.0. More than three parts throws IllegalArgumentException, and a non-numeric
	 * part throws NumberFormatException from parseInt. The result never has a revision.
	 */
	public static PTTVersion buildVersion(String versionString) {
		String[] major_minor_build = StringUtils.split(versionString, ".");

		if (major_minor_build.length > 3 || major_minor_build.length <= 0) {
			throw new IllegalArgumentException("Version String invalid: "
					+ versionString);
		}
		int maj = Integer.parseInt(major_minor_build[0]);
		int min = major_minor_build.length >= 2 ? Integer
				.parseInt(major_minor_build[1]) : 0;
		int build = major_minor_build.length >= 3 ? Integer
				.parseInt(major_minor_build[2]) : 0;
		return new PTTVersion(maj, min, build);
	}

	public int getVersionMajor() {
		return versionMajor;
	}

	public int getVersionMinor() {
		return versionMinor;
	}

	public int getVersionBuild() {
		return versionBuild;
	}

	public boolean hasRevision() {
		return revision != REVISION_UNKNOWN;
	}

	/**
	 * Throws instead of returning 0, so callers must check hasRevision first, as getVersionLine
	 * does.
	 */
	public int getRevision() {
		if (!hasRevision()) {
			throw new IllegalStateException("software revision unknown");
		}
		return revision;
	}

	public String getVersionString() {
		StringBuffer b = new StringBuffer();
		b.append(versionMajor);
		b.append(".");
		b.append(versionMinor);
		b.append(".");
		b.append(versionBuild);
		return b.toString();
	}

	public String getVersionLine() {
		StringBuffer b = new StringBuffer();
		b.append("Ver.: ");
		b.append(versionMajor);
		b.append(".");
		b.append(versionMinor);
		b.append(".");
		b.append(versionBuild);
		if (hasRevision()) {
			b.append(" (Rev.: ");
			b.append(getRevision());
			b.append(")");
		}
		return b.toString();
	}

	public String toString() {
		return getVersionString();
	}

	/**
	 * Compares lexicographically. A lower major decides at once; minor counts only when the majors
	 * match, and build only when major and minor both match. For example, 2.1.29 against 2.2.0 has
	 * equal majors and 1 < 2, so it is true. 3.0.0 against 2.9.9 matches no branch, so it is
	 * false.
	 */
	public boolean lowerThan(PTTVersion v) {
		return versionMajor < v.versionMajor ? true
				: versionMinor < v.versionMinor
						&& versionMajor == v.versionMajor ? true
						: versionBuild < v.versionBuild
								&& versionMajor == v.versionMajor
								&& versionMinor == v.versionMinor;
	}

	/**
	 * Because equals ignores the revision, 2.1.29 with revision 5 is lower-or-equal to 2.1.29 with
	 * no revision.
	 */
	public boolean lowerEqualsThan(PTTVersion v) {
		return lowerThan(v) || equals(v);
	}

	public boolean greaterThan(PTTVersion v) {
		return versionMajor > v.versionMajor ? true
				: versionMinor > v.versionMinor
						&& versionMajor == v.versionMajor ? true
						: versionBuild > v.versionBuild
								&& versionMajor == v.versionMajor
								&& versionMinor == v.versionMinor;
	}

	public boolean greaterEqualsThan(PTTVersion v) {
		return greaterThan(v) || equals(v);
	}

	/**
	 * The string overloads parse through buildVersion, so they throw on strings that buildVersion
	 * rejects.
	 */
	public boolean greaterThan(String end) {
		return greaterThan(buildVersion(end));
	}

	public boolean lowerThan(String end) {
		return lowerThan(buildVersion(end));
	}

	/**
	 * The revision is ignored. Any argument that is not a PTTVersion, including null, gives false.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof PTTVersion)) {
			return false;
		}
		PTTVersion v = (PTTVersion) obj;
		return versionMajor == v.versionMajor
				&& versionMinor == v.versionMinor
				&& versionBuild == v.versionBuild;
	}

	public boolean greaterEqualsThan(String end) {
		return greaterEqualsThan(buildVersion(end));
	}

	public boolean lowerEqualsThan(String end) {
		return lowerEqualsThan(buildVersion(end));
	}

}
