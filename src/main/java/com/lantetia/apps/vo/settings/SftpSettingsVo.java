package com.lantetia.apps.vo.settings;

import lombok.Getter;
import lombok.Setter;

/**
 * SFTP settings of the HRMS sync: whether it is on, the server, the account (the password stored
 * encrypted) and where the sync file lies.
 */
@Getter
@Setter
public class SftpSettingsVo {
	private Boolean enableHrmsSync;
	private String hostName;
	private String port;
	private String userName;
	private String password;
	/** True when the request carries a new password. */
	private Boolean changePassword;
	private String directory;
	private String fileName;

	/**
	 * Lombok names the Boolean getter getEnableHrmsSync; this adds the is-form as well. It returns
	 * null when the flag was never set.
	 */
	public Boolean isEnableHrmsSync() {
		return enableHrmsSync;
	}
}
