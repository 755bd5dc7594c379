/*
 * Builds the selectable objective attributes for the custom field configuration, pairing each
 * OkrAttributesEnum attribute name with its label translated through I18nHelper.
 * OkrAttributeConfigItem reads this list both to offer the choices and to map a stored attribute
 * name back to its label.
 */
package com.lantetia.apps.server.jira.customfields.config;

import com.atlassian.jira.util.I18nHelper;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class OkrAttributeConfigItemOptions {

    private final List<Pair<String, String>> options = new ArrayList<>();

    private final I18nHelper i18n;

    @Inject
    public OkrAttributeConfigItemOptions(I18nHelper i18n) {
        this.i18n = i18n;
    }

    public List<Pair<String, String>> getOptions() {
        // When the list is found empty it is filled under its own lock with all twelve attributes,
        // one each; labels are translated at that moment, and the same strings are returned on
        // every later call.
        if (options.isEmpty()) {
            synchronized (options) {
                // The order of these additions, not the enum's declaration order, decides the
                // order of the returned list: CONF_SCORE comes before CONF_STATUS, and STATUS
                // comes after PROGRESS.
                options.add(Pair.of(OkrAttributesEnum.ID.getAttribute(), i18n.getText(OkrAttributesEnum.ID.getLabelKey())));
                options.add(Pair.of(OkrAttributesEnum.TITLE.getAttribute(), i18n.getText(OkrAttributesEnum.TITLE.getLabelKey())));
                options.add(Pair.of(OkrAttributesEnum.LEVEL.getAttribute(), i18n.getText(OkrAttributesEnum.LEVEL.getLabelKey())));
                options.add(Pair.of(OkrAttributesEnum.START_DATE.getAttribute(), i18n.getText(OkrAttributesEnum.START_DATE.getLabelKey())));
                options.add(Pair.of(OkrAttributesEnum.DUE_DATE.getAttribute(), i18n.getText(OkrAttributesEnum.DUE_DATE.getLabelKey())));
                options.add(Pair.of(OkrAttributesEnum.CONF_SCORE.getAttribute(), i18n.getText(OkrAttributesEnum.CONF_SCORE.getLabelKey())));
                options.add(Pair.of(OkrAttributesEnum.CONF_STATUS.getAttribute(), i18n.getText(OkrAttributesEnum.CONF_STATUS.getLabelKey())));
                options.add(Pair.of(OkrAttributesEnum.PROGRESS.getAttribute(), i18n.getText(OkrAttributesEnum.PROGRESS.getLabelKey())));
                options.add(Pair.of(OkrAttributesEnum.STATUS.getAttribute(), i18n.getText(OkrAttributesEnum.STATUS.getLabelKey())));
                options.add(Pair.of(OkrAttributesEnum.CYCLE_ID.getAttribute(), i18n.getText(OkrAttributesEnum.CYCLE_ID.getLabelKey())));
                options.add(Pair.of(OkrAttributesEnum.CYCLE_NAME.getAttribute(), i18n.getText(OkrAttributesEnum.CYCLE_NAME.getLabelKey())));
                options.add(Pair.of(OkrAttributesEnum.CYCLE_STATUS.getAttribute(), i18n.getText(OkrAttributesEnum.CYCLE_STATUS.getLabelKey())));
            }
        }
        return options;
    }
}
