/*
 * Defines a fixed, ordered set of XNode release versions as constants and compares them by the
 * order in which they are declared, not by their numeric parts. Each constant takes a sequence
 * number from a shared static counter when it is built. Equality, hashing and the less/greater
 * tests all use only that number. The four numeric parts serve display and the accessors. The
 * constructor is private, so new versions are added only here.
 */
package com.calvodex.dataengine.xnode;

public final class Version
{
	/**
	 * Declaration order is version order. XNODE_1000 gets sequence 0 and each following constant
	 * one more, so XNODE_1016 (7) is less than XNODE_1100 (8). A new release must be declared
	 * after the last one to compare as newer.
	 */
	public static final Version XNODE_1000 = new Version(1, 0, 0, 1000);
	public static final Version XNODE_1010 = new Version(1, 0, 1, 1010);
	public static final Version XNODE_1011 = new Version(1, 0, 1, 1011);
	public static final Version XNODE_1012 = new Version(1, 0, 1, 1012);
	public static final Version XNODE_1013 = new Version(1, 0, 1, 1013);
	public static final Version XNODE_1014 = new Version(1, 0, 1, 1014);
	public static final Version XNODE_1015 = new Version(1, 0, 1, 1015);
	public static final Version XNODE_1016 = new Version(1, 0, 1, 1016);
	public static final Version XNODE_1100 = new Version(1, 1, 0, 1100);
	public static final Version XNODE_1101 = new Version(1, 1, 0, 1101);
	public static final Version XNODE_1102 = new Version(1, 1, 0, 1102);
	public static final Version XNODE_1103 = new Version(1, 1, 0, 1103);
	public static final Version XNODE_1104 = new Version(1, 1, 0, 1104);
	public static final Version XNODE_1105 = new Version(1, 1, 0, 1105);
	public static final Version XNODE_1106 = new Version(1, 1, 0, 1106);
	public static final Version XNODE_1107 = new Version(1, 1, 0, 1107);
	public static final Version XNODE_1108 = new Version(1, 1, 0, 1108);
	public static final Version XNODE_1200 = new Version(1, 2, 0, 1200);
	public static final Version XNODE_1201 = new Version(1, 2, 0, 1201);
	public static final Version XNODE_1202 = new Version(1, 2, 0, 1202);
	public static final Version XNODE_1203 = new Version(1, 2, 0, 1203);
	public static final Version XNODE_1204 = new Version(1, 2, 0, 1204);
	public static final Version XNODE_1205 = new Version(1, 2, 0, 1205);
	public static final Version XNODE_1206 = new Version(1, 2, 0, 1206);
	public static final Version XNODE_1207 = new Version(1, 2, 0, 1207);
	public static final Version XNODE_1300 = new Version(1, 3, 0, 1300);
	public static final Version XNODE_1301 = new Version(1, 3, 0, 1301);
	public static final Version XNODE_1302 = new Version(1, 3, 0, 1302);
	public static final Version XNODE_1303 = new Version(1, 3, 0, 1303);
	public static final Version XNODE_1304 = new Version(1, 3, 0, 1304);
	public static final Version XNODE_1305 = new Version(1, 3, 0, 1305);

	/**
	 * Nothing computes this, so it has to be pointed at the newest constant whenever one is added.
	 */
	public static final Version LATEST = XNODE_1305;

	private final int major;
	private final int minor;
	private final int revision;
	private final int build;

	/**
	 * Set only in the constructor, and then the sole identity that equals, hashCode and the
	 * comparisons look at.
	 */
	private int seqNumber;
	/**
	 * Static initializers run in textual order, so the constants above take 0 to 30 before this
	 * initializer sets counter back to 0. A constant declared below this line would start again at
	 * 0 and collide.
	 */
	private static int counter = 0;

	private Version(int major, int minor, int revision, int build)
	{
		this.major = major;
		this.minor = minor;
		this.revision = revision;
		this.build = build;
		// The number is taken before validation. The checks below allow major 0 to 255, minor and
		// revision 0 to 9, and any non-negative build. Because every instance is built in a static
		// initializer, a failing check makes the class itself fail to load.
		this.seqNumber = counter++;

		if(major > 255 || major < 0)
			throw new IllegalArgumentException("Illegal major version: " + major);
		if(minor > 9 || minor < 0)
			throw new IllegalArgumentException("Illegal minor version: " + minor);
		if(revision > 9 || revision < 0)
			throw new IllegalArgumentException("Illegal revision version: " + revision);
		if(build < 0)
			throw new IllegalArgumentException("Illegal build number: " + build);
	}

	public int majorVersion()
	{
		return major;
	}

	public int minorVersion()
	{
		return minor;
	}

	public int revisionVersion()
	{
		return revision;
	}

	public int buildNumber()
	{
		return build;
	}

	public int seqNumber()
	{
		return seqNumber;
	}

	@Override
	public String toString()
	{
		// For XNODE_1305 this yields "DataEngine-XNode 1.3.0 (1305)", and toMinString below yields
		// "DE-XNode_1305".
		return String.format("DataEngine-XNode %d.%d.%d (%d)", major, minor, revision, build);
	}

	public String toMinString()
	{
		return String.format("DE-XNode_%d", build);
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == null || (!(o instanceof Version)))
		{
			return false;
		}
		// XNODE_1010 and XNODE_1011 share 1.0.1 but are not equal, because only their sequence
		// numbers (1 and 2) are compared.
		return (((Version)o).seqNumber() == seqNumber());
	}

	@Override
	public int hashCode()
	{
		return	seqNumber;
	}

	public boolean isLessThan(Version version)
	{
		// Compares declaration order, not build numbers. A null argument throws
		// NullPointerException on the dereference.
		return (this.seqNumber() < version.seqNumber());
	}

	public boolean isGreaterThan(Version version)
	{
		return (this.seqNumber() > version.seqNumber());
	}

	public static void main(String[] args)
	{
		System.out.println(LATEST.toString());
	}

}
