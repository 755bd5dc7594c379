// Stand-in for the host's avatar: an id, and the sizes avatars come in.
package com.atlassian.jira.avatar;

public class Avatar {
	private final Long id;

	public Avatar(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}

	public enum Size {
		SMALL(16), NORMAL(24), MEDIUM(32), LARGE(48);

		private final int pixels;

		Size(int pixels) {
			this.pixels = pixels;
		}

		public int getPixels() {
			return pixels;
		}
	}
}
