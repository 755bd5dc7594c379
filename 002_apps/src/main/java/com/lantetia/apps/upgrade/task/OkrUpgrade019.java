/*
 * Removes stored OKR custom field values that hold nothing. upgrade loads the company's OKR custom
 * field rows with the objective, key result and custom field filters all left null. For each row
 * it reads the column that matches the field type and calls hardDeleteOkrCustomField when that
 * column is empty. Multi-line text is stored as JSON, so getFieldTextValue renders it to plain
 * text first, and the blank test runs on the rendered text. The loop runs inside one Spring
 * transaction opened by @Transactional.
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

/**
 * This class is responsible for hard deleting all OKR Custom Field values which are empty
 *
 */
@Component
public class OkrUpgrade019 extends UpgradeTask {
    private static Logger logger = LoggerFactory.getLogger(OkrUpgrade019.class);
    private UpgradeVersion uv = UpgradeVersion.valueOf(142);

    /**
     * customFieldService performs every deletion; adfRenderService is used only to render
     * multi-line text into plain text.
     */
    private final CustomFieldService<CustomField> customFieldService;
    private final AdfRenderService adfRenderService;

    @Inject
    public OkrUpgrade019(CustomFieldService<CustomField> customFieldService, AdfRenderService adfRenderService) {
        this.customFieldService = customFieldService;
        this.adfRenderService = adfRenderService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    @Transactional
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // The DAO is looked up through BeanCreator when the task runs, instead of being injected
        // like the two services.
        CustomFieldDao<CustomField, CustomFieldOption> customFieldDao = BeanCreator.getBean(CustomFieldDao.class);
        OkrCustomFieldConverterConfig ocfConfig = new OkrCustomFieldConverterConfig();
        ocfConfig.setCustFieldConverterConfig(new CustomFieldConverterConfig());
        List<OkrCustomField> ocfList = customFieldDao.findOkrCustomFieldsByAnyOfObjIdKrIdCfId(
                companyId, null, null, null, null, ocfConfig);

        for(OkrCustomField ocf: ocfList) {
            // Computed for every row but read only in the two text cases of the switch below.
            String textValue = getFieldTextValue(ocf);
            CustomFieldTypeEnum type = CustomFieldTypeEnum.getByValue(ocf.getCustomField().getType());
            // Field types with no case here fall out of the switch, so their rows are kept
            // whatever they hold.
            switch (type) {
                // isBlank treats null, empty and whitespace-only text as blank, so a single-line
                // value of three spaces is deleted while " a " is kept.
                case SINGLE_LINE_TEXT:
                case MULTI_LINE_TEXT:
                    // check whether data is blank
                    if(StringUtils.isBlank(textValue))
                        customFieldService.hardDeleteOkrCustomField(companyId, ocf.getId());
                    break;
                // Select lists and user pickers keep their value in the long column; only a null
                // there leads to deletion.
                case SINGLE_SELECT_LIST:
                case MULTI_SELECT_LIST:
                case SINGLE_USER_PICKER:
                case MULTI_USER_PICKER:
                    // check long value is null
                    if(ocf.getLongValue() == null)
                        customFieldService.hardDeleteOkrCustomField(companyId, ocf.getId());
                    break;
                case NUMBER:
                    // check double value is null
                    if(ocf.getDoubleValue() == null)
                        customFieldService.hardDeleteOkrCustomField(companyId, ocf.getId());
                    break;
                case DATE_PICKER:
                    // check datetime value is null
                    if(ocf.getDatetimeValue() == null)
                        customFieldService.hardDeleteOkrCustomField(companyId, ocf.getId());
                    break;
            }
        }

        logger.error("Upgrade task {} executed successfully", getUpgradeVersion().getVersion());
    }

    /**
     * Get Text Value for Multi Line also for Text Field
     *
     */
    private String getFieldTextValue(OkrCustomField ocf) {
        String textValue = ocf.getStringValue();
        // The isEmpty guard keeps null and empty strings away from jsonToText, and single-line
        // text is returned exactly as stored.
        if(CustomFieldTypeEnum.MULTI_LINE_TEXT.value() == ocf.getCustomField().getType() && !StringUtils.isEmpty(ocf.getStringValue())) {
            textValue = adfRenderService.jsonToText(ocf.getStringValue());
        }
        return textValue;
    }
}
