/*
 * A form value object that carries form data, its fields, labels, sharing and permission flags.
 * populate turns any Form into a FormVo, returning an existing FormVo unchanged and otherwise
 * copying values across. The setters for template, workflow and modifying user convert their
 * argument through the matching value-object populate, so the stored members are always the
 * value-object types. Fields are kept in a list: getFields hands out an unordered copy,
 * getFieldsList an ordered one, sortFields orders the list in place by section then sequence, and
 * getSectionFields filters it by section.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.form.FormTemplate;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.vo.directory.LabelVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(value = XmlAccessType.FIELD)
public class FormVo extends AuditableVo implements Form {

	private static final long serialVersionUID = 7400630483665617164L;

	/******** UI param constants **********/
	public static final String UI_PARAM_SHARED_USERS = "sharedUsers";

	private Long id;

	private Long companyId;

	private String name;

	private String description;

	private String archiveMessage;

	private String settings;

	private Boolean deleted;

	private Long status;

	/**
	 * Held as a list so sortFields can order it; the accessors hand out copies, not this list.
	 */
	private List<Field> fields;
	/**
	 * Filled through an unchecked cast, so the elements are expected to be LabelVo instances.
	 */
	private Set<LabelVo> labels;

	private FormTemplateVo formTemplate;

	private WorkflowVo workflow;

	private UserVo modifiedByUser;

	private boolean isEditable;

	private Integer distributionsCount;

	private boolean canEdit;

	private boolean canDelete;

	public FormVo() {

	}

	public FormVo(Long companyId,
			String name,
			String description,
			String archiveMessage,
			String settings,
			FormTemplateVo formTemplate,
			WorkflowVo workflow,
			Boolean deleted,
			Long status, UserVo modifiedByUser) {
		this.companyId = companyId;
		this.name = name;
		this.description = description;
		this.archiveMessage = archiveMessage;
		this.settings = settings;
		this.formTemplate = formTemplate;
		this.workflow = workflow;
		this.deleted = deleted;
		this.status = status;
		this.modifiedByUser = modifiedByUser;
	}

	public FormVo(Long id,
			Long companyId,
			String name,
			String description,
			String archiveMessage,
			String settings,
			FormTemplateVo formTemplate,
			WorkflowVo workflow,
			Boolean deleted,
			Long status, UserVo modifiedByUser) {
		this.id = id;
		this.companyId = companyId;
		this.name = name;
		this.description = description;
		this.archiveMessage = archiveMessage;
		this.settings = settings;
		this.formTemplate = formTemplate;
		this.workflow = workflow;
		this.deleted = deleted;
		this.status = status;
		this.modifiedByUser = modifiedByUser;
	}

	/**
	 * Defaults to false through the field initializer, which runs before either constructor body.
	 */
	private Boolean isDefault = false;

	private boolean canView;

	/**
	 * Stays null until set or until addSharedUser creates it.
	 */
	private Set<UserVo> sharedUsers;

	/**
	 * @return the id
	 */
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	@Override
	public void setId( Long id ) {
		this.id = id;
	}

	/**
	 * @return the companyId
	 */
	@Override
	public Long getCompanyId() {
		return companyId;
	}

	/**
	 * @param companyId
	 *            the companyId to set
	 */
	@Override
	public void setCompanyId( Long companyId ) {
		this.companyId = companyId;
	}

	/**
	 * @return the name
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	@Override
	public void setName( String name ) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	@Override
	public void setDescription( String description ) {
		this.description = description;
	}

	/**
	 * @return the archiveMessage
	 */
	@Override
	public String getArchiveMessage() {
		return archiveMessage;
	}

	/**
	 * @param archiveMessage
	 *            the archiveMessage to set
	 */
	@Override
	public void setArchiveMessage( String archiveMessage ) {
		this.archiveMessage = archiveMessage;
	}

	/**
	 * @return the settings
	 */
	@Override
	public String getSettings() {
		return settings;
	}

	/**
	 * @param settings
	 *            the settings to set
	 */
	@Override
	public void setSettings( String settings ) {
		this.settings = settings;
	}

	/**
	 * @return the status
	 */
	@Override
	public Long getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	@Override
	public void setStatus( Long status ) {
		this.status = status;
	}

	/**
	 * @return the formTemplate
	 */
	@Override
	public FormTemplateVo getFormTemplate() {
		return formTemplate;
	}

	/**
	 * @return the workflow
	 */
	@Override
	public WorkflowVo getWorkflow() {
		return workflow;
	}

	/**
	 * @return the deleted
	 */
	@Override
	public Boolean getDeleted() {

		return deleted;
	}

	/**
	 * @param deleted
	 *            the deleted to set
	 */
	@Override
	public void setDeleted( Boolean deleted ) {
		this.deleted = deleted;
	}

	/**
	 * A FormVo argument is returned as the same instance, not a copy; a null argument yields an
	 * empty FormVo.
	 */
	public static FormVo populate( Form form ) {
		FormVo vo = new FormVo();
		if ( form instanceof FormVo )
		{
			// The FormVo created above is discarded in this branch.
			vo = (FormVo) form;
		} else if ( form != null )
		{
			vo.setId( form.getId() );
			vo.setCompanyId( form.getCompanyId() );
			vo.setName( form.getName() );
			vo.setDescription( form.getDescription() );
			vo.setStatus( form.getStatus() );
			vo.setArchiveMessage( form.getArchiveMessage() );
			vo.setSettings( form.getSettings() );
			vo.setDeleted( form.getDeleted() );
			vo.setFormTemplate( form.getFormTemplate() );
			vo.setWorkflow( form.getWorkflow() );
			vo.setModifiedByUser( form.getModifiedByUser() );
			// Empty or null fields and labels are not copied, so the result keeps null for them
			// rather than an empty collection.
			if ( form.getFields() != null && !form.getFields().isEmpty() )
			{
				vo.setFields( form.getFields() );
			}
			if ( form.getLabels() != null && !form.getLabels().isEmpty() )
			{
				vo.setLabels( form.getLabels() );
			}
		}
		return vo;
	}

	@Override
	public void setFormTemplate( FormTemplate formTemplate ) {
		// The template is converted through FormTemplateVo.populate, so callers may pass any
		// FormTemplate.
		this.formTemplate = FormTemplateVo.populate( formTemplate );
	}

	@Override
	public void setWorkflow( Workflow workflow ) {
		// Converted through WorkflowVo.populate, so the stored workflow is always a WorkflowVo.
		this.workflow = WorkflowVo.populate( workflow );
	}

	/**
	 * @return the modifiedByUser
	 */
	@Override
	public UserVo getModifiedByUser() {
		return modifiedByUser;
	}

	/**
	 * @param modifiedByUser
	 *            the modifiedByUser to set
	 */
	@Override
	public void setModifiedByUser( User modifiedByUser ) {
		// Converted through UserVo.populate, so getModifiedByUser can return the UserVo type.
		this.modifiedByUser = UserVo.populate( modifiedByUser );
	}

	/**
	 * @return the labels
	 */
	@Override
	public Set<LabelVo> getLabels() {
		return labels;
	}

	/**
	 * @param labels
	 *            the labels to set
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setLabels( Set<? extends Label> labels ) {
		// The caller's set is stored as is; elements that are not LabelVo only fail when read as
		// LabelVo.
		this.labels = (Set<LabelVo>) labels;
	}

	@Override
	public Set<Field> getFields() {
		// Each call returns a new HashSet, so changes to it do not reach the stored list; order is
		// lost and fields that are equal by FieldVo.equals collapse into one.
		return fields != null ? new HashSet<>( fields ) : new HashSet<>();

	}
	
	public List<Field> getFieldsList() {
		// An ordered copy of the list, reflecting the order left by sortFields when it has run.
		return fields != null ? new ArrayList<>( fields ) : new ArrayList<>();

	}

	@Override
	public void setFields( Set<? extends Field> set ) {
		// Copies the set into a new list whose order is the set's iteration order; a null argument
		// throws from the ArrayList constructor.
		fields = new ArrayList<>( set );
	}

	@Override
	public Map<String, String> validateResponse( Response response,FormQuestionSectionsEnum[] validateSections ) {
		// Returns null without checking anything; validateSingleResponse below does the same.
		return null;
	}

	@Override
	public void setDistributionsCount( Integer distributionsCount ) {
		this.distributionsCount = distributionsCount;

	}

	@Override
	public Integer getDistributionsCount() {
		return distributionsCount;
	}

	@Override
	public Map<String, String> validateSingleResponse( Response response,Long selectedFieldId ) {
		return null;
	}

	@Override
	public void setIsEditable( boolean isEditable ) {
		this.isEditable = isEditable;
	}

	@Override
	public boolean getIsEditable() {
		return this.isEditable;
	}

	public void sortFields() {
		if ( fields != null )
		{
			// Sorts in place by section, then by sequence, both ascending: fields with (section 1,
			// seq 5), (0, 9), (1, 2) end as (0, 9), (1, 2), (1, 5). A null section or sequence
			// makes the comparator throw.
			Collections.sort( fields, (o1, o2) -> {
				if ( o1.getSection().intValue() != o2.getSection().intValue() )
					return o1.getSection().compareTo( o2.getSection() );
				else
					return o1.getSequence().compareTo( o2.getSequence() );
			});
		}

	}

	@Override
	public List<Field> getSectionFields( int sectionId ) {
		List<Field> sectionFields = new ArrayList<>();
		if ( fields != null && !fields.isEmpty() )
		{
			for ( Field fld : fields )
			{
				if ( fld.getSection() != null )
				{
					// Comparing against an int unboxes the Integer, so this compares values; the
					// null check above keeps the unboxing from throwing.
					if ( fld.getSection() == sectionId )
					{
						sectionFields.add( fld );
					}
				}
			}
		}
		return sectionFields;
	}

	/**
	 * Not used by this value object; the sections are ignored.
	 */
	@Override
	public void setShowSections( List<FormQuestionSectionsEnum> showSections ) {

	}

	@Override
	public boolean getCanEdit() {
		return canEdit;
	}

	@Override
	public void setCanEdit( boolean canEdit ) {
		this.canEdit = canEdit;
	}

	@Override
	public boolean getCanDelete() {
		return canDelete;
	}

	@Override
	public void setCanDelete( boolean canDelete ) {
		this.canDelete = canDelete;
	}

	@Override
	public Boolean getIsDefault() {
		return isDefault;
	}

	@Override
	public void setIsDefault( Boolean isDefault ) {
		this.isDefault = isDefault;

	}

	@Override
	public boolean getCanView() {
		return this.canView;
	}

	@Override
	public void setCanView( boolean canView ) {
		this.canView = canView;
	}

	/**
	 * @return the sharedUsers
	 */
	@Override
	public Set<UserVo> getSharedUsers() {
		return sharedUsers;
	}

	/**
	 * @param sharedUsers
	 *            the sharedUsers to set
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setSharedUsers( Set<? extends User> sharedUsers ) {
		// Stores the caller's set without copying; its elements are expected to be UserVo.
		this.sharedUsers = (Set<UserVo>) sharedUsers;
	}

	/**
	 * @param user
	 *            the userVo to add
	 */
	@Override
	public void addSharedUser( User user ) {
		if ( this.sharedUsers == null )
			this.sharedUsers = new HashSet<UserVo>();
		// The set is created on first use, and a User that is not a UserVo fails this cast with a
		// ClassCastException.
		this.sharedUsers.add( (UserVo) user );
	}

}
