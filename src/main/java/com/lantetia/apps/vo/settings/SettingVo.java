/*
 * Setting held as a value object, with getters and setters generated by Lombok; the constructors
 * differ only in how many fields they fill.
 */
package com.lantetia.apps.vo.settings;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.vo.AuditableVo;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Value-object form of a Setting: one key and its text value for a company.
 */
@Getter
@Setter
public class SettingVo extends AuditableVo implements Setting {

	private static final long serialVersionUID = 1825374310958735921L;

	private Long id;
	private Long companyId;
	private String key;
	private String value;

	public SettingVo() {
		super();
	}

	/**
	 * Delegates to the four-argument constructor with a null id, so the audit fields keep
	 * AuditableVo's defaults.
	 */
	public SettingVo(Long companyId, String key, String value) {
		this(null, companyId, key, value);
	}

	public SettingVo(Long id, Long companyId, String key, String value) {
		super();
		this.id = id;
		this.companyId = companyId;
		this.key = key;
		this.value = value;
	}

	public SettingVo(Long id, Long companyId, String key, String value, String createdBy, Date created,
			String modifiedBy, Date modified) {
		// Also fills the created and modified data through AuditableVo's constructor before
		// setting the row's own fields.
		super(createdBy, created, modifiedBy, modified);
		this.id = id;
		this.companyId = companyId;
		this.key = key;
		this.value = value;
	}
}
