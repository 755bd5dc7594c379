package com.lantetia.apps.vo.settings;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Default visibility of new items (stored as JSON in a setting): for each choice (all users,
 * selected users, selected teams, the unit) whether it is offered (enabled) and whether it is the
 * default one.
 */
@Getter
@Setter
public class DefaultVisibilityVo {
	private Visibility all;
	private Visibility users;
	private Visibility teams;
	private Visibility unit;

	@Getter
	@Setter
	@NoArgsConstructor
	@AllArgsConstructor
	public static class Visibility {
		private boolean isDefault;
		private boolean enabled;

		/**
		 * Jackson reads these as the JSON property "default", not "isDefault"; "enabled" comes
		 * from the getter Lombok generates.
		 */
		public boolean isDefault() {
			return isDefault;
		}

		public void setDefault(boolean isDefault) {
			this.isDefault = isDefault;
		}
	}
}
