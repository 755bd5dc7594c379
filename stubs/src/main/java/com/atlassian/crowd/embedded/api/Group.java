// Stand-in for the user directory's group: a group name, ordered by name.
package com.atlassian.crowd.embedded.api;

public final class Group implements Comparable<Group> {
	private final String name;

	public Group(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public int compareTo(Group other) {
		return name.compareToIgnoreCase(other.name);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Group && ((Group) o).name.equalsIgnoreCase(name);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
