/*
 * Stores and reads custom field definitions, their select-list options and the per-objective or
 * per-key-result values kept in OKR custom field rows, using ActiveObjects entities and
 * placeholder-bound where strings. Deletion mostly sets an IS_DELETED flag instead of removing
 * rows, and reads that filter on IS_DELETED = false skip such rows. A value row is located by
 * objective id, custom field id and key result id, where a null key result id marks a row that
 * belongs to the objective itself. Two methods run raw JDBC through a SAL transactional executor;
 * the list variant then loads select-list options on that same connection. The injected services
 * are the only state the methods share.
 */
package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.CustomFieldOptionConverterConfig;
import com.lantetia.apps.converter.config.OkrCustomFieldConverterConfig;
import com.lantetia.apps.enums.CustomFieldTypeEnum;
import com.lantetia.apps.persistence.dao.objective.CustomFieldDao;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.server.converter.CustomFieldConverter;
import com.lantetia.apps.server.converter.CustomFieldOptionConverter;
import com.lantetia.apps.server.converter.OkrCustomFieldConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.OkrCustomFieldBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.objective.CustomFieldEntity;
import com.lantetia.apps.server.persistence.entity.objective.CustomFieldOptionEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.OkrCustomFieldEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.objective.CustomFieldOptionVo;
import com.lantetia.apps.vo.objective.CustomFieldVo;
import com.lantetia.apps.vo.objective.OkrCustomFieldVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class CustomFieldDaoImpl implements CustomFieldDao<CustomField, CustomFieldOption>
{
    /**
     * Used only by the JDBC-based methods, which log SQL failures and return what was collected
     * instead of throwing.
     */
    private Logger logger = LoggerFactory.getLogger(CustomFieldDaoImpl.class); 
    /**
     * Every query, create, get and delete goes through this ActiveObjects instance; the JDBC
     * helpers also receive it to build their SQL.
     */
    private final ActiveObjects ao;
	
	/**
	 * Passed to the AOUtils audit calls made before each save.
	 */
	private final AuthenticationContext authContext;
	
	/**
	 * Supplies the executors for the two raw-JDBC methods, which need a Connection that
	 * ActiveObjects queries do not expose.
	 */
	private final TransactionalExecutorFactory executorFactory;
	
	/**
	 * Only the ActiveObjects dependency is checked for null at construction; the other two are
	 * stored as given and fail later if missing.
	 */
	@Inject
	public CustomFieldDaoImpl(@ComponentImport ActiveObjects ao, AuthenticationContext authenticationContext,
	        @ComponentImport TransactionalExecutorFactory executorFactory)
	{
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
		this.executorFactory = executorFactory;
	}
	
	/**
	 * Returns one page of non-deleted custom fields ordered by SEQ_NO ascending, optionally
	 * limited to active or inactive ones when isActive is non-null. The same Query object is first
	 * counted and then given offset, limit and order, so the total reflects every matching row
	 * rather than just the page. For example, page number 2 with size 10 counts all matches, then
	 * fetches rows 20 to 29.
	 */
	@Override
	public Page<CustomField> findAll(Long companyId, Pageable pageable, Boolean isActive, CustomFieldConverterConfig customFieldConverterConfig)
	{
		List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
		
        // Column names are written lower-case and upper-cased at runtime, so the condition text
        // becomes IS_DELETED = ?, with the value bound from params in the same position.
        whereClause.append("is_deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);
        
        if(isActive != null)
        {
            whereClause.append(" AND ").append("is_active".toUpperCase()).append(" = ?");
            params.add(isActive);
        }
		
		// first find total
		final Query q = Query.select().where(whereClause.toString(), params.toArray());
		// Counting happens before offset and limit are set; moving it after them would make the
		// total count only the page.
		final int total = ao.count(CustomFieldEntity.class, q);

		// then fetch just the page requested
		q.offset((int) pageable.getOffset());
		q.limit(pageable.getPageSize());
		
		StringBuilder orderClause = new StringBuilder();
		// Builds the string SEQ_NO ASC from the Sort enum so the page is in display sequence
		// order.
		orderClause.append("seq_no".toUpperCase()).append(" ").append(Sort.Direction.ASC.toString().toUpperCase());
		
		q.order(orderClause.toString());

		final CustomFieldEntity[] customFields = ao.find(CustomFieldEntity.class, q);
		
		List<CustomFieldEntity> cfEntities = Lists.newArrayList(customFields);
		
		final List<CustomField> content = CustomFieldConverter.toCustomFieldImplCollection(cfEntities, customFieldConverterConfig);
		
		return new PageImpl<>(content, pageable, total);
	}

	/**
	 * Scans every custom field row, soft-deleted ones included, and returns the highest SEQ_NO.
	 * With no rows the result is 0 rather than empty, because an int is boxed into the Optional,
	 * so callers can always use get() and add one for the next sequence.
	 */
	@Override
	public Optional<Integer> findMaxSequence(Long companyId) 
	{
		CustomFieldEntity[] entities = ao.find(CustomFieldEntity.class);
		int maxSeqNumber = 0;
		
		if(entities.length > 0)
		{
		    // Comparator.comparing unboxes getSeqNo, so a row with a null sequence would throw
		    // here.
		    CustomFieldEntity entity = Collections.max(Lists.newArrayList(entities), Comparator.comparing(CustomFieldEntity::getSeqNo));
		    maxSeqNumber = entity.getSeqNo();
		}
		
		return Optional.ofNullable(maxSeqNumber);
	}

	/**
	 * Inserts a custom field with the column values supplied through DBParam and IS_DELETED forced
	 * to false, records audit data, saves, and returns it converted with a default converter
	 * config.
	 */
	@Override
	public CustomField create(Long companyId, CustomFieldVo customField)
	{
		CustomFieldEntity custField = ao.create(CustomFieldEntity.class, 
		        new DBParam("name".toUpperCase(), customField.getName()),
		        new DBParam("is_active".toUpperCase(), customField.getIsActive()),
		        new DBParam("description".toUpperCase(), customField.getDescription()),
		        new DBParam("seq_no".toUpperCase(), customField.getSeqNo()),
		        new DBParam("type".toUpperCase(), customField.getType()),
		        new DBParam("applicable_to".toUpperCase(), customField.getApplicableTo()),
		        new DBParam("show_on".toUpperCase(), customField.getShowOn()),
		        new DBParam("is_deleted".toUpperCase(), false));
		AOUtils.setAuditInfoOnCreate(custField, authContext);
		custField.save();
		return CustomFieldConverter.customFieldEntityToImpl(custField, new CustomFieldConverterConfig());
	}

	/**
	 * Inserts an option under the custom field whose id comes from option.getCustomField(), so
	 * that nested custom field must be set. The new row starts not deleted and is returned
	 * converted with a default config.
	 */
	@Override
	public CustomFieldOption customFieldOptionCreate(Long companyId, CustomFieldOptionVo option) 
	{
	    CustomFieldOptionEntity custFieldOption = ao.create(CustomFieldOptionEntity.class,
                new DBParam("name".toUpperCase(), option.getName()),
                new DBParam("seq_no".toUpperCase(), option.getSeqNo()),
                new DBParam("custom_field_id".toUpperCase(), option.getCustomField().getId()),
                new DBParam("is_deleted".toUpperCase(), false));
	   
        AOUtils.setAuditInfoOnCreate(custFieldOption, authContext);
        custFieldOption.save();
        return CustomFieldOptionConverter.customFieldOptionEntityToImpl(custFieldOption, new CustomFieldOptionConverterConfig());
	}
	
	/**
	 * Reports whether another non-deleted custom field already has this name, ignoring case:
	 * "Risk" matches a stored "RISK". The row with the given id is excluded so renaming a field to
	 * its own name is not a duplicate; a null id becomes 0 so the condition still binds a value.
	 * The name must be non-null because toLowerCase is called on it.
	 */
	@Override
    public boolean checkDuplicateByName(Long companyId, Long id, String name) 
	{
	    id = id == null ? 0 : id;
	    // The name column is passed through DaoHelper.quote before it is wrapped in LOWER(...),
	    // while the other columns in the condition are used unquoted.
	    String nameCol = DaoHelper.quote("name".toUpperCase(), ao);
        final Query q = Query.select().where("is_deleted".toUpperCase() + " = ? AND LOWER(" + nameCol + ") = ? AND " 
        + "id".toUpperCase() + " != ? ", new Object[] {Boolean.FALSE, name.toLowerCase(), id});
        
        final int total = ao.count(CustomFieldEntity.class, q);
        return total > 0;
    }
   
    /**
     * Changes only the option's name and sequence; the owning custom field and deleted flag are
     * left as stored. The returned value comes from converting whatever ao.get produced.
     */
    @Override
    public CustomFieldOption customFieldOptionUpdate(Long companyId, CustomFieldOptionVo option) 
    {
        CustomFieldOptionEntity entity = ao.get(CustomFieldOptionEntity.class, option.getId());
        
        if(entity != null)
        {
            entity.setName(option.getName());
            entity.setSeqNo(option.getSeqNo());
            AOUtils.setAuditInfoOnCreate(entity, authContext);
            entity.save();
        }
        return CustomFieldOptionConverter.customFieldOptionEntityToImpl(entity, new CustomFieldOptionConverterConfig());
    }
    
    /**
     * Looks up a field by primary key but also requires IS_DELETED = false, so a soft-deleted
     * field gives an empty Optional just like an unknown id.
     */
    @Override
	public Optional<CustomField> findById(Long companyId, Long id, CustomFieldConverterConfig config)
	{
    	StringBuilder qStr = new StringBuilder("id".toUpperCase()).append(" = ? ")
        		.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
    	final CustomFieldEntity[] entities = ao.find(CustomFieldEntity.class, 
    	        Query.select().where(qStr.toString(), new Object[] { id, Boolean.FALSE }));
    	CustomField customField = null;
    	
    	if(entities.length > 0)
    	{
    		CustomFieldEntity entity = entities[0];
    		customField = CustomFieldConverter.customFieldEntityToImpl(entity, config);
    	}
    	
    	return Optional.ofNullable(customField);
	}

	/**
	 * Copies name, description, active flag, sequence, applicability and show-on settings onto the
	 * stored row; the field's type and deleted flag are not changed here. The result is converted
	 * with a default config.
	 */
	@Override
	public CustomField update(Long companyId, CustomFieldVo customField)
	{ 
		CustomFieldEntity entity = ao.get(CustomFieldEntity.class, customField.getId());
		
		if(entity != null)
		{
		    entity.setName(customField.getName());
	        entity.setDescription(customField.getDescription());
	        entity.setIsActive(customField.getIsActive());
	        entity.setSeqNo(customField.getSeqNo());
	        entity.setApplicableTo(customField.getApplicableTo());
	        entity.setShowOn(customField.getShowOn());
	        AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();
		}
		
		return CustomFieldConverter.customFieldEntityToImpl(entity, new CustomFieldConverterConfig());
	}

	/**
	 * Returns the non-deleted options of one custom field. No order clause is set, so the list
	 * follows whatever order the database returns.
	 */
	@Override
	public List<CustomFieldOption> findAllByCustomFieldId(Long companyId, Long id) 
	{
		StringBuilder qStr = new StringBuilder("custom_field_id".toUpperCase()).append(" = ? AND ")
        		.append("is_deleted".toUpperCase()).append(" = ? ");
		
		final CustomFieldOptionEntity[] entities = ao.find(CustomFieldOptionEntity.class, 
        		Query.select().where(qStr.toString(), new Object[] {id, Boolean.FALSE}));
		
		return CustomFieldOptionConverter.toCustomFieldOptionImplCollection(Arrays.asList(entities), new CustomFieldOptionConverterConfig());
	}

	/**
	 * Soft-deletes an option by setting its flag, so filtered option reads stop returning it while
	 * the row stays in place.
	 */
	@Override
	public void deleteCustomFieldOption(Long companyId, Long id) 
	{
        CustomFieldOptionEntity entity = ao.get(CustomFieldOptionEntity.class, id);
        entity.setIsDeleted(true);
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        entity.save();
    }
	
	/**
	 * Soft-deletes a custom field; its options and OKR value rows are not touched by this method.
	 */
	@Override
	public void delete(Long companyId, Long id) 
	{
		CustomFieldEntity entity = ao.get(CustomFieldEntity.class, id);
		entity.setIsDeleted(true);
		AOUtils.setAuditInfoOnCreate(entity, authContext);
	    entity.save();
	}
	
	/**
	 * Finds a custom field by sequence number without filtering on IS_DELETED, so a soft-deleted
	 * field holding that number can be returned. When several rows share the number only the first
	 * returned is used.
	 */
	@Override
    public Optional<CustomField> findBySeqNo(Long companyId, Integer seqNo)
    {
        StringBuilder qStr = new StringBuilder("seq_no".toUpperCase()).append(" = ? ");
        final CustomFieldEntity[] entities = ao.find(CustomFieldEntity.class, Query.select().where(qStr.toString(), new Object[] { seqNo }));
        CustomField customField = null;
        
        if(entities.length > 0)
        {
            CustomFieldEntity entity = entities[0];
            customField = CustomFieldConverter.customFieldEntityToImpl(entity, new CustomFieldConverterConfig());
        }
        
        return Optional.ofNullable(customField);
    }
	
	/**
	 * Sets a new sequence number on one field and returns it converted, or returns null when no
	 * field has that id.
	 */
	@Override
    public CustomField updateSequence(Long companyId, Long id, int seqNo)
    {
        CustomFieldEntity entity = ao.get(CustomFieldEntity.class, id);
        
        if(entity == null)
        {
            return null;
        }
        
        entity.setSeqNo(seqNo);
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        
        entity.save();
        
        return CustomFieldConverter.customFieldEntityToImpl(entity, new CustomFieldConverterConfig());
    }
	
	/**
	 * Finds the single-value row for an objective, key result and custom field, then wraps the
	 * converted result in an Optional.
	 */
	@Override
    public Optional<OkrCustomField> findOkrCfByOkrId(Long companyId, Long objectiveId, Long keyResultId, Long custFieldId, OkrCustomFieldConverterConfig config) 
    {
	    OkrCustomFieldEntity entity = findOkrCfByOkrId(objectiveId, keyResultId, custFieldId);
	    OkrCustomField okrCustField = OkrCustomFieldConverter.okrCustFieldToImpl(entity, config);
	    
	    return Optional.ofNullable(okrCustField);
    }
	
	/**
	 * Builds the lookup used by the create, update and find paths for one value row: objective id,
	 * custom field id and not deleted, plus the key-result condition below. Only the first
	 * matching row is returned, or null when none match.
	 */
	private OkrCustomFieldEntity findOkrCfByOkrId(Long objectiveId, Long keyResultId, Long custFieldId)
	{
	    List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder("objective_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("custom_field_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
        
        params.add(objectiveId);
        params.add(custFieldId);
        params.add(Boolean.FALSE);
        
        // A null key result id must become IS NULL, because binding null to "= ?" never matches in
        // SQL; this is what separates objective-level values from key-result-level ones. For
        // example, objective 5 with key result null finds only rows with no key result attached.
        if(keyResultId != null)
        {
            qStr.append(" AND ").append("key_result_id".toUpperCase()).append(" = ? "); 
            params.add(keyResultId);
        }
        else
        {
            qStr.append(" AND ").append("key_result_id".toUpperCase()).append(" IS NULL "); 
        }
            
        final OkrCustomFieldEntity[] entities = ao.find(OkrCustomFieldEntity.class, Query.select().where(qStr.toString(), params.toArray()));
        OkrCustomFieldEntity entity = null;
        if(entities.length > 0)
        {
            entity = entities[0];
        }
        
        return entity;
	}

    /**
     * Inserts one value row for an objective, or for a key result when keyResultId is non-null.
     * The typed value columns are filled from setOkrCustFieldValues first, so only the column
     * matching the field's type is set and the others are stored as null.
     */
    @Override
    public OkrCustomField createOkrCustomField(Long companyId, CustomFieldVo custField, Long objectiveId, Long keyResultId) 
    {
        OkrCustomFieldVo custFieldVo = new OkrCustomFieldVo();
        setOkrCustFieldValues(custField, custFieldVo);
        
        OkrCustomFieldEntity okrCustFielEntity = ao.create(OkrCustomFieldEntity.class,
                new DBParam("custom_field_id".toUpperCase(), custField.getId()),
                new DBParam("objective_id".toUpperCase(), objectiveId),
                new DBParam("key_result_id".toUpperCase(), keyResultId),
                new DBParam("string_value".toUpperCase(), custFieldVo.getStringValue()),
                new DBParam("long_value".toUpperCase(), custFieldVo.getLongValue()),
                new DBParam("datetime_value".toUpperCase(), custFieldVo.getDatetimeValue()),
                new DBParam("double_value".toUpperCase(), custFieldVo.getDoubleValue()),
                new DBParam("is_deleted".toUpperCase(), false));
        AOUtils.setAuditInfoOnCreate(okrCustFielEntity, authContext);
        okrCustFielEntity.save();
        return OkrCustomFieldConverter.okrCustFieldToImpl(okrCustFielEntity, new OkrCustomFieldConverterConfig());
    }

    /**
     * Routes the submitted value into one typed slot by field type: text types to the string
     * value, select lists and user pickers to the long value, date pickers to the datetime value
     * and numbers to the double value. The type must be non-null because intValue() is called on
     * it. For a list or picker only the first selected id is stored, and with an empty selection
     * the long value stays null.
     */
    private void setOkrCustFieldValues(CustomFieldVo custField, OkrCustomFieldVo custFieldVo)
    {
        if(CustomFieldTypeEnum.SINGLE_LINE_TEXT.value() == custField.getType().intValue()
                || CustomFieldTypeEnum.MULTI_LINE_TEXT.value() == custField.getType().intValue())
        {
            custFieldVo.setStringValue(custField.getFieldValue());
        }
        
        if((CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == custField.getType().intValue()
                || CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == custField.getType().intValue()
                || CustomFieldTypeEnum.SINGLE_USER_PICKER.value() == custField.getType().intValue()
                || CustomFieldTypeEnum.MULTI_USER_PICKER.value() == custField.getType().intValue())
                && (CollectionUtils.isNotEmpty(custField.getSelectedOptions())))
        {
            // A row holds a single option or user id, so only element 0 of the selection is used.
            custFieldVo.setLongValue(custField.getSelectedOptions().get(0));
        }
        
        if(CustomFieldTypeEnum.DATE_PICKER.value() == custField.getType().intValue())
        {
            custFieldVo.setDatetimeValue(custField.getDateValue());
        }
        
        if(CustomFieldTypeEnum.NUMBER.value() == custField.getType().intValue())
        {
            custFieldVo.setDoubleValue(custField.getNumberValue());
        }
    }
    
    /**
     * Rewrites all four typed value columns of an existing row from the submitted field, so a
     * column not used by the type is cleared to null. For multi-select lists and multi-user
     * pickers the row is located by the first selected option in LONG_VALUE, since several rows
     * can exist for one field; other types use the single-row lookup.
     */
    @Override
    public OkrCustomField updateOkrCustomField(Long companyId, CustomFieldVo custField, Long objectiveId, Long keyResultId) 
    {
        OkrCustomFieldVo custFieldVo = new OkrCustomFieldVo();
        setOkrCustFieldValues(custField, custFieldVo);
        
        OkrCustomFieldEntity entity = null;
        if(CustomFieldTypeEnum.MULTI_SELECT_LIST.value() != custField.getType().intValue()
        && CustomFieldTypeEnum.MULTI_USER_PICKER.value() != custField.getType().intValue())
        {
            entity = findOkrCfByOkrId(objectiveId, keyResultId, custField.getId());
        }
        else
        {
            // Requires a non-empty selection for the two multi types, because get(0) throws on an
            // empty list.
            entity = findOkrCfByOkrOptionId(objectiveId, keyResultId, custField.getId(), custField.getSelectedOptions().get(0));
        }
            
        // When no row matches, nothing is written and the converter is called with null.
        if(entity != null)
        {
            entity.setStringValue(custFieldVo.getStringValue());
            entity.setLongValue(custFieldVo.getLongValue());
            entity.setDatetimeValue(custFieldVo.getDatetimeValue());
            entity.setDoubleValue(custFieldVo.getDoubleValue());
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();
        }
        return OkrCustomFieldConverter.okrCustFieldToImpl(entity, new OkrCustomFieldConverterConfig());
    }

    /**
     * Finds the value row of a field whose LONG_VALUE equals the given option id and wraps the
     * converted result in an Optional.
     */
    @Override
    public Optional<OkrCustomField> findOkrCfByOkrOptionId(Long companyId, Long objectiveId, Long keyResultId, Long custFieldId, Long optionId,
            OkrCustomFieldConverterConfig config) 
    {
        OkrCustomFieldEntity entity = findOkrCfByOkrOptionId(objectiveId, keyResultId, custFieldId, optionId); 
        OkrCustomField okrCustomField = OkrCustomFieldConverter.okrCustFieldToImpl(entity, config);
        return Optional.ofNullable(okrCustomField);
    }
    
    /**
     * Same filter as the single-row lookup with LONG_VALUE = optionId added, so one specific
     * selection of a multi-value field can be picked out. Only the first match is returned, null
     * if none.
     */
    private OkrCustomFieldEntity findOkrCfByOkrOptionId(Long objectiveId, Long keyResultId, Long custFieldId, Long optionId)
    {
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder("objective_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("custom_field_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("long_value".toUpperCase()).append(" = ? ")
                .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
        
        params.add(objectiveId);
        params.add(custFieldId);
        params.add(optionId);
        params.add(Boolean.FALSE);
        
        // As in the other lookups, a null key result switches to IS NULL so objective-level rows
        // are matched.
        if(keyResultId != null)
        {
            qStr.append(" AND ").append("key_result_id".toUpperCase()).append(" = ? "); 
            params.add(keyResultId);
        }
        else
        {
            qStr.append(" AND ").append("key_result_id".toUpperCase()).append(" IS NULL "); 
        }
        final OkrCustomFieldEntity[] entities = ao.find(OkrCustomFieldEntity.class, Query.select().where(qStr.toString(), params.toArray()));
        OkrCustomFieldEntity entity = null;
        if(entities.length > 0)
        {
            entity = entities[0];
        }
        
        return entity;
    }

    /**
     * Soft-deletes a value row and returns it converted with a default config.
     */
    @Override
    public OkrCustomField deleteOkrCustomField(Long companyId, Long id) 
    {
        OkrCustomFieldEntity entity = ao.get(OkrCustomFieldEntity.class, id);
        entity.setIsDeleted(true);
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        entity.save();
        return OkrCustomFieldConverter.okrCustFieldToImpl(entity, new OkrCustomFieldConverterConfig());
    }

    /**
     * Returns every non-deleted value row for one objective or key result and custom field, which
     * for a multi-value field means one row per selected option.
     */
    @Override
    public List<OkrCustomField> findOkrCfListById(Long companyId, Long objectiveId, Long keyResultId, Long custFieldId,
            OkrCustomFieldConverterConfig config) 
    {
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder("objective_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("custom_field_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
        
        params.add(objectiveId);
        params.add(custFieldId);
        params.add(Boolean.FALSE);
        
        if(keyResultId != null)
        {
            qStr.append(" AND ").append("key_result_id".toUpperCase()).append(" = ? "); 
            params.add(keyResultId);
        }
        else
        {
            qStr.append(" AND ").append("key_result_id".toUpperCase()).append(" IS NULL "); 
        }
        
        final OkrCustomFieldEntity[] entities = ao.find(OkrCustomFieldEntity.class,
                Query.select().where(qStr.toString(), params.toArray()));
        return OkrCustomFieldConverter.toOkrCustFieldImplCollection(Arrays.asList(entities), config);
    }

    /**
     * Like the single-field list lookup but for several custom fields at once. One placeholder is
     * emitted per id and the ids are added to params right after the objective id, so placeholders
     * and values stay in the same order; ids [4, 7] give CUSTOM_FIELD_ID IN ( ?, ? ).
     */
    @Override
    public List<OkrCustomField> findOkrCfListByOkrAndCfIds(Long companyId, Long objectiveId, Long keyResultId, List<Long> custFieldIds,
            OkrCustomFieldConverterConfig config) 
    {
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder("objective_id".toUpperCase()).append(" = ? ");
        
        params.add(objectiveId);
        
        qStr.append(" AND ").append("custom_field_id".toUpperCase()).append(" IN ( ");
        qStr.append(String.join(", ", Iterables.transform(custFieldIds, Functions.constant("?")))).append(")");
        
        params.addAll(custFieldIds);
        
        qStr.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
        
        params.add(Boolean.FALSE);
        
        if(keyResultId != null)
        {
            qStr.append(" AND ").append("key_result_id".toUpperCase()).append(" = ? "); 
            params.add(keyResultId);
        }
        else
        {
            qStr.append(" AND ").append("key_result_id".toUpperCase()).append(" IS NULL "); 
        }
        
        final OkrCustomFieldEntity[] entities = ao.find(OkrCustomFieldEntity.class,
                Query.select().where(qStr.toString(), params.toArray()));
        return OkrCustomFieldConverter.toOkrCustFieldImplCollection(Arrays.asList(entities), config);
    }

    /**
     * Loads value rows, joined to their custom field definitions, for many objectives and fields
     * in one JDBC query. isObjCf chooses objective-level rows (KEY_RESULT_ID IS NULL) or
     * key-result rows (IS NOT NULL); an empty or null id list drops that filter instead of
     * matching nothing. Select-list options are then attached on the same connection when the
     * config asks for them.
     */
    @Override
    public List<OkrCustomField> findOkrCfListByObjAndCfIds(Long companyId, List<Long> objIds, List<Long> custFieldIds, boolean isObjCf, OkrCustomFieldConverterConfig config) 
    {
        // The executor is created read-only and joins an existing transaction instead of requiring
        // a new one, matching the SAL createExecutor(readOnly, requiresNew) flags.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        
        return executor.execute(connection ->
        {
            List<OkrCustomField> resultList = new ArrayList<>();
            try
            {
                // The select list comes from OkrCustomFieldBuilder so the columns fetched match
                // what build(rs) reads below.
                String fieldStr = StringUtils.join(OkrCustomFieldBuilder.getFields(), ",");
                List<Object> params = new ArrayList<>();
                
                JdbcQuery okrCfQ = new JdbcQuery(connection, ao, fieldStr, false);
                okrCfQ.from(OkrCustomFieldEntity.class)
                .alias(OkrCustomFieldEntity.class, "oc")
                .alias(CustomFieldEntity.class, "cf");
                
                // A LEFT join keeps value rows whose custom field row cannot be found, with null
                // definition columns.
                okrCfQ.join(CustomFieldEntity.class, "oc." + "custom_field_id".toUpperCase()
                        + " = cf." + "id".toUpperCase(), "LEFT");
                
                StringBuilder whereClause = new StringBuilder();
                
                // Parameters are collected in the same order as the placeholders are appended,
                // starting with the deleted flag.
                whereClause.append("oc.").append("is_deleted".toUpperCase())
                    .append(" = ? ");
                
                params.add(Boolean.FALSE);
                
                if(CollectionUtils.isNotEmpty(custFieldIds))
                {
                    whereClause.append(" AND ").append("oc.").append("custom_field_id".toUpperCase()).append(" IN ( ");
                    whereClause.append(String.join(", ", Iterables.transform(custFieldIds, Functions.constant("?")))).append(")");
                    params.addAll(custFieldIds);
                }
                
                if(CollectionUtils.isNotEmpty(objIds))
                {
                    whereClause.append(" AND ").append("oc.").append("objective_id".toUpperCase()).append(" IN ( ");
                    whereClause.append(String.join(", ", Iterables.transform(objIds, Functions.constant("?")))).append(")");
                    params.addAll(objIds);
                }
                
                if(isObjCf)
                {
                    whereClause.append(" AND ").append("oc.").append("key_result_id".toUpperCase()).append(" IS NULL ");
                }
                else
                {
                    whereClause.append(" AND ").append("oc.").append("key_result_id".toUpperCase()).append(" IS NOT NULL ");
                }
                
                okrCfQ.where(whereClause.toString(), params.toArray());
                
                String sql = okrCfQ.getSql(OkrCustomFieldEntity.class);
                
                // The statement is prepared from the generated SQL, then the collected parameters
                // are bound and the query's statement settings applied before it is executed.
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    okrCfQ.setParameters(stmt);
                    
                //set other query properties
                okrCfQ.setQueryStatementProperties(stmt);
                    
                    try (ResultSet rs = stmt.executeQuery())
                    {
                        okrCfQ.setQueryResultSetProperties(rs);
                        
                        while(rs.next())
                        {
                            // Each result row becomes an OkrCustomFieldVo, which is added directly
                            // to the list of OkrCustomField results.
                            OkrCustomFieldVo ocfVo = OkrCustomFieldBuilder.build(rs);
                            resultList.add(ocfVo);
                        }
                    }

                }
            }
            catch(SQLException e)
            {
                // On an SQL failure the error is logged and the rows read so far are kept, so the
                // caller can get a partial or empty list with no exception.
                logger.error("Error in findOkrCfListByObjAndCfIds ", e);
            }
            
            //load select list options when the config asks for them
            setOkrCfData(connection, resultList, config);
            
            return resultList;
        });
    }
    
    /**
     * Adds option lists only when the config contains a custom field converter config that itself
     * holds an option converter config; otherwise results are returned as built. An empty result
     * list skips the option query entirely.
     */
    private void setOkrCfData(Connection connection, List<OkrCustomField> resultList, OkrCustomFieldConverterConfig config)
    {
        if (CollectionUtils.isEmpty(resultList))
            return;

        if (config.getCustFieldConverterConfig() != null
                && config.getCustFieldConverterConfig().getCustomFieldOptionConverterConfig() != null)
        {
            setCustomFieldOptions(connection, resultList);
        }
    }
    
    /**
     * Loads the options of every select-list field present in the results in one query and sets
     * them on each result's custom field; user pickers are skipped. Each result must carry a
     * custom field with a type. Results that share a field id receive the same list instance, and
     * options are read without any IS_DELETED filter or ordering.
     */
    private void setCustomFieldOptions(Connection connection, List<OkrCustomField> resultList)
    {
        Map<Long, List<CustomFieldOption>> cfOptionMap = new HashMap<>();

        // A set keeps each field id once even when many value rows refer to the same field.
        Set<Long> cfIds = Optional.ofNullable(resultList).orElse(Collections.emptyList()).stream()
                .filter(ocf -> CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == ocf.getCustomField().getType().intValue()
                        || CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == ocf.getCustomField().getType().intValue())
                .map(ocf -> ocf.getCustomField().getId()).collect(Collectors.toSet());

        // Without any select-list field there is nothing to load, and skipping avoids building an
        // empty IN clause.
        if (CollectionUtils.isEmpty(cfIds))
            return;

        List<String> optFields = new ArrayList<>();
        // The three columns are selected in this order, which the reads by position 1, 2 and 3
        // below depend on.
        optFields.add("o." + "id".toUpperCase());
        optFields.add("o." + "name".toUpperCase());
        optFields.add("cf." + "id".toUpperCase());

        String optFieldsStr = StringUtils.join(optFields, ",");

        List<Object> params = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();

        try
        {
            JdbcQuery query = new JdbcQuery(connection, ao, optFieldsStr, false);
            query.alias(CustomFieldOptionEntity.class, "o").alias(CustomFieldEntity.class, "cf").join(CustomFieldEntity.class,
                    "cf." + "id".toUpperCase() + " = o." + "custom_field_id".toUpperCase());

            String idCommaList = String.join(", ", Iterables.transform(cfIds, Functions.constant("?")));
            whereClause.append("o.").append("custom_field_id".toUpperCase()).append(" IN ( ")
                    .append(idCommaList).append(" ) ");
            params.addAll(cfIds);

            query.where(whereClause.toString(), params.toArray());

            final String querySql = query.getSql(CustomFieldOptionEntity.class);

            try (PreparedStatement stmtCfOptions = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY))
            {
                query.setParameters(stmtCfOptions);
                try (ResultSet rsCfOpt = stmtCfOptions.executeQuery())
                {
                    while (rsCfOpt.next())
                    {
                        long optId = rsCfOpt.getLong(1);
                        String optName = rsCfOpt.getString(2);
                        long cfId = rsCfOpt.getLong(3);

                        // Groups options by field id, creating the list on first sight of an id;
                        // for example rows (11, A, 5) and (12, B, 5) give 5 -> [11 A, 12 B].
                        List<CustomFieldOption> opt = cfOptionMap.get(cfId);

                        if (opt == null)
                        {
                            cfOptionMap.put(cfId, new ArrayList<>());
                        }

                        CustomFieldOptionVo optVo = new CustomFieldOptionVo();
                        optVo.setId(optId);
                        optVo.setName(optName);
                        cfOptionMap.get(cfId).add(optVo);
                    }
                }
            }

            // set option list on each select list custom field
            for (OkrCustomField okrCf : resultList)
            {
                // Only select-list fields get options, matching the ids collected for the query
                // above.
                if (CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() != okrCf.getCustomField().getType().intValue()
                        && CustomFieldTypeEnum.MULTI_SELECT_LIST.value() != okrCf.getCustomField().getType().intValue())
                {
                    continue;
                }
                
                Long cfId = okrCf.getCustomField().getId();
                
                // A field with no option rows keeps whatever options it already had, instead of
                // receiving an empty list.
                if (cfOptionMap.get(cfId) != null)
                {
                    okrCf.getCustomField().setOptions(cfOptionMap.get(cfId));
                }
            }
        }
        catch (Exception e)
        {
            // Any failure here is logged and swallowed, so the caller still gets its results,
            // possibly without options.
            logger.error("Exception in setCustomFieldOptions", e);
        }
    }

    /**
     * Returns options by primary key without checking IS_DELETED, so soft-deleted options are
     * included; the results are converted with a default option config.
     */
    @Override
    public List<CustomFieldOption> findOptionsByIds(Long companyId, List<Long> optionIds, CustomFieldOptionConverterConfig config) 
    {
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder("id".toUpperCase()).append(" IN ( ");
        qStr.append(String.join(", ", Iterables.transform(optionIds, Functions.constant("?")))).append(")");
        
        params.addAll(optionIds);
        
        final CustomFieldOptionEntity[] entities = ao.find(CustomFieldOptionEntity.class, 
                Query.select().where(qStr.toString(), params.toArray()));
        
        return CustomFieldOptionConverter.toCustomFieldOptionImplCollection(Arrays.asList(entities), new CustomFieldOptionConverterConfig());
    }

    /**
     * Returns the non-deleted custom fields with the given ids in SEQ_NO ascending order,
     * optionally limited by active flag. One placeholder per id is built, and params are added in
     * placeholder order: the ids, then the deleted flag, then the active flag.
     */
    @Override
    public List<CustomField> findByIds(Long companyId, List<Long> customFieldIds, Boolean isActive, CustomFieldConverterConfig customFieldConverterConfig) 
    {
        List<Object> params = new ArrayList<>();
        StringBuilder whrClause = new StringBuilder();
        
        whrClause.append("id".toUpperCase()).append(" IN ( ");
        whrClause.append(String.join(", ", Iterables.transform(customFieldIds, Functions.constant("?")))).append(")");
        
        params.addAll(customFieldIds);
        
        whrClause.append(" AND ");
        whrClause.append("is_deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);
        
        if(isActive != null)
        {
            whrClause.append(" AND ").append("is_active".toUpperCase()).append(" = ?");
            params.add(isActive);
        }
        
        Query query = Query.select().where(whrClause.toString(), params.toArray());
        
        StringBuilder orderClause = new StringBuilder();
        orderClause.append("seq_no".toUpperCase()).append(" ").append(Sort.Direction.ASC.toString().toUpperCase());
        
        query.order(orderClause.toString());
        
        final CustomFieldEntity[] customFields = ao.find(CustomFieldEntity.class, query);
        
        final List<CustomFieldEntity> cfEntitiesList = Lists.newArrayList(customFields);
        
        return CustomFieldConverter.toCustomFieldImplCollection(cfEntitiesList, customFieldConverterConfig);
    }

    /**
     * Returns every value row linked to one key result, soft-deleted rows included since no
     * IS_DELETED condition is added.
     */
    @Override
    public List<OkrCustomField> findKrCfListByKrId(Long companyId, Long krId, OkrCustomFieldConverterConfig config) 
    {
        StringBuilder krCfQStr = new StringBuilder("key_result_id".toUpperCase()).append(" = ? ");
        final OkrCustomFieldEntity[] entities = ao.find(OkrCustomFieldEntity.class,
                Query.select().where(krCfQStr.toString(), new Object[] {krId}));
        return OkrCustomFieldConverter.toOkrCustFieldImplCollection(Arrays.asList(entities), config);
    }

    /**
     * Moves a value row to another objective by setting its objective reference, then saves with
     * modify audit data. Returns null when the row id is unknown.
     */
    @Override
    public OkrCustomField updateKrCfByTargetObj(Long companyId, Long okrCfId, Long targetObjId) 
    {
        OkrCustomFieldEntity entity = ao.get(OkrCustomFieldEntity.class, okrCfId);
        
        if(entity == null)
        {
            return null;
        }
        
        ObjectiveEntity objEntity = ao.get(ObjectiveEntity.class, targetObjId);
        entity.setObjective(objEntity);
        AOUtils.setAuditInfoOnModify(entity, authContext);
        entity.save();
        return OkrCustomFieldConverter.okrCustFieldToImpl(entity, new OkrCustomFieldConverterConfig());
    }

    /**
     * Returns non-deleted value rows for the given objectives and fields with no key-result
     * condition, so both objective-level and key-result rows are included.
     */
    @Override
    public List<OkrCustomField> findObjAndKrCfListByObjAndCfIds(Long companyId, List<Long> objIds, List<Long> custFieldIds,
            OkrCustomFieldConverterConfig config) 
    {
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder("objective_id".toUpperCase())
                .append(" IN ( ");
        qStr.append(String.join(", ", Iterables.transform(objIds, Functions.constant("?")))).append(")");
        
        params.addAll(objIds);
        
        qStr.append(" AND ").append("custom_field_id".toUpperCase())
                .append(" IN ( ");
        qStr.append(String.join(", ", Iterables.transform(custFieldIds, Functions.constant("?")))).append(")");
        
        params.addAll(custFieldIds);
        
        qStr.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
        
        params.add(Boolean.FALSE);
        
        final OkrCustomFieldEntity[] entities = ao.find(OkrCustomFieldEntity.class,
                Query.select().where(qStr.toString(), params.toArray()));
        return OkrCustomFieldConverter.toOkrCustFieldImplCollection(Arrays.asList(entities), config);
    }

    /**
     * Builds a where clause only from the criteria that are non-null or non-empty, joining them
     * with AND. For example isDeleted false and objective 3 give IS_DELETED = ? AND OBJECTIVE_ID =
     * ?. isDeleted null returns both deleted and live rows, and a null keyResultId adds no
     * key-result filter here, unlike the single-row lookups.
     */
    @Override
    public List<OkrCustomField> findOkrCustomFieldsByAnyOfObjIdKrIdCfId(Long companyId, Long objectiveId, Long keyResultId, List<Long> custFieldIds,
            Boolean isDeleted, OkrCustomFieldConverterConfig config) 
    {
        List<Object> params = new ArrayList<>();
        StringBuilder whrClause = new StringBuilder();
        OkrCustomFieldEntity[] entities;
        
        if(isDeleted != null)
        {
            whrClause.append("is_deleted".toUpperCase()).append(" = ? ");
            params.add(isDeleted);
        }
        
        if(objectiveId != null)
        {
            // The clause length tells whether an earlier condition exists, so AND is only placed
            // between conditions and never at the start.
            if(whrClause.length() > 0)
            {
                whrClause.append(" AND ");
            }
            whrClause.append("objective_id".toUpperCase()).append(" = ? ");
            params.add(objectiveId);
        }
        
        if(keyResultId != null)
        {
            if(whrClause.length() > 0)
            {
                whrClause.append(" AND ");
            }
            whrClause.append("key_result_id".toUpperCase()).append(" = ? ");
            params.add(keyResultId);
        }
            
        if(!CollectionUtils.isEmpty(custFieldIds))
        {
            if(whrClause.length() > 0)
            {
                whrClause.append(" AND ");
            }
            whrClause.append("custom_field_id".toUpperCase()).append(" IN ( ");
            whrClause.append(String.join(", ", Iterables.transform(custFieldIds, Functions.constant("?")))).append(" )");
            
            params.addAll(custFieldIds);
        }
        
        // With no criteria at all the query has no where clause and returns every value row.
        if(StringUtils.isNotBlank(whrClause.toString()))
        {
            entities = ao.find(OkrCustomFieldEntity.class, Query.select().where(whrClause.toString(), params.toArray()));
        }
        else
        {
            entities = ao.find(OkrCustomFieldEntity.class, Query.select());
        }
        
        return OkrCustomFieldConverter.toOkrCustFieldImplCollection(Arrays.asList(entities), config);
    }

    /**
     * Removes the row from the table outright instead of flagging it; an unknown id does nothing.
     */
    @Override
    public void hardDeleteOkrCustomField(Long companyId, Long id) 
    {
        OkrCustomFieldEntity entity = ao.get(OkrCustomFieldEntity.class, id);
        
        if(entity != null)
        {
            ao.delete(entity);
        }
    }
    
    /**
     * Counts non-deleted value rows per custom field id with a GROUP BY query and returns a map
     * from field id to count. Fields with no matching rows are absent from the map rather than
     * mapped to 0.
     */
    @Override
    public Map<Long, Long> findOkrCfCount(Long companyId, Long objectiveId, Long keyResultId, List<Long> custFieldIds) 
    {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        
        return executor.execute(connection ->
        {
            Map<Long, Long> response = new HashMap<>();
            try
            {
                List<Object> params = new ArrayList<>();
                StringBuilder fieldStr = new StringBuilder();
                fieldStr.append("ocf.").append("custom_field_id".toUpperCase());
                
                // This first query object is used only for processId when building the COUNT
                // expression; the query that runs is created below with the full select list.
                JdbcQuery q = new JdbcQuery(connection, ao, fieldStr.toString(), false);
                
                fieldStr.append(", ").append(" COUNT(").append("ocf.").append(q.processId("id".toUpperCase())).append(") AS okrCfCount");
                
                JdbcQuery okrCfQ = new JdbcQuery(connection, ao, fieldStr.toString(), false);
                okrCfQ.from(OkrCustomFieldEntity.class).alias(OkrCustomFieldEntity.class, "ocf");
                
                StringBuilder whereClause = new StringBuilder();
                
                whereClause.append("ocf.").append("is_deleted".toUpperCase())
                    .append(" = ? ");
                
                params.add(Boolean.FALSE);
                
                // Key-result filtering has precedence: a given key result is matched directly;
                // with only an objective the count is limited to objective-level rows; with
                // neither, no key-result condition is added. For example objective 9, key result
                // null and fields [2] count only the objective's own rows for field 2.
                if(keyResultId != null)
                {
                    whereClause.append(" AND ").append("ocf.").append("key_result_id".toUpperCase()).append(" = ? ");
                    params.add(keyResultId);
                }
                else if(objectiveId != null)
                {
                    whereClause.append(" AND ").append("ocf.").append("key_result_id".toUpperCase()).append(" IS NULL ");
                }
                
                if(objectiveId != null)
                {
                    whereClause.append(" AND ").append("ocf.").append("objective_id".toUpperCase()).append(" = ? ");
                    params.add(objectiveId);
                }
                
                if(CollectionUtils.isNotEmpty(custFieldIds))
                {
                    whereClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" IN ( ");
                    whereClause.append(String.join(", ", Iterables.transform(custFieldIds, Functions.constant("?")))).append(")");
                    params.addAll(custFieldIds);
                }
                
                okrCfQ.where(whereClause.toString(), params.toArray());
                String sql = okrCfQ.getSql(OkrCustomFieldEntity.class);
                StringBuilder groupByClause = new StringBuilder();
                // GROUP BY is concatenated onto the string returned by getSql, after the where
                // clause, and uses processId on the column name as the COUNT expression does.
                groupByClause.append(" ").append(" GROUP BY ").append("ocf.").append(okrCfQ.processId("custom_field_id".toUpperCase()));
                sql = sql + groupByClause.toString();
                
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY))
                {
                okrCfQ.setParameters(stmt);
                
                //set other query properties
                okrCfQ.setQueryStatementProperties(stmt);
                
                    try (ResultSet rs = stmt.executeQuery())
                    {
                        okrCfQ.setQueryResultSetProperties(rs);
                        while(rs.next())
                        {
                            // Column 1 is the custom field id and column 2 the count, matching the
                            // select-list order built above.
                            response.put(rs.getLong(1), rs.getLong(2));
                        }
                    }
                }
            }
            catch(SQLException e)
            {
                // An SQL failure is logged and the counts gathered so far are returned, possibly
                // none.
                logger.error("Error in findOkrCfCounts ", e);
            }
            
            return response;
        });
    }
}
