/*
 * Turns ObjectiveCycle persistence entities into ObjectiveCycleBean transfer objects for the REST
 * layer. build copies the plain fields and converts the numeric status into a translated label. It
 * resolves the creator and modifier keys into short user beans through UserService, Jira's
 * UserManager and UserBeanBuilder, and flattens the JSON grading setting into a type label plus a
 * comma-joined values string. The two buildObjectiveCycles overloads wrap build and add Jira's
 * configured date-time and date formats, either to an ObjectiveCycleBaseBean holding a list of
 * cycles or to a single cycle bean.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.GradingTypeEnum;
import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBeanBuilder;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveCycleBeanBuilder {
    private final static Logger LOGGER = LoggerFactory.getLogger(ObjectiveCycleBeanBuilder.class);

    private final I18n i18n;
    private final UserService userService;
    private final UserBeanBuilder userBeanBuilder;
    private final UserManager userManager;

    public ObjectiveCycleBeanBuilder(I18n i18n, UserService userService, UserBeanBuilder userBeanBuilder, UserManager userManager) {
        this.i18n = i18n;
        this.userService = userService;
        this.userBeanBuilder = userBeanBuilder;
        this.userManager = userManager;
    }

    /**
     * A null or empty input still yields a base bean, with an empty cycle list but both format
     * strings filled.
     */
    public ObjectiveCycleBaseBean buildObjectiveCycles(List<ObjectiveCycle> objectiveCycles) {
        List<ObjectiveCycleBean> objectiveCycleBeans = new ArrayList<>();
        if (objectiveCycles != null && !objectiveCycles.isEmpty()) {
            for (ObjectiveCycle objectiveCycle : objectiveCycles) {
                // Only cycles whose deleted flag is exactly Boolean.FALSE are kept; a null flag is
                // skipped just like true.
                if(Boolean.FALSE.equals(objectiveCycle.getIsDeleted())) {
                    ObjectiveCycleBean objectiveCycleBean = build(objectiveCycle);

                    objectiveCycleBeans.add(objectiveCycleBean);
                }
            }
        }
        ObjectiveCycleBaseBean obj =new ObjectiveCycleBaseBean();
        
        // Reads Jira's look-and-feel format properties; getDefaultBackedString falls back to the
        // default properties when no override is set.
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
        obj.setDateTimeFormat(dateTimeFormat);
        obj.setDateFormat(dateFormat);
        obj.setCycles(objectiveCycleBeans);
        return obj;
    }
    
    /**
     * Single-cycle variant that performs the same format lookup as the list overload, but builds
     * the cycle without checking its deleted flag.
     */
    public ObjectiveCycleBean buildObjectiveCycles(ObjectiveCycle objectiveCycles) {
        ObjectiveCycleBean objectiveCycleBean = build(objectiveCycles);

        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
        objectiveCycleBean.setDateTimeFormat(dateTimeFormat);
        objectiveCycleBean.setDateFormat(dateFormat);
        
        return objectiveCycleBean;
    }

    /**
     * Compares the stored code against each ObjectiveCycleStatusEnum code in turn and returns the
     * matching translated label; an unknown or null code yields an empty string, because equals on
     * the enum code is false for null.
     */
    private String getCycleStatus(Long oldStatus) {
    	String status = "";
    	if(ObjectiveCycleStatusEnum.ACTIVE.getStatus().equals(oldStatus)) {
    		status = i18n.getText("com.lantetia.apps.active.text");
    	}
    	else if(ObjectiveCycleStatusEnum.SCHEDULE.getStatus().equals(oldStatus)) {
    		status = i18n.getText("com.lantetia.apps.okr.api.objective.cycle.scheduled.text");
    	}
    	else if(ObjectiveCycleStatusEnum.PENDIND_REVIEW.getStatus().equals(oldStatus)) {
    		status = i18n.getText("com.lantetia.apps.okr.api.objective.cycle.pending.review.text");
    	}
    	else if(ObjectiveCycleStatusEnum.READY_TO_CLOSE.getStatus().equals(oldStatus)) {
    		status = i18n.getText("com.lantetia.apps.okr.api.objective.cycle.ready.to.close.text");
    	}
    	else if(ObjectiveCycleStatusEnum.REVIEW_AND_CLOSED.getStatus().equals(oldStatus)) {
    		status = i18n.getText("com.lantetia.apps.okr.api.objective.cycle.reviewed.closed.text");
    	}
    	else if(ObjectiveCycleStatusEnum.ARCHIVED.getStatus().equals(oldStatus)) {
    		status = i18n.getText("com.lantetia.apps.okr.api.objective.cycle.archived.text");
    	}
    	return status;
    }

    public ObjectiveCycleBean build(ObjectiveCycle objectiveCycle) {
        ObjectiveCycleBean objectiveCycleBean = new ObjectiveCycleBean();
        objectiveCycleBean.setId(objectiveCycle.getId());
        objectiveCycleBean.setTitle(objectiveCycle.getTitle());
        objectiveCycleBean.setStartDate(objectiveCycle.getStartDate());
        objectiveCycleBean.setEndDate(objectiveCycle.getDueDate());
        // The status keeps the raw code as its id and the translated label as its name, for
        // example the ACTIVE code paired with the text for com.lantetia.apps.active.text.
        objectiveCycleBean.setStatus(new IdNameBean(objectiveCycle.getStatus(), getCycleStatus(objectiveCycle.getStatus())));
        objectiveCycleBean.setDuration(objectiveCycle.getDuration());
        
        // User lookup runs only for a non-null creator key; otherwise createdBy stays unset on the
        // bean.
        if(objectiveCycle.getCreatedBy()!=null){
            setCreatedUserData(objectiveCycle, objectiveCycleBean);
            }

        objectiveCycleBean.setCreated(objectiveCycle.getCreated());

        if(objectiveCycle.getModifiedBy()!=null){
            setModifiedUserData(objectiveCycle, objectiveCycleBean);

        }

        objectiveCycleBean.setModified(objectiveCycle.getCreated());
        // Type and values both stay empty strings when the grading type matches none of the three
        // enum types checked below.
        GradingSettingsBean beanGradingSettings=new GradingSettingsBean();
        String gradingType = "";
        StringBuilder gradingValue = new StringBuilder();
        
        // JSON string values are appended without their surrounding quotes
        if(objectiveCycle.getGradingType() .equals( GradingTypeEnum.RADIO_BUTTONS.getType()) ) {
        	gradingType=  i18n.getText("com.lantetia.apps.okr.api.objective.cycle.radio.btn");
            JsonNode json=getGradingSettingsJson(objectiveCycle);
            int size=0;
            for (JsonNode j : json.get("choices")) {
            	gradingValue.append(j.get("name").toString().substring(1,(j.get("name").toString().length())-1));
            	gradingValue.append(", ");
            	size++;
            }
            gradingValue.append("size:");
            gradingValue.append(size);
        }else if(objectiveCycle.getGradingType() .equals( GradingTypeEnum.OPINION_SCALE.getType()) ) {
        	gradingType=  i18n.getText("com.lantetia.apps.okr.api.objective.cycle.opinion.scale");
            JsonNode json=getGradingSettingsJson(objectiveCycle);
            // Opinion-scale example: start "Poor", end "Great" and size 5 give "Poor, Great,
            // size:5". start and end must be JSON strings because their first and last characters
            // are cut off, while size is appended as the node's own JSON text.
            gradingValue.append(json.get("start").toString().substring(1,(json.get("start").toString().length())-1));
        	gradingValue.append(", ");
        	gradingValue.append(json.get("end").toString().substring(1,(json.get("end").toString().length())-1));
        	gradingValue.append(", ");
        	gradingValue.append("size:");
        	gradingValue.append(  json.get("size"));
        	
        }else if(objectiveCycle.getGradingType() .equals( GradingTypeEnum.GRADE_NONE.getType()) ) {
        	// With GRADE_NONE only the label is set, and values stays empty.
        	gradingType=	i18n.getText("com.lantetia.apps.okr.api.objective.cycle.none.text");
        }
        
        beanGradingSettings.setType(gradingType);
        beanGradingSettings.setValues(gradingValue.toString());
        objectiveCycleBean.setGradingSettings(beanGradingSettings);
        
        return objectiveCycleBean;
    }


    /**
     * The literal key "System" maps to UserVo's system user, and any other non-blank key is looked
     * up through UserService. A blank key or a user that is not found leaves createdBy unset.
     */
    private void setCreatedUserData(ObjectiveCycle objectiveCycle, ObjectiveCycleBean objectiveCycleBean) {
        User createdUser = null;
        if(StringUtils.isNoneBlank(objectiveCycle.getCreatedBy())){
            if(objectiveCycle.getCreatedBy().equals("System")){
                createdUser = UserVo.getSystemUser();
            }else{
                Optional<User> modiUser = userService.findByKey(null, objectiveCycle.getCreatedBy(), new UserConverterConfig());
                createdUser = modiUser.isPresent()? modiUser.get() : null;
            }
        }

        if (createdUser != null) {
            // When Jira has no user for the key, findJiraUser receives the stored key in place of
            // the Jira user's key; buildShort always takes the key from the stored User.
            ApplicationUser user = userManager.getUserByKey(createdUser.getKey());
            User creatorDetails= userBeanBuilder.findJiraUser(user, user != null ? user.getKey() : createdUser.getKey());

            UserBean modifiedByUser = userBeanBuilder.buildShort(createdUser.getKey(), creatorDetails);
            objectiveCycleBean.setCreatedBy(modifiedByUser);
        }
    }

    /**
     * Uses the same resolution as setCreatedUserData, here for the modifier key, and fills the
     * bean's modifiedBy.
     */
    private void setModifiedUserData(ObjectiveCycle objectiveCycle, ObjectiveCycleBean objectiveCycleBean) {
        User modifiedUser = null;
        if(StringUtils.isNoneBlank(objectiveCycle.getModifiedBy())){
            if(objectiveCycle.getModifiedBy().equals("System")){
                modifiedUser = UserVo.getSystemUser();
            }else{
                Optional<User> modiUser = userService.findByKey(null, objectiveCycle.getModifiedBy(), new UserConverterConfig());
                modifiedUser = modiUser.isPresent()? modiUser.get() : null;
            }
        }

        if (modifiedUser != null) {
            ApplicationUser user = userManager.getUserByKey(modifiedUser.getKey());
            User creatorDetails= userBeanBuilder.findJiraUser(user, user != null ? user.getKey() : modifiedUser.getKey());

            UserBean modifiedByUser = userBeanBuilder.buildShort(modifiedUser.getKey(), creatorDetails);
            objectiveCycleBean.setModifiedBy(modifiedByUser);
        }
    }
    
    
    /**
     * Parses the stored grading setting with the Jackson 1 ObjectMapper and returns null when the
     * setting is null or fails to parse, logging only the exception message. build reads fields
     * from the result directly, so radio-button and opinion-scale cycles need a parsable setting.
     */
    public JsonNode getGradingSettingsJson(ObjectiveCycle objectiveCycle) {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode settingsJson=null;
        try {
            if (objectiveCycle.getGradingSetting() != null)
            	settingsJson = mapper.readTree(objectiveCycle.getGradingSetting());

        
        } catch (Exception e) {
        	LOGGER.error(String.format("Exception at the time of reading grading setting %s", e.getMessage()));
        }
        return settingsJson;
    }
}
