/*
 * Jira admin action that stores which objective attribute a custom field maps to. A submitted
 * attributeName is first checked against the option keys. doExecute loads the value stored under
 * OBJ_ATTR_CONFIG_ plus the field id if none was submitted, and saves any non-blank value under
 * that key. It then redirects to the field's configuration page if Save was pressed, or else shows
 * the form again, where isSelected marks the current option.
 */
package com.lantetia.apps.server.jira.customfields.actions;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.jira.customfields.config.OkrAttributeConfigItemOptions;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.vo.settings.SettingVo;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.admin.customfields.AbstractEditConfigurationItemAction;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.util.Pair;

public class UREditObjAttrConfig extends AbstractEditConfigurationItemAction {
	private static final long serialVersionUID = -2212535742922923990L;
	private String attributeName;

	private final SettingService settingService;

	private final OkrAttributeConfigItemOptions itemOptions;

	private final I18nHelper i18n;

	private final String formAction;

	@Inject
	protected UREditObjAttrConfig(final ManagedConfigurationItemService managedConfigurationItemService,
			SettingService settingsService,
			final OkrAttributeConfigItemOptions itemOptions, final I18nHelper i18n) {
		super(managedConfigurationItemService);
		this.settingService = settingsService;
		this.itemOptions = itemOptions;
		this.i18n = i18n;
		formAction = "UREditObjAttrConfig.jspa";
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public List<Pair<String, String>> getOptions() {
		return itemOptions.getOptions();
	}

	/**
	 * False for a null attribute name, so no option is marked before a value is known.
	 */
	public boolean isSelected(String optValue) {
		return getAttributeName() != null && getAttributeName().equals(optValue);
	}

	@Override
	protected void doValidation() {

		// A null name means nothing was submitted, so there is nothing to check.
		if (this.getAttributeName() == null) {
			return;
		}

		boolean valid = false;
		for (Pair<String, String> o : itemOptions.getOptions()) {
			// Only the first element of each pair is compared, so the submitted value must equal
			// an option key, not its label.
			if (o.getFirst().equals(this.getAttributeName())) {
				valid = true;
				break;
			}
		}

		if (!valid) {
			addErrorMessage(i18n.getText("com.lantetia.apps.okrs.custom.field.config.invalid.option"));
		}
	}

	@Override
	protected String doExecute() throws Exception {

		if (this.getAttributeName() == null) {
			this.setAttributeName(getAttribute(getCustomField().getId()));
		}

		// A blank value is not saved; a value just loaded from settings is written back unchanged.
		if (StringUtils.isNotBlank(this.getAttributeName())) {
			SettingVo setting = new SettingVo(null, "OBJ_ATTR_CONFIG_" + getCustomField().getId(),
					getAttributeName());
			settingService.save(null, setting);
		}

		// Redirects only when the Save parameter is exactly "Save"; any other request shows the
		// form again through INPUT.
		String save = getHttpRequest().getParameter("Save");
		if (save != null && save.equals("Save")) {
			setReturnUrl(
					"/secure/admin/ConfigureCustomField!default.jspa?customFieldId=" + this.getFieldConfig().getCustomField().getIdAsLong().toString());
			// With a return URL set, the redirect goes there and the default passed here is not
			// used.
			return getRedirect("not used");
		}

		return INPUT;
	}
	
	private String getAttribute(String customFieldId) {

		String settingKey = "OBJ_ATTR_CONFIG_" + customFieldId;

		Optional<Setting> settingOpt = settingService.findByKey(null, settingKey);
		// Returns null when no setting exists for the field.
		return settingOpt.map(Setting::getValue).orElse(null);
	}
	
	public String getFormAction() {
		return formAction;
	}
}
