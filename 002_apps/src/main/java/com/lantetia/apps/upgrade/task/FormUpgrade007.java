/*
 * Rewrites the dateFormat of every DATE field of a company so that it holds one of two patterns,
 * as upgrade step 104. upgrade pages through the fields 100 at a time in ascending id order. For
 * each page, updateDateFormat saves every field with the settings string returned by
 * getUpdatedSetting.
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
    return uv;
  }

  @Override
  public void upgrade(Long companyId, UpgradeVersion mv) {
    // Sorting by id keeps page boundaries stable while the loop walks to the last page.
    Pageable request = PageRequest.of(0, 100, Sort.by(Sort.Direction.ASC, "id"));
    Page<Field> fields;
    // The loop fetches, updates and then advances. It stops after the first page whose hasNext is
    // false, so a single page is processed exactly once.
    do {
      fields = formService.findFieldsByType(companyId, FieldTypeEnum.DATE.getType(), request);
      if (fields.hasContent()) {
        this.updateDateFormat(companyId, fields.getContent());
      }
      if (fields.hasNext()) {
        request = fields.nextPageable();
      }
    } while (fields.hasNext());
    logger.error("FormUpgrade007 executed successfully, version number = {}", uv.getVersion());
  }

  private void updateDateFormat(Long companyId, List<Field> fields) {
    for (Field field : fields) {
      String fieldSettings = getUpdatedSetting(field);
      field.setSettings(fieldSettings);
      // Every field is saved, even when its settings come back unchanged.
      formService.updateField(companyId, field);
    }
  }

  private static String getUpdatedSetting(Field field) {
    String setting = field.getSettings();
    try {
      final ObjectMapper mapper = new ObjectMapper();
      JsonNode json = mapper.readTree(setting);
      if(json != null && json.get("en") != null){
        ObjectNode en = (ObjectNode) json.get("en");
        String dateFormat = en.get("dateFormat").asText();
        // Only dd/MM/yyyy, compared without regard to case, stays day-first, and any other value
        // becomes MM/dd/yyyy. For example, DD/MM/YYYY turns into dd/MM/yyyy, and yyyy-MM-dd turns
        // into MM/dd/yyyy.
        dateFormat = DMY.equalsIgnoreCase(dateFormat) ? "dd/MM/yyyy" : "MM/dd/yyyy";
        en.put("dateFormat", dateFormat);
        setting = json.toString();
      }
    } catch (Exception e) {
      // Unparseable JSON, an en value that is not an object, or a missing dateFormat all end up
      // here, and the original settings string is returned.
      logger.error("Error in getUpdatedSetting, {}", e.getMessage());
    }
    return setting;
  }
}
