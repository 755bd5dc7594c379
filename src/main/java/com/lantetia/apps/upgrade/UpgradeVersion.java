/*
 * Holds an int upgrade version and compares it numerically with another one. valueOf builds a new
 * instance on each call, so versions must be compared with these methods or compareTo, not by
 * reference.
 */
package com.lantetia.apps.upgrade;

public class UpgradeVersion implements Comparable<UpgradeVersion> {
	private Integer version;

	private UpgradeVersion(int version) {
		this.version = version;
	}

	public static UpgradeVersion valueOf(int version) {
		return new UpgradeVersion(version);
	}

	public int getVersion() {
		return this.version;
	}

	public boolean isOlderThan(UpgradeVersion mv) {
		return this.version < mv.getVersion() ? true : false;
	}

	public boolean isNewerThan(UpgradeVersion mv) {
		return this.version > mv.getVersion() ? true : false;
	}

	public boolean isSame(UpgradeVersion mv) {
		return this.version == mv.getVersion() ? true : false;
	}

	@Override
	public int compareTo(UpgradeVersion o) {
		return version.compareTo(o.version);
	}
}
