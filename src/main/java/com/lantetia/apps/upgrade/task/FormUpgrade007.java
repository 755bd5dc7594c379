/*
 * Normalizes the dateFormat of each date-type form field of a company, as upgrade step version
 * 104. upgrade walks the company's date fields 100 at a time in ascending id order and hands each
 * page to updateDateFormat. updateDateFormat rewrites each field's settings JSON through
 * getUpdatedSetting and saves the field.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class FormUpgrade007 extends UpgradeTask {
    private static Logger logger = LoggerFactory.getLogger(FormUpgrade007.class);
    private UpgradeVersion uv = UpgradeVersion.valueOf(104);
    private final FormService formService;
    private static final String DMY = "dd/MM/yyyy";

    @Inject
    public FormUpgrade007(FormService formService) {
        this.formService = formService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // Each pass fetches a page and updates its fields, then moves to nextPageable only while
        // hasNext is true, so the last page ends the loop.
        Pageable request = PageRequest.of(0, 100, Sort.by(Sort.Direction.ASC, "id"));
        Page<Field> fields;
        do {
            fields = formService.findFieldsByType(companyId, FieldTypeEnum.DATE.getType(), request);
            if (fields.hasContent()) {
                updateDateFormat(companyId, fields.getContent());
            }
            if (fields.hasNext())
                request = fields.nextPageable();
        } while (fields.hasNext());
        logger.error("FormUpgrade007 executed successfully, version number = {}", uv.getVersion());
    }

    private void updateDateFormat(Long companyId, List<Field> fields) {
        // Every field on the page is saved, even when getUpdatedSetting returned its settings
        // unchanged.
        for (Field field : fields) {
            String fieldSettings = getUpdatedSetting(field);
            field.setSettings(fieldSettings);
            formService.updateField(companyId, field);
        }
    }

    /**
     * Returns the settings text with en.dateFormat set to dd/MM/yyyy when it already equals that
     * pattern ignoring case, and to MM/dd/yyyy otherwise. For example, DD/MM/YYYY becomes
     * dd/MM/yyyy, while yyyy-MM-dd becomes MM/dd/yyyy. Text that does not parse or lacks en is
     * returned as it was. An en without dateFormat also comes back unchanged, through the caught
     * exception.
     */
    private static String getUpdatedSetting(Field field) {
        String setting = field.getSettings();
        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode json = mapper.readTree(setting);
            if (json != null && json.get("en") != null) {
                ObjectNode en = (ObjectNode) json.get("en");
                String dateFormat = en.get("dateFormat").asText();
                dateFormat = DMY.equalsIgnoreCase(dateFormat) ? DMY : "MM/dd/yyyy";
                en.put("dateFormat", dateFormat);
                setting = json.toString();
            }
        } catch (Exception e) {
            logger.error("Error in getUpdatedSetting, {}", e.getMessage());
        }
        return setting;
    }
}
