/*
 * A form value object that implements the Form interface and is marshalled to XML field by field,
 * so JAXB reads the fields directly and bypasses getters such as getFields. It is built either
 * through the constructors or from any Form via populate. Nested template, workflow and user
 * values are converted to their own value types through their populate methods. Fields are held as
 * a list so that sortFields can put them in section and sequence order; getSectionFields then
 * filters by section while keeping that order.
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
@XmlAccessorType(XmlAccessType.FIELD)
public class FormVo extends AuditableVo implements Form {
	private static final long serialVersionUID = 7400630483665617164L;
	/**
	 * Public key under which shared users are passed; this class itself never reads it.
	 */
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
	 * Held as a List, not a Set, so that sortFields can reorder it in place and getFieldsList can
	 * hand that order out.
	 */
	private List<Field> fields;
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

	/**
	 * Leaves id null, for a form that has not been stored yet; the constructor below differs only
	 * by taking an id.
	 */
	public FormVo(Long companyId, String name, String description, String archiveMessage, String settings, FormTemplateVo formTemplate, WorkflowVo workflow, Boolean deleted, Long status,
			UserVo modifiedByUser) {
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

	public FormVo(Long id, Long companyId, String name, String description, String archiveMessage, String settings, FormTemplateVo formTemplate, WorkflowVo workflow, Boolean deleted, Long status,
			UserVo modifiedByUser) {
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

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getArchiveMessage() {
		return archiveMessage;
	}

	@Override
	public void setArchiveMessage(String archiveMessage) {
		this.archiveMessage = archiveMessage;
	}

	@Override
	public String getSettings() {
		return settings;
	}

	@Override
	public void setSettings(String settings) {
		this.settings = settings;
	}

	@Override
	public Long getStatus() {
		return status;
	}

	@Override
	public void setStatus(Long status) {
		this.status = status;
	}

	@Override
	public FormTemplateVo getFormTemplate() {
		return formTemplate;
	}

	@Override
	public WorkflowVo getWorkflow() {
		return workflow;
	}

	@Override
	public Boolean getDeleted() {
		return deleted;
	}

	@Override
	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Returns the argument itself, not a copy, when it is already a FormVo, so later changes to
	 * the result also change the caller's object. A null form gives a fresh empty FormVo. Any
	 * other Form is copied field by field. Fields and labels are copied only when non-empty, so an
	 * empty source set leaves them null rather than empty.
	 */
	public static FormVo populate(Form form) {
		FormVo vo = new FormVo();
		if (form instanceof FormVo) {
			vo = (FormVo) form;
		} else if (form != null) {
			vo.setId(form.getId());
			vo.setCompanyId(form.getCompanyId());
			vo.setName(form.getName());
			vo.setDescription(form.getDescription());
			vo.setStatus(form.getStatus());
			vo.setArchiveMessage(form.getArchiveMessage());
			vo.setSettings(form.getSettings());
			vo.setDeleted(form.getDeleted());
			// Goes through setFormTemplate, setWorkflow and setModifiedByUser, which wrap the
			// source objects in their value types.
			vo.setFormTemplate(form.getFormTemplate());
			vo.setWorkflow(form.getWorkflow());
			vo.setModifiedByUser(form.getModifiedByUser());
			if (form.getFields() != null && !form.getFields().isEmpty()) {
				vo.setFields(form.getFields());
			}
			if (form.getLabels() != null && !form.getLabels().isEmpty()) {
				vo.setLabels(form.getLabels());
			}
		}
		return vo;
	}

	@Override
	public void setFormTemplate(FormTemplate formTemplate) {
		this.formTemplate = FormTemplateVo.populate(formTemplate);
	}

	@Override
	public void setWorkflow(Workflow workflow) {
		this.workflow = WorkflowVo.populate(workflow);
	}

	@Override
	public UserVo getModifiedByUser() {
		return modifiedByUser;
	}

	@Override
	public void setModifiedByUser(User modifiedByUser) {
		this.modifiedByUser = UserVo.populate(modifiedByUser);
	}

	@Override
	public Set<LabelVo> getLabels() {
		return labels;
	}

	@Override
	public void setLabels(Set<? extends Label> labels) {
		// The cast is not checked at runtime, so the set is stored as passed.
		this.labels = (Set<LabelVo>) labels;
	}

	@Override
	public Set<Field> getFields() {
		// Builds a new HashSet on every call, so adding to or removing from the result does not
		// change the form, and the section order set up by sortFields is lost. A null list gives
		// an empty set.
		return fields != null ? new HashSet<>(fields) : new HashSet<>();
	}

	public List<Field> getFieldsList() {
		// Returns a copy that keeps the list order, so after sortFields it lists fields in
		// section, then sequence, order.
		return fields != null ? new ArrayList<>(fields) : new ArrayList<>();
	}

	@Override
	public void setFields(Set<? extends Field> set) {
		// Copies the set into a new list in the set's iteration order, so callers that need
		// display order must call sortFields afterwards. The set must not be null, or the
		// ArrayList constructor throws.
		this.fields = new ArrayList<>(set);
	}

	@Override
	public Map<String, String> validateResponse(Response response, FormQuestionSectionsEnum[] activeSections) {
		return null;
	}

	@Override
	public void setDistributionsCount(Integer distributionsCount) {
		this.distributionsCount = distributionsCount;
	}

	@Override
	public Integer getDistributionsCount() {
		return distributionsCount;
	}

	@Override
	public Map<String, String> validateSingleResponse(Response response, Long selectedFieldId) {
		return null;
	}

	@Override
	public void setIsEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

	@Override
	public boolean getIsEditable() {
		return isEditable;
	}

	// Orders fields by section, then by sequence within a section
	public void sortFields() {
		if (fields != null) {
			// Both getSection and getSequence must be non-null on every field, since the
			// comparator unboxes them. Example: (section 1, seq 2), (1, 1), (0, 5) sorts to (0,
			// 5), (1, 1), (1, 2).
			Collections.sort(fields, (o1, o2) -> (o1.getSection().intValue() != o2.getSection().intValue() ? o1.getSection().compareTo(o2.getSection()) : o1.getSequence().compareTo(o2.getSequence())));
		}
	}

	@Override
	public List<Field> getSectionFields(int sectionId) {
		// Fields with a null section are skipped, and the result keeps the list order. When there
		// are no fields at all, an empty list is returned, never null.
		List<Field> sectionFields = new ArrayList<>();
		if (fields != null && !fields.isEmpty()) {
			for (Field fld : fields) {
				if (fld.getSection() != null && fld.getSection().intValue() == sectionId) {
					sectionFields.add(fld);
				}
			}
		}
		return sectionFields;
	}

	@Override
	public void setShowSections(List<FormQuestionSectionsEnum> sections) {
	}

	@Override
	public boolean getCanEdit() {
		return canEdit;
	}

	@Override
	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	@Override
	public boolean getCanDelete() {
		return canDelete;
	}

	@Override
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}
	/**
	 * Starts as false, unlike the other Boolean fields, which start as null.
	 */
	private Boolean isDefault = false;

	@Override
	public Boolean getIsDefault() {
		return isDefault;
	}

	@Override
	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}

	private boolean canView;

	@Override
	public boolean getCanView() {
		return canView;
	}

	@Override
	public void setCanView(boolean canView) {
		this.canView = canView;
	}
	private Set<UserVo> sharedUsers;
	@Override
	public Set<UserVo> getSharedUsers() {
		return sharedUsers;
	}

	@Override
	public void setSharedUsers(Set<? extends User> sharedUsers) {
		this.sharedUsers = (Set<UserVo>) sharedUsers;
	}
	
	@Override
	public void addSharedUser(User user) {
		// Creates the set lazily on the first add, so getSharedUsers can still return null if
		// nothing was ever added or set.
		if (sharedUsers == null) {
			sharedUsers = new HashSet<>();
		}
		// The argument must be a UserVo; any other User implementation throws ClassCastException
		// here.
		sharedUsers.add((UserVo) user);
	}
}
