/*
 * Stores and queries custom field definitions, their selectable options, and the values those
 * fields hold for an objective or a key result, using ActiveObjects. Most methods build a WHERE
 * string from upper-cased column names with a matching parameter list, run it through ao.find or
 * ao.count, and pass the resulting entities to the converter classes. Deleting a definition, an
 * option or a value through the soft-delete methods only sets IS_DELETED, and many reads filter
 * those rows out. Two overridden methods instead run hand-built JDBC through JdbcQuery inside a
 * read-only TransactionalExecutor; one of them then attaches options to its rows on the same
 * connection.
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
import net.java.ao.RawEntity;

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
public class CustomFieldDaoImpl implements CustomFieldDao<CustomField, CustomFieldOption> {
  /**
   * Used only by the JDBC paths, which log an SQLException and return what they have gathered so
   * far.
   */
  private Logger logger = LoggerFactory.getLogger(CustomFieldDaoImpl.class);
  /**
   * Entity manager behind every query, create, save and delete in this class, including the column
   * quoting done by DaoHelper and JdbcQuery.
   */
  private final ActiveObjects ao;
  /**
   * Passed to AOUtils on each create, update and soft delete so the audit columns get filled in.
   */
  private final AuthenticationContext authContext;
  /**
   * Supplies the executors that give the JDBC methods a Connection; ActiveObjects alone covers the
   * other methods.
   */
  private final TransactionalExecutorFactory executorFactory;
  
  /**
   * Only ao is checked with Preconditions.checkNotNull, so a null ao fails at construction with a
   * NullPointerException. A null authentication context or executor factory is accepted here and
   * only fails when first used.
   */
  @Inject
  public CustomFieldDaoImpl(@ComponentImport final ActiveObjects ao, final AuthenticationContext authenticationContext, @ComponentImport TransactionalExecutorFactory executorFactory) {
      this.ao = Preconditions.checkNotNull(ao);
      this.authContext = authenticationContext;
      this.executorFactory = executorFactory;
  }

  @Override
  public Page<CustomField> findAll(Long companyId, Pageable pageable, Boolean isActive, CustomFieldConverterConfig customFieldConverterConfig) {
    // Holds parameters in the order their placeholders appear in whereClause, which is the order
    // Query.where binds them.
    List<Object> params = new ArrayList<>();
    
    StringBuilder whereClause = new StringBuilder();
    whereClause.append("is_deleted".toUpperCase())
    .append(" = ?");
    params.add(Boolean.FALSE);
    // A null isActive leaves the active flag out of the filter, so both active and inactive
    // non-deleted fields are returned.
    if (isActive != null) {
      whereClause.append(" AND ").append("is_active".toUpperCase()).append(" = ?");
      params.add(isActive);
    }
    
    Query q = Query.select().where(whereClause.toString(), params.toArray());
    // The count runs before offset and limit are set, so total covers every matching row and not
    // just this page. For example, with 25 matches, a page size of 10 and the third page (offset
    // 20), five rows come back and the Page reports 25.
    int total = ao.count(CustomFieldEntity.class, q);

    q.offset((int) pageable.getOffset());
    q.limit(pageable.getPageSize());

    // Rows come back sorted by SEQ_NO ascending, giving a stable display order across pages. The
    // order is set after the count because the count does not need it.
    StringBuilder orderClause = new StringBuilder();
    orderClause.append("seq_no".toUpperCase())
    .append(" ").append(Sort.Direction.ASC.toString().toUpperCase());
    q.order(orderClause.toString());
    
    CustomFieldEntity[] customFields = ao.find(CustomFieldEntity.class, q);
    List<CustomFieldEntity> cfEntities = Lists.newArrayList(customFields);
    List<CustomField> content = CustomFieldConverter.toCustomFieldImplCollection(cfEntities, customFieldConverterConfig);
    return new PageImpl<CustomField>(content, pageable, total);
  }

  @Override
  public Optional<Integer> findMaxSequence(Long companyId) {
    // Reads every custom field row, including soft-deleted ones, and picks the highest SEQ_NO in
    // memory. For seqNos 1, 4 and 2 the result is 4. An empty table gives 0.
    CustomFieldEntity[] entities = ao.find(CustomFieldEntity.class);
    int maxSeqNumber = 0;
    if (entities.length > 0) {
      CustomFieldEntity entity = Collections.max(Lists.newArrayList(entities), Comparator.comparing(CustomFieldEntity::getSeqNo));
      maxSeqNumber = entity.getSeqNo();
    }
    // maxSeqNumber is a primitive int that autoboxes to a non-null Integer, so the Optional is
    // never empty here.
    return Optional.ofNullable(maxSeqNumber);
  }

  @Override
  public CustomField create(Long companyId, CustomFieldVo customField) {
    // Each column gets its value at insert time, and IS_DELETED starts as false so the new field
    // is visible to the filtered reads.
    CustomFieldEntity custField = ao.create(CustomFieldEntity.class
        , new DBParam("name".toUpperCase(), customField.getName())
        , new DBParam("is_active".toUpperCase(), customField.getIsActive())
        , new DBParam("description".toUpperCase(), customField.getDescription())
        , new DBParam("seq_no".toUpperCase(), customField.getSeqNo())
        , new DBParam("type".toUpperCase(), customField.getType())
        , new DBParam("applicable_to".toUpperCase(), customField.getApplicableTo())
        , new DBParam("show_on".toUpperCase(), customField.getShowOn())
        , new DBParam("is_deleted".toUpperCase(), Boolean.FALSE));
    
    // Audit columns are stamped before save so they are persisted together with the new row.
    AOUtils.setAuditInfoOnCreate(custField, authContext);
    custField.save();
    return CustomFieldConverter.customFieldEntityToImpl(custField, new CustomFieldConverterConfig());
  }

  @Override
  public CustomFieldOption customFieldOptionCreate(Long companyId, CustomFieldOptionVo option) {
    // option.getCustomField() must be non-null, because its id becomes CUSTOM_FIELD_ID and links
    // the option to its field.
    CustomFieldOptionEntity custFieldOption = ao.create(CustomFieldOptionEntity.class
        , new DBParam("name".toUpperCase(), option.getName())
        , new DBParam("seq_no".toUpperCase(), option.getSeqNo())
        , new DBParam("custom_field_id".toUpperCase(), option.getCustomField().getId())
        , new DBParam("is_deleted".toUpperCase(), Boolean.FALSE));
    
    AOUtils.setAuditInfoOnCreate(custFieldOption, authContext);
    custFieldOption.save();
    return CustomFieldOptionConverter.customFieldOptionEntityToImpl(custFieldOption, new CustomFieldOptionConverterConfig());
  }

  @Override
  public boolean checkDuplicateByName(Long companyId, Long id, String name) {
    // A null id becomes 0, so the same query serves both a new field (no row to exclude) and a
    // rename, where the field's own row is excluded by "ID != ?".
    id = (id == null) ? 0 : id;
    // Only the name column is quoted for the database through DaoHelper.quote. Its quoted form is
    // then wrapped in LOWER() for the comparison.
    final String nameCol = DaoHelper.quote("name".toUpperCase(), ao);
    // The comparison ignores case: a stored "BUDGET" against a requested "Budget" gives LOWER
    // values that match, a count of 1 and a result of true. Soft-deleted fields never count. name
    // must be non-null because toLowerCase is called on it.
    Query q = Query.select().where("is_deleted".toUpperCase() + " = ? AND LOWER(" + nameCol + ") = ? AND " + "id".toUpperCase() + " != ? ", Boolean.FALSE, name.toLowerCase(), id);
    int total = ao.count(CustomFieldEntity.class, q);
    return (total > 0) ? true : false;
  }

  @Override
  public CustomFieldOption customFieldOptionUpdate(Long companyId, CustomFieldOptionVo option) {
    // When no option has the id, nothing is saved and the null entity is still passed to the
    // converter.
    CustomFieldOptionEntity entity = ao.get(CustomFieldOptionEntity.class, option.getId());
    // Only the name and the sequence number change; the owning custom field and the deleted flag
    // stay as they are.
    if (entity != null) {
      entity.setName(option.getName());
      entity.setSeqNo(option.getSeqNo());
      AOUtils.setAuditInfoOnCreate(entity, authContext);
      entity.save();
    }
    return CustomFieldOptionConverter.customFieldOptionEntityToImpl(entity, new CustomFieldOptionConverterConfig());
  }

  @Override
  public Optional<CustomField> findById(Long companyId, Long id,
      CustomFieldConverterConfig config) {
    // Both the id and the IS_DELETED = false condition apply, so a soft-deleted field comes back
    // as an empty Optional.
    StringBuilder qStr = new StringBuilder("id".toUpperCase()).append(" = ? ")
        .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
    CustomFieldEntity[] entities = ao.find(CustomFieldEntity.class, Query.select().where(qStr.toString(), id, Boolean.FALSE));
    CustomField customField = null;
    if (entities.length > 0) {
      CustomFieldEntity entity = entities[0];
      customField = CustomFieldConverter.customFieldEntityToImpl(entity, config);
    }
    return Optional.ofNullable(customField);
  }

  @Override
  public CustomField update(Long companyId, CustomFieldVo customField) {
    // Copies the editable columns onto the stored row. TYPE is not among them, so a field keeps
    // the type it was created with.
    CustomFieldEntity entity = ao.get(CustomFieldEntity.class, customField.getId());
    if (entity != null) {
      entity.setName(customField.getName());
      entity.setDescription(customField.getDescription());
      entity.setIsActive(customField.getIsActive());
      entity.setSeqNo(customField.getSeqNo());
      entity.setApplicableTo(customField.getApplicableTo());
      entity.setShowOn(customField.getShowOn());
      // Uses the modify variant of the audit helper, so the modification audit info is set rather
      // than the creation info.
      AOUtils.setAuditInfoOnModify(entity, authContext);
      entity.save();
    }
    return CustomFieldConverter.customFieldEntityToImpl(entity, new CustomFieldConverterConfig());
  }

  @Override
  public List<CustomFieldOption> findAllByCustomFieldId(Long companyId, Long id) {
    // Returns only non-deleted options of one field. There is no ORDER BY, so the order of the
    // list is whatever the database returns.
    StringBuilder qStr = new StringBuilder("custom_field_id".toUpperCase()).append(" = ? AND ")
        .append("is_deleted".toUpperCase()).append(" = ? ");
    CustomFieldOptionEntity[] entities = ao.find(CustomFieldOptionEntity.class, Query.select().where(qStr.toString(), id, Boolean.FALSE));
    return CustomFieldOptionConverter.toCustomFieldOptionImplCollection(Arrays.asList(entities), new CustomFieldOptionConverterConfig());
  }

  @Override
  public void deleteCustomFieldOption(Long companyId, Long id) {
    // The id is expected to exist, since the result of ao.get is dereferenced without a null
    // check. The row is kept and only flagged as deleted.
    CustomFieldOptionEntity entity = ao.get(CustomFieldOptionEntity.class, id);
    entity.setIsDeleted(Boolean.TRUE);
    AOUtils.setAuditInfoOnCreate(entity, authContext);
    entity.save();
  }

  @Override
  public void delete(Long companyId, Long id) {
    // Soft delete of a definition: the row and its options are left in place, and only IS_DELETED
    // changes on this row.
    CustomFieldEntity entity = ao.get(CustomFieldEntity.class, id);
    entity.setIsDeleted(Boolean.TRUE);
    AOUtils.setAuditInfoOnCreate(entity, authContext);
    entity.save();
  }

  @Override
  public Optional<CustomField> findBySeqNo(Long companyId, Integer seqNo) {
    // Matches on SEQ_NO alone, with no IS_DELETED condition, and takes the first matching row if
    // several share the number.
    StringBuilder qStr = new StringBuilder("seq_no".toUpperCase()).append(" = ? ");
    CustomFieldEntity[] entities = ao.find(CustomFieldEntity.class, Query.select().where(qStr.toString(), seqNo));
    CustomField customField = null;
    if (entities.length > 0) {
      CustomFieldEntity entity = entities[0];
      customField = CustomFieldConverter.customFieldEntityToImpl(entity, new CustomFieldConverterConfig());
    }
    return Optional.ofNullable(customField);
  }

  @Override
  public CustomField updateSequence(Long companyId, Long id, int seqNo) {
    // Returns null when the id is unknown, so callers must check for it before using the result.
    // Only SEQ_NO is changed.
    CustomFieldEntity entity = ao.get(CustomFieldEntity.class, id);
    if (entity == null) {
      return null;
    }
    entity.setSeqNo(seqNo);
    AOUtils.setAuditInfoOnCreate(entity, authContext);
    entity.save();
    return CustomFieldConverter.customFieldEntityToImpl(entity, new CustomFieldConverterConfig());
  }

  @Override
  public Optional<OkrCustomField> findOkrCfByOkrId(Long companyId, Long objectiveId, Long keyResultId, Long custFieldId, OkrCustomFieldConverterConfig config) {
    // The private overload does the lookup; this one only converts its entity with the caller's
    // config and wraps the result.
    OkrCustomFieldEntity entity = findOkrCfByOkrId(objectiveId, keyResultId, custFieldId);
    OkrCustomField okrCustField = OkrCustomFieldConverter.okrCustFieldToImpl(entity, config);
    return Optional.ofNullable(okrCustField);
  }

  /**
   * Finds the single value row of a field for an objective, or for one of its key results. A null
   * keyResultId means the objective-level row.
   */
  private OkrCustomFieldEntity findOkrCfByOkrId(Long objectiveId, Long keyResultId, Long custFieldId) {
    List<Object> params = new ArrayList<>();
    
    StringBuilder qStr1 = new StringBuilder("objective_id".toUpperCase()).append(" = ? ")
        .append(" AND ").append("custom_field_id".toUpperCase()).append(" = ? ")
        .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
    params.add(objectiveId);
    params.add(custFieldId);
    params.add(Boolean.FALSE);
    // A null key result must become "IS NULL", because "= ?" bound to null never matches in SQL.
    // Without this branch, objective-level rows could not be found.
    if (keyResultId != null) {
      qStr1.append(" AND ").append("key_result_id".toUpperCase()).append(" = ? ");
      params.add(keyResultId);
    } else {
      qStr1.append(" AND ").append("key_result_id".toUpperCase()).append(" IS NULL ");
    }
    OkrCustomFieldEntity[] entities = ao.find(OkrCustomFieldEntity.class, Query.select().where(qStr1.toString(), params.toArray()));
    OkrCustomFieldEntity entity = null;
    // Only the first match is returned; any further rows with the same keys are ignored.
    if (entities.length > 0) {
      entity = entities[0];
    }
    return entity;
  }

  @Override
  public OkrCustomField createOkrCustomField(Long companyId, CustomFieldVo custField, Long objectiveId, Long keyResultId) {
    // A temporary value holder that collects the one typed value matching the field's type before
    // the insert.
    OkrCustomFieldVo custFieldVo = new OkrCustomFieldVo();
    setOkrCustFieldValues(custField, custFieldVo);
    
    // Exactly one value column gets data for a known type and the others are inserted as null. For
    // example, a NUMBER field with numberValue 3.5 stores DOUBLE_VALUE 3.5 and null in
    // STRING_VALUE, LONG_VALUE and DATETIME_VALUE.
    OkrCustomFieldEntity okrCustFielEntity = ao.create(OkrCustomFieldEntity.class
        , new DBParam("custom_field_id".toUpperCase(), custField.getId())
        , new DBParam("objective_id".toUpperCase(), objectiveId)
        , new DBParam("key_result_id".toUpperCase(), keyResultId)
        , new DBParam("string_value".toUpperCase(), custFieldVo.getStringValue())
        , new DBParam("long_value".toUpperCase(), custFieldVo.getLongValue())
        , new DBParam("datetime_value".toUpperCase(), custFieldVo.getDatetimeValue())
        , new DBParam("double_value".toUpperCase(), custFieldVo.getDoubleValue())
        , new DBParam("is_deleted".toUpperCase(), Boolean.FALSE));
    
    AOUtils.setAuditInfoOnCreate(okrCustFielEntity, authContext);
    okrCustFielEntity.save();
    return OkrCustomFieldConverter.okrCustFieldToImpl(okrCustFielEntity, new OkrCustomFieldConverterConfig());
  }

  /**
   * Maps the field's type to the value column it fills. Text types use STRING_VALUE, list and
   * user-picker types use LONG_VALUE, the date picker uses DATETIME_VALUE and NUMBER uses
   * DOUBLE_VALUE. A type outside these leaves every value unset.
   */
  private void setOkrCustFieldValues(CustomFieldVo custField, OkrCustomFieldVo custFieldVo) {
    if (CustomFieldTypeEnum.SINGLE_LINE_TEXT.value() == custField.getType() || CustomFieldTypeEnum.MULTI_LINE_TEXT.value() == custField.getType()) {
      custFieldVo.setStringValue(custField.getFieldValue());
    }
    // For list and picker types only the first selected option is stored. A SINGLE_USER_PICKER
    // with selections [42, 7] gives longValue 42. An empty or null selection leaves longValue
    // unset instead of failing on get(0).
    if ((CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == custField.getType() || CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == custField.getType()
        || CustomFieldTypeEnum.SINGLE_USER_PICKER.value() == custField.getType() || CustomFieldTypeEnum.MULTI_USER_PICKER.value() == custField.getType())
        && CollectionUtils.isNotEmpty(custField.getSelectedOptions())) {
      custFieldVo.setLongValue(custField.getSelectedOptions().get(0));
    }
    if (CustomFieldTypeEnum.DATE_PICKER.value() == custField.getType()) {
      custFieldVo.setDatetimeValue(custField.getDateValue());
    }
    if (CustomFieldTypeEnum.NUMBER.value() == custField.getType()) {
      custFieldVo.setDoubleValue(custField.getNumberValue());
    }
  }

  @Override
  public OkrCustomField updateOkrCustomField(Long companyId, CustomFieldVo custField, Long objectiveId, Long keyResultId) {
    OkrCustomFieldVo custFieldVo = new OkrCustomFieldVo();
    setOkrCustFieldValues(custField, custFieldVo);
    
    OkrCustomFieldEntity entity = null;
    // Multi-valued types can have several rows for the same objective and field, so the row is
    // picked by the option in LONG_VALUE, here the first selected option. getSelectedOptions()
    // must therefore be non-empty for these types.
    if (CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == custField.getType() || CustomFieldTypeEnum.MULTI_USER_PICKER.value() == custField.getType()) {
      entity = findOkrCfByOkrOptionId(objectiveId, keyResultId, custField.getId(), custField.getSelectedOptions().get(0));
    } else {
      entity = findOkrCfByOkrId(objectiveId, keyResultId, custField.getId());
    }
    
    // All four value columns are overwritten from the holder, so columns that do not belong to the
    // field's type are reset to null. If no row matched, nothing is saved and null goes to the
    // converter.
    if (entity != null) {
      entity.setStringValue(custFieldVo.getStringValue());
      entity.setLongValue(custFieldVo.getLongValue());
      entity.setDatetimeValue(custFieldVo.getDatetimeValue());
      entity.setDoubleValue(custFieldVo.getDoubleValue());
      AOUtils.setAuditInfoOnModify(entity, authContext);
      entity.save();
    }
    return OkrCustomFieldConverter.okrCustFieldToImpl(entity, new OkrCustomFieldConverterConfig());
  }

  @Override
  public Optional<OkrCustomField> findOkrCfByOkrOptionId(Long companyId, Long objectiveId, Long keyResultId, Long custFieldId, Long optionId,
      OkrCustomFieldConverterConfig config) {
    OkrCustomFieldEntity entity = findOkrCfByOkrOptionId(objectiveId, keyResultId, custFieldId, optionId);
    OkrCustomField okrCustomField = OkrCustomFieldConverter.okrCustFieldToImpl(entity, config);
    return Optional.ofNullable(okrCustomField);
  }

  /**
   * Same lookup as findOkrCfByOkrId, plus LONG_VALUE = optionId, which tells apart the rows of one
   * multi-valued field.
   */
  private OkrCustomFieldEntity findOkrCfByOkrOptionId(Long objectiveId, Long keyResultId, Long custFieldId, Long optionId) {
    List<Object> params = new ArrayList<>();
    
    StringBuilder qStr2 = new StringBuilder("objective_id".toUpperCase()).append(" = ? ")
        .append(" AND ").append("custom_field_id".toUpperCase()).append(" = ? ")
        .append(" AND ").append("long_value".toUpperCase()).append(" = ? ")
        .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
    params.add(objectiveId);
    params.add(custFieldId);
    params.add(optionId);
    params.add(Boolean.FALSE);
    
    // As in the other lookups, a null key result becomes IS NULL so that objective-level rows can
    // be matched.
    if (keyResultId != null) {
      qStr2.append(" AND ").append("key_result_id".toUpperCase()).append(" = ? ");
      params.add(keyResultId);
    } else {
      qStr2.append(" AND ").append("key_result_id".toUpperCase()).append(" IS NULL ");
    }

    OkrCustomFieldEntity[] entities = ao.find(OkrCustomFieldEntity.class, Query.select().where(qStr2.toString(), params.toArray()));
    OkrCustomFieldEntity entity = null;
    if (entities.length > 0) {
      entity = entities[0];
    }
    return entity;
  }

  @Override
  public OkrCustomField deleteOkrCustomField(Long companyId, Long id) {
    // Soft delete of one value row. The id must exist, since the entity is used without a null
    // check, and the flagged row is returned converted.
    OkrCustomFieldEntity entity = ao.get(OkrCustomFieldEntity.class, id);
    entity.setIsDeleted(Boolean.TRUE);
    AOUtils.setAuditInfoOnCreate(entity, authContext);
    entity.save();
    return OkrCustomFieldConverter.okrCustFieldToImpl(entity, new OkrCustomFieldConverterConfig());
  }

  @Override
  public List<OkrCustomField> findOkrCfListById(Long companyId, Long objectiveId, Long keyResultId, Long custFieldId, OkrCustomFieldConverterConfig config) {
    List<Object> params = new ArrayList<>();
    
    // Same conditions as findOkrCfByOkrId, but every matching row is returned. This lists all
    // options stored for a multi-valued field.
    StringBuilder qStr3 = new StringBuilder("objective_id".toUpperCase()).append(" = ? ")
        .append(" AND ").append("custom_field_id".toUpperCase()).append(" = ? ")
        .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
    
    params.add(objectiveId);
    params.add(custFieldId);
    params.add(Boolean.FALSE);
    
    if (keyResultId != null) {
      qStr3.append(" AND ").append("key_result_id".toUpperCase()).append(" = ? ");
      params.add(keyResultId);
    } else {
      qStr3.append(" AND ").append("key_result_id".toUpperCase()).append(" IS NULL ");
    }
    
    OkrCustomFieldEntity[] entities = ao.find(OkrCustomFieldEntity.class, Query.select().where(qStr3.toString(), params.toArray()));
    return OkrCustomFieldConverter.toOkrCustFieldImplCollection(Arrays.asList(entities), config);
  }

  @Override
  public List<OkrCustomField> findOkrCfListByOkrAndCfIds(Long companyId, Long objectiveId, Long keyResultId, List<Long> custFieldIds,
      OkrCustomFieldConverterConfig config) {
    List<Object> params = new ArrayList<>();
    
    StringBuilder qStr = new StringBuilder("objective_id".toUpperCase()).append(" = ? ");
    params.add(objectiveId);
    // One "?" is emitted per id. For ids [5, 9] the clause reads "CUSTOM_FIELD_ID IN ( ?, ?)" and
    // the parameters become objectiveId, 5, 9, false, then keyResultId if it is set. custFieldIds
    // needs at least one element for the IN list to have a placeholder.
    qStr.append(" AND ").append("custom_field_id".toUpperCase()).append(" IN ( ");
    qStr.append(String.join(", ", Iterables.transform(custFieldIds, Functions.constant("?")))).append(")");
    params.addAll(custFieldIds);
    
    qStr.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
    params.add(Boolean.FALSE);
    
    if (keyResultId != null) {
      qStr.append(" AND ").append("key_result_id".toUpperCase()).append(" = ? ");
      params.add(keyResultId);
    } else {
      qStr.append(" AND ").append("key_result_id".toUpperCase()).append(" IS NULL ");
    }
    
    OkrCustomFieldEntity[] entities = ao.find(OkrCustomFieldEntity.class, Query.select().where(qStr.toString(), params.toArray()));
    return OkrCustomFieldConverter.toOkrCustFieldImplCollection(Arrays.asList(entities), config);
  }

  @Override
  public List<OkrCustomField> findOkrCfListByObjAndCfIds(Long companyId, List<Long> objIds, List<Long> custFieldIds,
      boolean isObjCf, OkrCustomFieldConverterConfig config) {

    // The executor is created read-only and joins any current transaction rather than starting a
    // new one. The Connection it hands over is used for both the main query and the option lookup.
    final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    return executor.execute(connection -> {
      List<OkrCustomField> resultList = new ArrayList<OkrCustomField>();
      try {
        String fieldStr = StringUtils.join(OkrCustomFieldBuilder.getFields(), ",");
        List<Object> params = new ArrayList<Object>();
        // Selects the columns listed by OkrCustomFieldBuilder.getFields(). The LEFT JOIN to the
        // custom field table lets each row be built with its field definition, and keeps value
        // rows even when no definition matches.
        JdbcQuery okrCfQ = new JdbcQuery(connection, ao, fieldStr, false);
        okrCfQ.from(OkrCustomFieldEntity.class)
        .alias(OkrCustomFieldEntity.class, "oc")
        .alias(CustomFieldEntity.class, "cf");
        okrCfQ.join(CustomFieldEntity.class, "oc." + "custom_field_id".toUpperCase() + " = cf." + "id".toUpperCase(), "LEFT");

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("oc.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);

        // An empty or null id list adds no condition, so the objective filter below, or no filter
        // at all, decides the scope.
        if (CollectionUtils.isNotEmpty(custFieldIds)) {
          whereClause.append(" AND ").append("oc.").append("custom_field_id".toUpperCase()).append(" IN ( ");
          whereClause.append(String.join(", ", Iterables.transform(custFieldIds, Functions.constant("?")))).append(")");
          params.addAll(custFieldIds);
        }

        if (CollectionUtils.isNotEmpty(objIds)) {
          whereClause.append(" AND ").append("oc.").append("objective_id".toUpperCase()).append(" IN ( ");
          whereClause.append(String.join(", ", Iterables.transform(objIds, Functions.constant("?")))).append(")");
          params.addAll(objIds);
        }

        // isObjCf chooses between objective-level values (KEY_RESULT_ID IS NULL) and
        // key-result-level values (IS NOT NULL). Both kinds are never returned together.
        if (isObjCf) {
          whereClause.append(" AND ").append("oc.").append("key_result_id".toUpperCase()).append(" IS NULL ");
        } else {
          whereClause.append(" AND ").append("oc.").append("key_result_id".toUpperCase()).append(" IS NOT NULL ");
        }
        
        okrCfQ.where(whereClause.toString(), params.toArray());
        // The SQL text comes from JdbcQuery. Parameters are then bound in the same order the
        // placeholders were appended: false, the field ids, then the objective ids.
        String sql = okrCfQ.getSql(OkrCustomFieldEntity.class);
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
          okrCfQ.setParameters(stmt);
          okrCfQ.setQueryStatementProperties(stmt);
          try (ResultSet rs = stmt.executeQuery()){
            okrCfQ.setQueryResultSetProperties(rs);
            // Each result row becomes one value object; OkrCustomFieldBuilder reads the selected
            // columns by their position or name.
            while(rs.next()) {
              OkrCustomFieldVo ocfVo = OkrCustomFieldBuilder.build(rs);
              resultList.add(ocfVo);
            }
          }
        }
      } catch (SQLException e) {
        // An SQLException is logged and not rethrown, so the caller receives whatever rows were
        // built before the failure, possibly none.
        logger.error("Error in findOkrCfListByObjAndCfIds ", e);
      }
      // Runs after the query even when it failed, so an empty list simply returns early inside
      // setOkrCfData.
      setOkrCfData(connection, resultList, config);
      return resultList;
    });
  }

  /**
   * Options are loaded only when the config asks for a custom field option conversion; otherwise
   * the rows keep just their field data.
   */
  private void setOkrCfData(Connection connection, List<OkrCustomField> resultList, OkrCustomFieldConverterConfig config) {
    if (CollectionUtils.isEmpty(resultList)) {
      return;
    }
    if (config.getCustFieldConverterConfig() != null && config.getCustFieldConverterConfig().getCustomFieldOptionConverterConfig() != null) {
      setCustomFieldOptions(connection, resultList);
    }
  }

  private void setCustomFieldOptions(Connection connection, List<OkrCustomField> resultList) {
    Map<Long, List<CustomFieldOption>> cfOptionMap = new HashMap<>();
    // Only single-select and multi-select list fields carry options here; user pickers and other
    // types are skipped. The Set removes duplicates so each field id appears once in the IN list.
    Set<Long> cfIds = Optional.ofNullable(resultList).orElse(Collections.emptyList()).stream()
        .filter(ocf -> ((CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == ocf.getCustomField().getType()) 
        || (CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == ocf.getCustomField().getType()))).map(ocf -> ocf.getCustomField().getId()).collect(Collectors.toSet());

    if (CollectionUtils.isEmpty(cfIds)) {
      return;
    }

    // The three columns are read back by position: 1 is the option id, 2 its name and 3 the field
    // id. Changing their order would mix up the values read in the loop.
    List<String> optFields = new ArrayList<>();
    optFields.add("o." + "id".toUpperCase());
    optFields.add("o." + "name".toUpperCase());
    optFields.add("cf." + "id".toUpperCase());
    String optFieldsStr = StringUtils.join(optFields, ",");
    List<Object> params = new ArrayList<>();
    StringBuilder whereClause = new StringBuilder();
    try {
      JdbcQuery query = new JdbcQuery(connection, ao, optFieldsStr, false);
      query.alias(CustomFieldOptionEntity.class, "o")
      .alias(CustomFieldEntity.class, "cf")
      .join(CustomFieldEntity.class, "cf." + "id".toUpperCase() + " = o." + "custom_field_id".toUpperCase());
      // All placeholders are the same "?", so the Set's iteration order only has to match the
      // order addAll binds the ids, which it does because both walk the same Set.
      String idCommaList = String.join(", ", Iterables.transform(cfIds, Functions.constant("?")));
      whereClause.append("o.").append("custom_field_id".toUpperCase()).append(" IN ( ").append(idCommaList).append(" ) ");
      params.addAll(cfIds);
      query.where(whereClause.toString(), params.toArray());
      String querySql = query.getSql(CustomFieldOptionEntity.class);
      try (PreparedStatement stmtCfOptions = connection.prepareStatement(querySql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
        query.setParameters(stmtCfOptions);
        try (ResultSet rsCfOpt = stmtCfOptions.executeQuery();) {
          // Groups the option rows by field id. Rows (11, "Low", 3) and (12, "High", 3) give the
          // map {3: [Low, High]}.
          while (rsCfOpt.next()) {
            long optId = rsCfOpt.getLong(1);
            String optName = rsCfOpt.getString(2);
            long cfId = rsCfOpt.getLong(3);
            List<CustomFieldOption> opt = cfOptionMap.get(cfId);
            if (opt == null) {
              cfOptionMap.put(cfId, new ArrayList<CustomFieldOption>());
            }
            CustomFieldOptionVo optVo = new CustomFieldOptionVo();
            optVo.setId(optId);
            optVo.setName(optName);
            cfOptionMap.get(cfId).add(optVo);
          }
        }
      }

      // Rows of the same field receive the same list instance from the map, so changing one row's
      // option list changes it for the others too.
      for (OkrCustomField okrCf : resultList) {
        if ((CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() != okrCf.getCustomField().getType()) 
            && (CustomFieldTypeEnum.MULTI_SELECT_LIST.value() != okrCf.getCustomField().getType())) {
          continue;
        }
        Long cfId = okrCf.getCustomField().getId();
        // A select field with no option rows keeps whatever options its converted field already
        // had.
        if (cfOptionMap.get(cfId) != null) {
          okrCf.getCustomField().setOptions(cfOptionMap.get(cfId));
        }
      }
    } catch (Exception e) {
      logger.error("Exception in setCustomFieldOptions", e);
    }
  }
  @Override
  public List<CustomFieldOption> findOptionsByIds(Long companyId, List<Long> optionIds, CustomFieldOptionConverterConfig config) {
    List<Object> params = new ArrayList<>();
    // Looks up options by id with no IS_DELETED condition, so soft-deleted options are returned
    // too. optionIds needs at least one element.
    StringBuilder qStr = new StringBuilder("id".toUpperCase()).append(" IN ( ");
    qStr.append(String.join(", ", Iterables.transform(optionIds, Functions.constant("?")))).append(")");
    params.addAll(optionIds);
    
    CustomFieldOptionEntity[] entities = ao.find(CustomFieldOptionEntity.class, Query.select().where(qStr.toString(), params.toArray()));
    return CustomFieldOptionConverter.toCustomFieldOptionImplCollection(Arrays.asList(entities), new CustomFieldOptionConverterConfig());
  }

  @Override
  public List<CustomField> findByIds(Long companyId, List<Long> customFieldIds, Boolean isActive, CustomFieldConverterConfig customFieldConverterConfig) {
    List<Object> params = new ArrayList<>();
    
    StringBuilder whrClause = new StringBuilder();
    // Same filters as findAll, restricted to the given ids and without paging. The result is
    // ordered by SEQ_NO ascending.
    whrClause.append("id".toUpperCase()).append(" IN ( ");
    whrClause.append(String.join(", ", Iterables.transform(customFieldIds, Functions.constant("?")))).append(")");
    params.addAll(customFieldIds);
    whrClause.append(" AND ");
    whrClause.append("is_deleted".toUpperCase())
    .append(" = ?");
    params.add(Boolean.FALSE);
    
    if (isActive != null) {
      whrClause.append(" AND ").append("is_active".toUpperCase()).append(" = ?");
      params.add(isActive);
    }
    
    Query query = Query.select().where(whrClause.toString(), params.toArray());
    StringBuilder orderClause = new StringBuilder();
    orderClause.append("seq_no".toUpperCase()).append(" ").append(Sort.Direction.ASC.toString().toUpperCase());
    query.order(orderClause.toString());
    CustomFieldEntity[] customFields = ao.find(CustomFieldEntity.class, query);
    List<CustomFieldEntity> cfEntitiesList = Lists.newArrayList(customFields);
    return CustomFieldConverter.toCustomFieldImplCollection(cfEntitiesList, customFieldConverterConfig);
  }

  @Override
  public List<OkrCustomField> findKrCfListByKrId(Long companyId, Long krId, OkrCustomFieldConverterConfig config) {
    // Matches on key result alone, with no IS_DELETED condition, so soft-deleted value rows of the
    // key result are included.
    StringBuilder krCfQStr = new StringBuilder("key_result_id".toUpperCase()).append(" = ? ");
    OkrCustomFieldEntity[] entities = ao.find(OkrCustomFieldEntity.class, Query.select().where(krCfQStr.toString(), krId));
    return OkrCustomFieldConverter.toOkrCustFieldImplCollection(Arrays.asList(entities), config);
  }

  @Override
  public OkrCustomField updateKrCfByTargetObj(Long companyId, Long okrCfId, Long targetObjId) {
    // Returns null for an unknown value row. Otherwise it points the row at the target objective,
    // for instance when its key result now belongs to another objective.
    OkrCustomFieldEntity entity = ao.get(OkrCustomFieldEntity.class, okrCfId);
    if (entity == null) {
      return null;
    }
    ObjectiveEntity objEntity = ao.get(ObjectiveEntity.class, targetObjId);
    entity.setObjective(objEntity);
    AOUtils.setAuditInfoOnModify(entity, authContext);
    entity.save();
    return OkrCustomFieldConverter.okrCustFieldToImpl(entity, new OkrCustomFieldConverterConfig());
  }

  @Override
  public List<OkrCustomField> findObjAndKrCfListByObjAndCfIds(Long companyId, List<Long> objIds, List<Long> custFieldIds, OkrCustomFieldConverterConfig config) {
    List<Object> params = new ArrayList<>();
    // No key result condition is added, so objective-level and key-result-level rows are returned
    // together. Both id lists need at least one element.
    StringBuilder qStr = new StringBuilder("objective_id".toUpperCase()).append(" IN ( ");
    qStr.append(String.join(", ", Iterables.transform(objIds, Functions.constant("?")))).append(")");
    params.addAll(objIds);
    
    qStr.append(" AND ").append("custom_field_id".toUpperCase()).append(" IN ( ");
    qStr.append(String.join(", ", Iterables.transform(custFieldIds, Functions.constant("?")))).append(")");
    params.addAll(custFieldIds);
    qStr.append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");
    params.add(Boolean.FALSE);
    
    OkrCustomFieldEntity[] entities = ao.find(OkrCustomFieldEntity.class, Query.select().where(qStr.toString(), params.toArray()));
    return OkrCustomFieldConverter.toOkrCustFieldImplCollection(Arrays.asList(entities), config);
  }

  @Override
  public List<OkrCustomField> findOkrCustomFieldsByAnyOfObjIdKrIdCfId(Long companyId, Long objectiveId, Long keyResultId, List<Long> custFieldIds, Boolean isDeleted, OkrCustomFieldConverterConfig config) {
    // Every argument is optional, and a null keyResultId here means no filter on key result rather
    // than IS NULL. With isDeleted false and objective 7 the clause is "IS_DELETED = ? AND
    // OBJECTIVE_ID = ?" with parameters false, 7.
    List<Object> params = new ArrayList<>();
    StringBuilder whrClause = new StringBuilder();
    if (isDeleted != null) {
      whrClause.append("is_deleted".toUpperCase()).append(" = ? ");
      params.add(isDeleted);
    }
    
    if (objectiveId != null) {
      // " AND " is added only once something is already in the clause, so the first condition
      // present never starts with a dangling AND.
      if (whrClause.length() > 0) {
        whrClause.append(" AND ");
      }
      whrClause.append("objective_id".toUpperCase()).append(" = ? ");
      params.add(objectiveId);
    }
    
    if (keyResultId != null) {
      if (whrClause.length() > 0) {
        whrClause.append(" AND ");
      }
      whrClause.append("key_result_id".toUpperCase()).append(" = ? ");
      params.add(keyResultId);
    }
    
    if (!CollectionUtils.isEmpty(custFieldIds)) {
      if (whrClause.length() > 0) {
        whrClause.append(" AND ");
      }
      whrClause.append("custom_field_id".toUpperCase()).append(" IN ( ");
      whrClause.append(String.join(", ", Iterables.transform(custFieldIds, Functions.constant("?")))).append(" )");
      params.addAll(custFieldIds);
    }
    
    OkrCustomFieldEntity[] entities = null;
    // With no arguments set the clause stays empty and a plain select returns every value row,
    // including deleted ones.
    if (StringUtils.isNotBlank(whrClause.toString())) {
      entities = ao.find(OkrCustomFieldEntity.class, Query.select().where(whrClause.toString(), params.toArray()));
    } else {
      entities = ao.find(OkrCustomFieldEntity.class, Query.select());
    }
    return OkrCustomFieldConverter.toOkrCustFieldImplCollection(Arrays.asList(entities), config);
  }

  @Override
  public void hardDeleteOkrCustomField(Long companyId, Long id) {
    // Removes the row physically rather than flagging it. An unknown id is ignored.
    OkrCustomFieldEntity entity = ao.get(OkrCustomFieldEntity.class, id);
    if (entity != null) {
      ao.delete(entity);
    }
  }

  @Override
  public Map<Long, Long> findOkrCfCount(Long companyId, Long objectiveId, Long keyResultId, List<Long> custFieldIds) {
    // Counts non-deleted value rows per custom field id. The map holds only fields that have at
    // least one row, so fields with zero rows are absent instead of mapped to 0.
    final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
    return executor.execute(connection -> {
      Map<Long,Long> response = new HashMap<>();
      try {
        List<Object> params = new ArrayList<>();
        StringBuilder fieldStr = new StringBuilder();
        fieldStr.append("ocf.").append("custom_field_id".toUpperCase());
        
        // only used to quote the id column for the count
        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr.toString(), false);
        fieldStr.append(", ").append(" COUNT(").append("ocf.").append(q.processId("id".toUpperCase())).append(") AS okrCfCount");
        
        JdbcQuery okrCfQ = new JdbcQuery(connection, ao, fieldStr.toString(), false);
        okrCfQ.from(OkrCustomFieldEntity.class)
        .alias(OkrCustomFieldEntity.class, "ocf");
        
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("ocf.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        
        // A key result narrows to its rows. With only an objective, just objective-level rows
        // (KEY_RESULT_ID IS NULL) are counted. With neither, both levels are counted.
        if (keyResultId != null) {
          whereClause.append(" AND ").append("ocf.").append("key_result_id".toUpperCase()).append(" = ? ");
          params.add(keyResultId);
        } else if (objectiveId != null) {
          whereClause.append(" AND ").append("ocf.").append("key_result_id".toUpperCase()).append(" IS NULL ");
        }
        
        if (objectiveId != null) {
          whereClause.append(" AND ").append("ocf.").append("objective_id".toUpperCase()).append(" = ? ");
          params.add(objectiveId);
        }
        
        // For objective 7, no key result and ids [3, 4], two objective-level rows for field 3 and
        // one for field 4 give {3: 2, 4: 1}.
        if (CollectionUtils.isNotEmpty(custFieldIds)) {
          whereClause.append(" AND ").append("ocf.").append("custom_field_id".toUpperCase()).append(" IN ( ");
          whereClause.append(String.join(", ", Iterables.transform(custFieldIds, Functions.constant("?")))).append(")");
          params.addAll(custFieldIds);
        }
        okrCfQ.where(whereClause.toString(), params.toArray());
        String sql = okrCfQ.getSql(OkrCustomFieldEntity.class);
        // GROUP BY is appended to the text getSql produces, so it follows the WHERE clause. Its
        // column is quoted by processId to match the selected column.
        StringBuilder groupByClause = new StringBuilder();
        groupByClause.append(" ").append(" GROUP BY ").append("ocf.").append(okrCfQ.processId("custom_field_id".toUpperCase()));
        sql = sql + groupByClause.toString();
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
          okrCfQ.setParameters(stmt);
          okrCfQ.setQueryStatementProperties(stmt);
          try (ResultSet rs = stmt.executeQuery()){
            okrCfQ.setQueryResultSetProperties(rs);
            while(rs.next()) {
              // Column 1 is the custom field id and column 2 the COUNT, matching the order of
              // fieldStr.
              response.put(rs.getLong(1), rs.getLong(2));
            }
          }
        }
      } catch (SQLException e) {
        // Logged and swallowed: on an SQL error the caller receives the counts read so far,
        // possibly an empty map.
        logger.error("Error in findOkrCfCounts ", e);
      }
      return response;
    });
  }
  
}
