/*
 * A form field value object that keeps its per-field options as a JSON string in settings and
 * derives group number, weightage, scorability and label from the "en" object inside it. Each
 * derived getter parses settings fresh on every call and falls back to 0 or false when the text is
 * unreadable or lacks the key. setGroup and setSettings write the group into "en" as "groupId",
 * and setSettings reads the group field, so the group must be set before settings change for the
 * injection to happen. Identity for equals and hashCode comes from the composite id (id plus
 * objectiveId), section, sequence and type.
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
@XmlAccessorType(value = XmlAccessType.FIELD)
public class FieldVo extends AuditableVo implements Field {

	private static final long serialVersionUID = -7383814809915991544L;

	private Long id;

	/**
	 * Read by setSettings: when this holds a positive value, every settings string passed in gets
	 * "groupId" written into its "en" object.
	 */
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

	/**
	 * Appended to the id in getCompositeId, so it takes part in equals and hashCode.
	 */
	private Long objectiveId;

	private Objective objective;

	/**
	 * Excluded from Jackson output; cloneField fills it with the parsed settings, but later
	 * settings changes do not refresh it.
	 */
	@JsonIgnore
	private JsonNode settingsNode;

	private ResponseAnswer responseAnswer;

	private List<ResponseAnswerVo> reportAnswers;

	private FieldStats fieldStats;
	
	private Long companyId;

	public FieldVo() {

	}

	public FieldVo(Long companyId,
			Long id,
			String name, String settings,
			String type, Long sequence, Integer section, FormVo form) {
		this.companyId = companyId;
		this.id = id;
		this.name = name;
		this.settings = settings;
		this.type = type;
		this.sequence = sequence;
		this.section = section;
		this.form = form;
	}

	/**
	 * Leaves id null, so getCompositeId returns null until an id is set.
	 */
	public FieldVo(Long companyId,
			String name, String settings,
			String type, Long sequence, Integer section, FormVo form) {
		this.companyId = companyId;
		this.name = name;
		this.settings = settings;
		this.type = type;
		this.sequence = sequence;
		this.section = section;
		this.form = form;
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
	public Long getId() {
		return this.id;
	}

	@Override
	public void setId( Long id ) {
		this.id = id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName( String name ) {
		this.name = name;
	}

	@Override
	public String getSettings() {
		return this.settings;
	}

	@Override
	public void setSettings( String fieldSettings ) {

		// A null or non-positive group stores the text unchanged without parsing it.
		if ( group != null && group > 0 )
		{
			try
			{
				ObjectMapper mapper = CustomObjectMapper.getMapper();
				// A root that is not a JSON object fails the cast, and any parse error lands in
				// the empty catch, leaving fieldSettings as given.
				ObjectNode json = (ObjectNode) mapper.readTree( fieldSettings );
				if ( json.has( "en" ) )
				{
					JsonNode jsonNode = json.get( "en" );
					ObjectNode node = (ObjectNode) jsonNode;
					// With group 3 and {"en":{"label":"Q1"}} the stored text becomes
					// {"en":{"label":"Q1","groupId":3}}; a root without "en" is stored as passed.
					node.put( "groupId", group );
					fieldSettings = json.toString();
				}
			} catch ( Exception e )
			{

			}
		}
		// Reached on both paths, so settings is always assigned, with or without the injected
		// groupId.
		this.settings = fieldSettings;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The hash uses the composite id, which is null when id is null, and two fields with the
		// same id but different objectives hash apart.
		result = prime * result + ( ( this.getCompositeId() == null ) ? 0 : this.getCompositeId().hashCode() );
		result = prime * result + ( ( this.section == null ) ? 0 : this.section.hashCode() );
		result = prime * result + ( ( this.sequence == null ) ? 0 : this.sequence.hashCode() );
		result = prime * result + ( ( this.type == null ) ? 0 : this.type.hashCode() );
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		if ( this == obj )
			return true;
		// The superclass check runs first and may already reject objects; name, label and settings
		// take no part in equality.
		if ( !super.equals( obj ) )
			return false;
		if ( getClass() != obj.getClass() )
			return false;
		FieldVo other = (FieldVo) obj;
		// The four compared values mirror those mixed into hashCode, so equal objects hash alike.
		if ( this.getCompositeId() == null )
		{
			if ( other.getCompositeId() != null ) {
				return false;
			}
		} else if ( !this.getCompositeId().equals( other.getCompositeId() ) )
			return false;
		if ( this.section == null )
		{
			if ( other.section != null ) {
				return false;
			}
		} else if ( !this.section.equals( other.section ) )
			return false;
		if ( this.sequence == null )
		{
			if ( other.sequence != null ) {
				return false;
			}
		} else if ( !this.sequence.equals( other.sequence ) )
			return false;
		if ( this.type == null )
		{
			if ( other.type != null ) {
				return false;
			}
		} else if ( !this.type.equals( other.type ) )
			return false;
		return true;
	}

	@Override
	public String getType() {
		return this.type;
	}

	@Override
	public void setType( String type ) {
		this.type = type;
	}

	@Override
	public Long getSequence() {
		return this.sequence;
	}

	@Override
	public void setSequence( Long sequence ) {
		this.sequence = sequence;
	}

	@Override
	public Integer getSection() {
		return this.section;
	}

	@Override
	public void setSection( Integer section ) {
		this.section = section;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel( String label ) {
		this.label = label;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus( String status ) {
		this.status = status;
	}

	@Override
	public void setForm( Form form ) {
		this.form = form;
	}

	@Override
	public Form getForm() {
		return form;
	}

	public Long getFieldIndex() {
		return fieldIndex;
	}

	@Override
	public void setFieldIndex( Long fieldIndex ) {
		this.fieldIndex = fieldIndex;
	}

	/**
	 * @return the groupId from the "en" settings, or 0 if absent or unreadable
	 */
	@Override
	public int getGroupNumber() {

		ObjectMapper mapper = new ObjectMapper();
		try
		{
			JsonNode settingsJson = mapper.readTree( settings );
			JsonNode settingsData = settingsJson.get( "en" );
			// When settings lacks an "en" object, settingsData is null and the call throws, which
			// the catch turns into the final 0; the groupNumber field is not consulted.
			if ( !settingsData.has( "groupId" ) )
				return 0;
			else
				return settingsData.get( "groupId" ).asInt();

		} catch ( Exception e )
		{

		}

		return 0;
	}

	/**
	 * @param groupNumber
	 *            the groupNumber to set
	 */
	public void setGroupNumber( int groupNumber ) {
		// This stored value is not what getGroupNumber returns; that getter always derives its
		// result from settings.
		this.groupNumber = groupNumber;
	}

	@Override
	public boolean hasValidWeightage() {

		ObjectMapper mapper = new ObjectMapper();
		boolean hasWeightageVal = false;
		try
		{
			JsonNode settingsJson = mapper.readTree( settings );
			JsonNode settingsData = settingsJson.get( "en" );
			if ( settingsData.has( "weightage" ) )
			{
				double weightage = settingsData.get( "weightage" ).asDouble();
				// The result is true only when a weightage exists and is not negative, so negative
				// weightages report false.
				hasWeightageVal = (weightage >= 0) ? true : false;
			} else
			{
				hasWeightageVal = false;
			}

		} catch ( Exception e )
		{

		}

		return hasWeightageVal;
	}

	@Override
	@JsonProperty("weightage")
	public double getWeightage() {
		// Same parse pattern as getGroupNumber: unreadable settings or a missing "en" object leave
		// the result at 0.
		ObjectMapper mapper = new ObjectMapper();
		double weightageVal = 0;
		try
		{
			JsonNode settingsJson = mapper.readTree( settings );
			JsonNode settingsData = settingsJson.get( "en" );
			// asDouble turns a non-numeric value into 0, so {"en":{"weightage":"x"}} also yields
			// 0.
			if ( settingsData.has( "weightage" ) )
				weightageVal = settingsData.get( "weightage" ).asDouble();

		} catch ( Exception e )
		{

		}

		return weightageVal;

	}

	@Override
	@JsonProperty("compositeId")
	public String getCompositeId() {
		// A null id gives null. With id 12 and objectiveId 5 the result is "12_5"; without an
		// objective it is just "12".
		if ( getId() == null )
			return null;
		String compositeId = getId().toString();
		if ( objectiveId != null )
			compositeId += ( "_" + objectiveId.toString() );
		return compositeId;
	}

	/**
	 * @return the responseAnswer
	 */
	@Override
	public ResponseAnswer getResponseAnswer() {
		return responseAnswer;
	}

	/**
	 * @param responseAnswer
	 *            the responseAnswer to set
	 */
	@Override
	public void setResponseAnswer( ResponseAnswer responseAnswer ) {
		this.responseAnswer = responseAnswer;
	}

	/**
	 * @return the settingsNode
	 */
	public JsonNode getSettingsNode() {
		return settingsNode;
	}

	/**
	 * @param settingsNode
	 *            the settingsNode to set
	 */
	public void setSettingsNode( JsonNode settingsNode ) {
		this.settingsNode = settingsNode;
	}

	/**
	 * @return the group
	 */
	public Integer getGroup() {
		return group;
	}

	/**
	 * @param group
	 *            the group to set; also written as groupId into the settings
	 */
	@Override
	public void setGroup( Integer group ) {
		// Assigned before the settings rewrite, because setSettings checks this field and would
		// otherwise skip or use a stale group.
		this.group = group;

		// Works on the current settings; if settings have no "en" object, or fail to parse, only
		// the group field changes.
		String setting = this.settings;
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			JsonNode json = mapper.readTree( setting );
			if ( json.has( "en" ) )
			{
				( (ObjectNode) json.get( "en" ) ).put( "groupId", group );
				setting = json.toString();
				// Goes through setSettings, which writes "groupId" again when the group is
				// positive; the second write yields the same value.
				this.setSettings( setting );
			}
		} catch ( Exception e )
		{

		}
	}

	@Override
	public Long getObjectiveId() {
		return this.objectiveId;
	}

	@Override
	public void setObjectiveId( Long objectiveId ) {
		this.objectiveId = objectiveId;
	}

	/***
	 * 
	 * @return the objective
	 */
	@Override
	public Objective getObjective() {
		return this.objective;
	}

	/***
	 * 
	 * @param objective
	 */
	@Override
	@JsonIgnore
	public void setObjective( Objective objective ) {
		this.objective = objective;
	}

	public static FieldVo cloneField( Field field ) {

		FieldVo fieldVo = new FieldVo();
		fieldVo.setId( field.getId() );
		fieldVo.setSequence( field.getSequence() );
		// The source's derived group number is copied, but getGroupNumber on the clone reads
		// settings anyway.
		fieldVo.setGroupNumber( field.getGroupNumber() );
		// Assigned directly rather than through setSettings; the new object has no group, so no
		// groupId would be injected either way.
		fieldVo.settings = field.getSettings();
		fieldVo.setName( field.getName() );
		fieldVo.setType( field.getType() );
		fieldVo.setSection( field.getSection() );
		fieldVo.setObjective( field.getObjective() );
		fieldVo.setObjectiveId( field.getObjectiveId() );
		JsonNode node = null;
		try
		{
			// On an IOException the trace is printed and node stays null, so settingsNode is null
			// and the name is not overridden.
			node = CustomObjectMapper.getMapper().readTree( field.getSettings() );
		} catch ( IOException e )
		{
			e.printStackTrace();
		}
		fieldVo.settingsNode = node;
		// A settings root without "en" skips the label override.
		if ( node != null && node.has( "en" ) && node.get( "en" ).has( "label" ) )
		{
			fieldVo.name = node.get( "en" ).get( "label" ).asText();
		}
		return fieldVo;
	}

	/***
	 * 
	 * @return boolean whether field is scorable or not
	 */
	@Override
	@JsonProperty("scorable")
	public boolean isScorable() {
		ObjectMapper mapper = new ObjectMapper();
		try
		{
			JsonNode settingsJson = mapper.readTree( settings );
			JsonNode settingsData = settingsJson.get( "en" );
			if ( !settingsData.has( "score" ) )
				return false;
			else
				return settingsData.get( "score" ).asBoolean();

		} catch ( Exception e )
		{

		}

		return false;
	}

	@Override
	public ArrayNode getChoices() {
		// Always null here; this class holds no choice list.
		return null;
	}
	
	public void addReportAnswer( ResponseAnswerVo responseAnswerVo )
	{
		// The list is created on first add, so getReportAnswers returns null until an answer is
		// added or a list is set.
		if(reportAnswers == null)
		{
			reportAnswers = new ArrayList<>();
		}
		reportAnswers.add( responseAnswerVo );
	}

	public List<ResponseAnswerVo> getReportAnswers() {
		return reportAnswers;
	}

	public void setReportAnswers( List<ResponseAnswerVo> reportAnswers ) {
		this.reportAnswers = reportAnswers;
	}

	public FieldStats getFieldStats() {
		return fieldStats;
	}

	public void setFieldStats( FieldStats fieldStats ) {
		this.fieldStats = fieldStats;
	}

	@Override
	public boolean getIsDeleted() {
		return this.isDeleted;
	}

	@Override
	public void setIsDeleted( boolean isDeleted ) {
		this.isDeleted = isDeleted;
	}
}
