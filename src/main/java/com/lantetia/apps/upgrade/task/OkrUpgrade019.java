/*
 * Removes a company's OKR custom field values that hold nothing for their field type. upgrade
 * loads the values, reads the type of each one's custom field, and hard-deletes through
 * CustomFieldService those whose type-specific column is empty. getFieldTextValue supplies the
 * text to test for the two text types. Values of types the switch does not list are kept, and the
 * whole pass runs in one transaction.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.OkrCustomFieldConverterConfig;
import com.lantetia.apps.enums.CustomFieldTypeEnum;
import com.lantetia.apps.persistence.dao.objective.CustomFieldDao;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.service.CustomFieldService;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.BeanCreator;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class OkrUpgrade019 extends UpgradeTask {
	private static Logger logger = LoggerFactory.getLogger(OkrUpgrade019.class);
	private UpgradeVersion uv = UpgradeVersion.valueOf(142);

	private final CustomFieldService<CustomField> customFieldService;
	private final AdfRenderService adfRenderService;

	@Inject
	public OkrUpgrade019(CustomFieldService<CustomField> customFieldService, AdfRenderService adfRenderService) {
		this.customFieldService = customFieldService;
		this.adfRenderService = adfRenderService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	@Transactional
	public void upgrade(Long companyId, UpgradeVersion mv) {
		CustomFieldDao<CustomField, CustomFieldOption> customFieldDao = BeanCreator.getBean(CustomFieldDao.class);
		OkrCustomFieldConverterConfig ocfConfig = new OkrCustomFieldConverterConfig();
		ocfConfig.setCustFieldConverterConfig(new CustomFieldConverterConfig());
		// Only the company id and the converter config are given; every other lookup argument is
		// null.
		List<OkrCustomField> ocfList = customFieldDao.findOkrCustomFieldsByAnyOfObjIdKrIdCfId(companyId, null, null,
				null, null, ocfConfig);
		for (OkrCustomField ocf : ocfList) {
			String textValue = getFieldTextValue(ocf);
			CustomFieldTypeEnum type = CustomFieldTypeEnum.getByValue(ocf.getCustomField().getType());
			switch (type) {
			case SINGLE_LINE_TEXT:
			case MULTI_LINE_TEXT:
				// Blank means null, empty or only whitespace. For multi-line text this is checked
				// on the rendered text, not on the stored JSON.
				if (StringUtils.isBlank(textValue)) {
					customFieldService.hardDeleteOkrCustomField(companyId, ocf.getId());
				}
				break;
			case SINGLE_SELECT_LIST:
			case MULTI_SELECT_LIST:
			case SINGLE_USER_PICKER:
			case MULTI_USER_PICKER:
				// These four types are judged by the long column alone, so a null there counts as
				// no stored selection and the row is deleted.
				if (ocf.getLongValue() == null) {
					customFieldService.hardDeleteOkrCustomField(companyId, ocf.getId());
				}
				break;
			case NUMBER:
				// A stored value of zero is not null, so it is kept; only a missing number is
				// removed.
				if (ocf.getDoubleValue() == null) {
					customFieldService.hardDeleteOkrCustomField(companyId, ocf.getId());
				}
				break;
			case DATE_PICKER:
				if (ocf.getDatetimeValue() == null) {
					customFieldService.hardDeleteOkrCustomField(companyId, ocf.getId());
				}
				break;
			// Any other type is left untouched, whatever its columns hold.
			default:
				break;
			}
		}
		logger.error("Upgrade task {} executed successfully", getUpgradeVersion().getVersion());
	}

	/**
	 * Multi-line text is stored as JSON, so a value with no readable text would not look blank
	 * until jsonToText renders it. Null and empty strings skip the conversion and come back
	 * unchanged, and the caller then treats them as blank. Other types return the raw string
	 * value.
	 */
	private String getFieldTextValue(OkrCustomField ocf) {
		String textValue = ocf.getStringValue();
		if ((CustomFieldTypeEnum.MULTI_LINE_TEXT.value() == ocf.getCustomField().getType())
				&& (!StringUtils.isEmpty(ocf.getStringValue()))) {
			textValue = adfRenderService.jsonToText(ocf.getStringValue());
		}
		return textValue;
	}
}
