/*
 * Adds a configuration item to a Jira custom field that records which objective attribute the
 * field shows. The chosen attribute name is read from a setting keyed by SETTING_PREFIX plus the
 * custom field id. getConfigurationObject hands the full option list and that stored value to the
 * configuration screen, and getViewHtml turns the stored value back into its translated label
 * through OkrAttributeConfigItemOptions.
 */
package com.lantetia.apps.server.jira.customfields.config;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.util.I18nHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.util.Pair;

public class OkrAttributeConfigItem implements FieldConfigItemType {

    private final SettingService settingService;
    private final I18nHelper i18n;
    private final OkrAttributeConfigItemOptions itemOptions;
    private final CommonUtils commonUtils;

    /**
     * Map key under which getConfigurationObject puts the stored attribute, also returned by
     * getObjectKey.
     */
    public final static String OBJECT_KEY = "attributename";

    public final static String SETTING_PREFIX = "OBJ_ATTR_CONFIG_";


    public OkrAttributeConfigItem(SettingService settingService,
                                  I18nHelper i18n,
                                  OkrAttributeConfigItemOptions itemOptions,
                                  CommonUtils commonUtils) {
        this.settingService = settingService;
        this.i18n = i18n;
        this.itemOptions = itemOptions;
        this.commonUtils = commonUtils;
    }

    @Override
    public String getBaseEditUrl() {
        String pluginKey = commonUtils.getPluginKey();
        // Splits the plugin key on dots and takes the second part as a capitalised suffix: for a
        // key x.y.z the URL is x.y.z/UREditObjAttrConfigY.jspa, and a key with no dot gives
        // x/UREditObjAttrConfig.jspa.
        String[] arr = StringUtils.split(pluginKey, "\\.");
        String suffix = arr != null && arr.length > 1 ? arr[1] : "";

        return pluginKey + "/UREditObjAttrConfig" + StringUtils.capitalize(suffix) + ".jspa";
    }

    @Override
    public Object getConfigurationObject(Issue issue, FieldConfig fieldConfig) {

        Map<String, Object> result = new HashMap<>();

        //option list
        result.put("attributeOptions", itemOptions.getOptions());

        //user configured value
        result.put(getObjectKey(), getAttribute(fieldConfig.getCustomField().getId()));

        return result;
    }

    private String getAttribute(String customFieldId) {
        //get attribute from settings
        String settingKey = SETTING_PREFIX + customFieldId;

        Optional<Setting> settingOpt = settingService.findByKey(null, settingKey);
        return settingOpt.map(Setting::getValue).orElse(null);
    }

    @Override
    public String getDisplayName() {
        return i18n.getText("com.lantetia.apps.okrs.custom.field.config.name");
    }

    @Override
    public String getDisplayNameKey() {
        return i18n.getText("com.lantetia.apps.okrs.custom.field.config.name");
    }

    @Override
    public String getObjectKey() {
        return OBJECT_KEY;
    }

    @Override
    public String getViewHtml(FieldConfig fieldConfig, FieldLayoutItem fieldLayoutItem) {
        String key = getAttribute(fieldConfig.getCustomField().getId());
        return getOptionDisplay(key);
    }

    private String getOptionDisplay(String value) {
        // Returns the label whose attribute name equals the stored value, or an empty string when
        // nothing matches, which includes the case of no stored setting.
        for (Pair<String, String> o : itemOptions.getOptions()) {
            if (o.getFirst().equals(value)) {
                return o.getSecond();
            }
        }
        return "";
    }
}
