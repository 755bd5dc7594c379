/*
 * Value object for a form field that implements Field and is serialized to JSON and XML. Much of
 * its behavior is stored in the settings JSON string, whose "en" object holds groupId, weightage,
 * score and label. setGroup and setSettings write the group into en.groupId. getGroupNumber,
 * getWeightage, hasValidWeightage and isScorable parse settings again on each call and fall back
 * to 0 or false on any failure. cloneField copies another Field and caches its parsed settings,
 * while reportAnswers and fieldStats hold report data attached to the field.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.util.CustomObjectMapper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FieldVo extends AuditableVo implements Field
{
	private static final long serialVersionUID = -7383814809915991544L;
	private Long id;
	private Integer group;

	private String name;
	
	private String label;

	private int groupNumber;
	
	private String status;
	
	private String settings;

	private String type;
	
	private boolean isDeleted;

	private Long sequence;
	
	private Long fieldIndex;

	private Integer section;
	
	private Form form;
	
	private Long objectiveId;
	
	private Objective objective;
	
	/**
	 * Excluded from JSON output; cloneField fills it with the parsed settings.
	 */
	@JsonIgnore
	private JsonNode settingsNode;
	
	private ResponseAnswer responseAnswer;
	
	private List<ResponseAnswerVo> reportAnswers;
	
	private FieldStats  fieldStats;
	
	private Long companyId;
	
	public FieldVo()
	{
	}

	/**
	 * Assigns settings directly, so no groupId is injected here; group is still null at
	 * construction anyway.
	 */
	public FieldVo(Long companyId, Long id, String name, String settings, String type, Long sequence, Integer section, FormVo form)
	{
		this.companyId = companyId;
		this.id = id;
		this.name = name;
		this.settings = settings;
		this.type = type;
		this.sequence = sequence;
		this.section = section;
		this.form = form;
	}

	public FieldVo(Long companyId, String name, String settings, String type, Long sequence, Integer section, FormVo form)
	{
		this.companyId = companyId;
		this.name = name;
		this.settings = settings;
		this.type = type;
		this.sequence = sequence;
		this.section = section;
		this.form = form;
	}
	
	@Override
	public Long getCompanyId()
	{
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId)
	{
		this.companyId = companyId;
	}

	@Override
	public Long getId()
	{
		return id;
	}

	@Override
	public void setId(Long id)
	{
		this.id = id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}
	
	@Override
	public String getSettings()
	{
		return settings;
	}

	@Override
	public void setSettings(String fieldSettings)
	{
		// Settings pass through unchanged unless group is positive; a null or zero group stores
		// the string as given.
		if (this.group != null && this.group > 0)
		{
			try
			{
				ObjectMapper mapper = CustomObjectMapper.getMapper();
				// A top-level value that is not an object fails this cast, and the exception is
				// swallowed below.
				ObjectNode json = (ObjectNode) mapper.readTree(fieldSettings);
				// Settings without an "en" object are stored unchanged.
				if (json.has("en"))
				{
					final JsonNode jsonNode = json.get("en");
					final ObjectNode node = (ObjectNode) jsonNode;
					node.put("groupId",this.group);
					// For example, with group 4, {"en":{"label":"Q"}} becomes
					// {"en":{"label":"Q","groupId":4}}.
					fieldSettings = json.toString();
				}
			}
			catch (Exception e)
			{
			}
		}
		this.settings = fieldSettings;
	}
	
	/**
	 * Hashes and compares by composite id, section, sequence and type on top of the superclass.
	 * getCompositeId is null when id is null.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((getCompositeId() == null) ? 0 : getCompositeId().hashCode());
		result = prime * result + ((section == null) ? 0 : section.hashCode());
		result = prime * result + ((sequence == null) ? 0 : sequence.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FieldVo other = (FieldVo) obj;
		// The composite id includes objectiveId, so the same id under different objectives is
		// unequal.
		if (getCompositeId() == null)
		{
			if (other.getCompositeId() != null)
				return false;
		}
		else if (!getCompositeId().equals(other.getCompositeId()))
			return false;
		if (section == null)
		{
			if (other.section != null)
				return false;
		}
		else if (!section.equals(other.section))
			return false;
		if (sequence == null)
		{
			if (other.sequence != null)
				return false;
		}
		else if (!sequence.equals(other.sequence))
			return false;
		if (type == null)
		{
			if (other.type != null)
				return false;
		}
		else if (!type.equals(other.type))
			return false;
		return true;
	}

	@Override
	public String getType()
	{
		return type;
	}

	@Override
	public void setType(String type)
	{
		this.type = type;
	}

	@Override
	public Long getSequence()
	{
		return sequence;
	}

	@Override
	public void setSequence(Long sequence)
	{
		this.sequence = sequence;
	}

	@Override
	public Integer getSection()
	{
		return section;
	}

	@Override
	public void setSection(Integer section)
	{
		this.section = section;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	@Override
	public void setForm(Form form)
	{
		this.form = form;
	}

	@Override
	public Form getForm()
	{
		return form;
	}

	public Long getFieldIndex()
	{
		return fieldIndex;
	}

	@Override
	public void setFieldIndex(Long fieldIndex)
	{
		this.fieldIndex = fieldIndex;
	}

	/**
	 * Reads en.groupId from settings on each call, so {"en":{"groupId":4}} gives 4. The
	 * groupNumber field set by setGroupNumber is not read here. Missing "en", missing groupId or
	 * unparsable settings give 0.
	 */
	@Override
	public int getGroupNumber()
	{
		ObjectMapper mapper = new ObjectMapper();
		try
		{
			JsonNode settingsJson = mapper.readTree(settings);
			JsonNode settingsData = settingsJson.get("en");
			if(!settingsData.has("groupId"))
				return 0;
			return settingsData.get("groupId").asInt();
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public void setGroupNumber(int groupNumber)
	{
		this.groupNumber = groupNumber;
	}
	
	/**
	 * Returns true only when en.weightage is present and not negative. A missing value, a negative
	 * value, and unparsable settings all return false.
	 */
	@Override
	public boolean hasValidWeightage()
	{
		ObjectMapper mapper = new ObjectMapper();
		boolean hasWeightageVal = false;
		try
		{
			JsonNode settingsJson = mapper.readTree(settings);
			JsonNode settingsData = settingsJson.get("en");
			if(!settingsData.has("weightage"))
			{
				hasWeightageVal = false;
			}
			else
			{
				double weightage = settingsData.get("weightage").asDouble();
				if (weightage >= 0) 
				{
					hasWeightageVal = true;
				}
				else
				{
					hasWeightageVal = false;
				}
			}
		}
		catch(Exception e)
		{
			hasWeightageVal = false;
		}
		return hasWeightageVal;
	}

	@JsonProperty("weightage")
	@Override
	public double getWeightage()
	{
		// Returns en.weightage as a double, so {"en":{"weightage":2.5}} gives 2.5. A missing value
		// or unreadable settings give 0.0.
		ObjectMapper mapper = new ObjectMapper();
		double weightageVal = 0.0;
		try 
		{
			JsonNode settingsJson = mapper.readTree(settings);
			JsonNode settingsData = settingsJson.get("en");
			if(settingsData.has("weightage")) 
			{
				weightageVal = settingsData.get("weightage").asDouble();
			}
		}
		catch(Exception e) 
		{
			
		}
		return weightageVal;
	}

	/**
	 * For example, id 7 with objectiveId 3 gives "7_3", and with no objectiveId gives "7". A null
	 * id gives null.
	 */
	@JsonProperty("compositeId")
	@Override
	public String getCompositeId()
	{
		if(getId() == null)
			return null;
		String compositeId = getId().toString();
		if(objectiveId != null)
		{
			compositeId += "_" + objectiveId.toString();
		}
		return compositeId;
	}
	
	@Override
	public ResponseAnswer getResponseAnswer()
	{
		return responseAnswer;
	}

	@Override
	public void setResponseAnswer(ResponseAnswer responseAnswer)
	{
		this.responseAnswer = responseAnswer;
	}

	public JsonNode getSettingsNode() 
	{
		return settingsNode;
	}

	public void setSettingsNode(JsonNode settingsNode) 
	{
		this.settingsNode = settingsNode;
	}

	public Integer getGroup()
	{
		return this.group;
	}

	@Override
	public void setGroup(final Integer group)
	{
		// Group is stored before setSettings is called, so that call sees it and writes the same
		// groupId again.
		this.group = group;
		String setting = settings;
		try
		{
			final ObjectMapper mapper = new ObjectMapper();
			final JsonNode json = mapper.readTree(setting);
			// Settings without "en" are left as they were, though group is still stored.
			if (json.has("en"))
			{
				((ObjectNode) json.get("en")).put("groupId", group);
				setting = json.toString();
				setSettings(setting);
			}
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public Long getObjectiveId()
	{
		return objectiveId;
	}

	@Override
	public void setObjectiveId(final Long objectiveId)
	{
		this.objectiveId = objectiveId;
	}

	@Override
	public Objective getObjective()
	{
		return objective;
	}

	@Override
	@JsonIgnore
	public void setObjective(final Objective objective)
	{
		this.objective = objective;
	}
	
	/**
	 * Copies a Field into a new FieldVo. settings is assigned directly so the group logic in
	 * setSettings is skipped. The name is replaced by en.label when that exists; a settings JSON
	 * without "en" keeps the name.
	 */
	public static FieldVo cloneField(final Field field)
	{
		FieldVo fieldVo = new FieldVo();
		fieldVo.setId(field.getId());
		fieldVo.setSequence(field.getSequence());
		fieldVo.setGroupNumber(field.getGroupNumber());
		fieldVo.settings = field.getSettings();
		fieldVo.setName(field.getName());
		fieldVo.setType(field.getType());
		fieldVo.setSection(field.getSection());
		fieldVo.setObjective(field.getObjective());
		fieldVo.setObjectiveId(field.getObjectiveId());
		JsonNode node = null;
		try
		{
			// On a parse failure the stack trace is printed and node stays null, so settingsNode
			// is null and the name is not replaced.
			node = CustomObjectMapper.getMapper().readTree(field.getSettings());
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		fieldVo.settingsNode = node;
		if(node!=null && node.has("en") && node.get("en").has("label"))
			fieldVo.name = node.get("en").get("label").asText();
		return fieldVo;
	}

	@JsonProperty("scorable")
	@Override
	public boolean isScorable()
	{
		// Returns en.score as a boolean; for example {"en":{"score":true}} gives true. A missing
		// score gives false. Missing "en" makes settingsData null, and the resulting exception is
		// caught and returns false.
		ObjectMapper mapper = new ObjectMapper();
		try
		{
			JsonNode settingsJson = mapper.readTree(settings);
			JsonNode settingsData = settingsJson.get("en");
			if(!settingsData.has("score"))
				return false;
			return settingsData.get("score").asBoolean();
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	@Override
	public ArrayNode getChoices()
	{
		// Always null in this class; the choices are stored only inside the settings JSON.
		return null;
	}
	
	public void addReportAnswer(ResponseAnswerVo responseAnswerVo)
	{
		// Creates the list on first use, so reportAnswers stays null until an answer is added.
		if(reportAnswers == null)
			reportAnswers = new ArrayList<ResponseAnswerVo>();
		reportAnswers.add(responseAnswerVo);
	}
	
	public List<ResponseAnswerVo> getReportAnswers()
	{
		return reportAnswers;
	}

	public void setReportAnswers(List<ResponseAnswerVo> reportAnswers)
	{
		this.reportAnswers = reportAnswers;
	}

	public FieldStats getFieldStats()
	{
		return fieldStats;
	}

	public void setFieldStats(FieldStats fieldStats)
	{
		this.fieldStats = fieldStats;
	}

	@Override
	public boolean getIsDeleted() 
	{
		return isDeleted;
	}

	@Override
	public void setIsDeleted(boolean isDeleted) 
	{
		this.isDeleted = isDeleted;
	}
}
