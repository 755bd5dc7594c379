/*
 * Holds one grade given to an objective or key result, together with the grading details shown for
 * it, and converts a persisted ObjectiveGrade into this serializable form. populate copies the
 * scalar fields and converts the creator, objective and key result through their own VO populate
 * methods. The two static helpers read a JSON grade setting. getGradeMaxLimit returns the top
 * value of the scale, and getGradeObtained turns a numeric grade into its display text. Both
 * helpers return strings, so callers can store the results in gradeMaxLimit and gradeObtained. The
 * created and modified display strings are formatted from the audit dates inherited from
 * AuditableVo.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.enums.GradingTypeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAudited;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.AuditableVo;
import com.lantetia.apps.vo.ObjectiveGradeSerializer;
import com.lantetia.apps.vo.UserVo;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * JSON output goes through ObjectiveGradeSerializer rather than Jackson's default bean mapping, so
 * changes to the getters alone do not change the JSON.
 */
@JsonSerialize(using=ObjectiveGradeSerializer.class)
public class ObjectiveGradeVo extends AuditableVo implements ObjectiveGrade {
	
	private static final long serialVersionUID = 1L;
	public static final String UI_PARAM_GRADE_ERROR="gradeError";
	
	
	private Long id;
	private ObjectiveVo objective;
	private KeyResultVo keyResult;
	private Long okrType;
	/**
	 * Only grade and message carry HistoryAudited, each under the name given in the annotation.
	 */
	@HistoryAudited(name="grade")
	private Double grade;
	private UserVo creator;
	@HistoryAudited(name="message")
	private String message;
	/**
	 * Both values are strings because, depending on the grading type, they hold either a number or
	 * a choice name.
	 */
	private String gradeMaxLimit;
    private String gradeObtained;
	private Auditable oldState;
	private String displayCreated;
	private String displayModified;
	private User modifiedByUser;
	private boolean canEdit;
	private Long companyId;
	
	public ObjectiveGradeVo(){}
	
	/**
	 * The VO arguments are stored as given, without the populate conversion that the interface
	 * setters apply. companyId, the limits and the audit fields stay unset.
	 */
	public ObjectiveGradeVo(Long id, ObjectiveVo objective,
			KeyResultVo keyResult, Long okrType, Double grade, UserVo creator, String message) {
		this.id=id;
		this.objective=objective;
		this.keyResult=keyResult;
		this.okrType=okrType;
		this.grade=grade;
		this.creator=creator;
		this.message=message;
		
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
	public ObjectiveVo getObjective() {
		return objective;
	}

	@Override
	public KeyResultVo getKeyResult() {
		return keyResult;
	}

	@Override
	public Long getOkrType() {
		return okrType;
	}

	@Override
	public void setOkrType(Long okrType) {
		this.okrType = okrType;
	}

	@Override
	public Double getGrade() {
		return grade;
	}

	@Override
	public void setGrade(Double grade) {
		this.grade = grade;
	}

	@Override
	public User getCreator() {
		return creator;
	}
	
	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public void setMessage(String message) {
		this.message=message;
	}
	@Override
    public String getGradeMaxLimit() {
        return gradeMaxLimit;
    }

	@Override
    public void setGradeMaxLimit(String gradeMaxLimit) {
        this.gradeMaxLimit = gradeMaxLimit;
    }

    @Override
    public String getGradeObtained() {
        return gradeObtained;
    }

    @Override
    public void setGradeObtained(String gradeObtained) {
        this.gradeObtained = gradeObtained;
    }
	
    /**
     * A null source still yields a new, empty VO rather than null, so callers can rely on a
     * non-null result.
     */
    public static ObjectiveGradeVo populate(ObjectiveGrade objectiveGrade){
		ObjectiveGradeVo objectiveGradeVo = new ObjectiveGradeVo();
		if(objectiveGrade!=null){
			objectiveGradeVo.setId(objectiveGrade.getId());
			objectiveGradeVo.setOkrType(objectiveGrade.getOkrType());
			objectiveGradeVo.setGrade(objectiveGrade.getGrade());
			objectiveGradeVo.setMessage(objectiveGrade.getMessage());
		    objectiveGradeVo.setGradeMaxLimit(objectiveGrade.getGradeMaxLimit());
            objectiveGradeVo.setGradeObtained(objectiveGrade.getGradeObtained());
            
			// Each nested entity is converted only when present; a null creator, objective or key
			// result leaves that field null. The setters used here run the VO's populate again on
			// their argument.
			if(objectiveGrade.getCreator()!=null)
				objectiveGradeVo.setCreator(UserVo.populate(objectiveGrade.getCreator()));
			
			if(objectiveGrade.getObjective()!=null)
				objectiveGradeVo.setObjective(ObjectiveVo.populate(objectiveGrade.getObjective()));
			
			if(objectiveGrade.getKeyResult()!=null)
				objectiveGradeVo.setKeyResult(KeyResultVo.populate(objectiveGrade.getKeyResult()));
		}
		return objectiveGradeVo;
	}
    
    /**
     * gradeSetting must parse to a JSON object and gradeType must be non-null. Any grading type
     * other than the two checked here returns null.
     */
    public static String getGradeMaxLimit(Long gradeType, String gradeSetting)
    {
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = (JsonObject) parser.parse(gradeSetting);
        
        String gradeMaxLimit = null;
        if (gradeType.equals(GradingTypeEnum.OPINION_SCALE.getType())) {
            // For an opinion scale the maximum is the "size" property, returned as a string, for
            // example "10".
            gradeMaxLimit = jsonObject.get("size").getAsString();
        } else if (gradeType.equals(GradingTypeEnum.RADIO_BUTTONS.getType())) {
            JsonArray jsonArray = jsonObject.get("choices").getAsJsonArray();
            // With choices [{"name":"Low"},{"name":"High"}] the maximum is "High", the name of the
            // last choice. An empty choices array leaves the result null.
            if(jsonArray.size() > 0){
                gradeMaxLimit = jsonArray.get(jsonArray.size()-1).getAsJsonObject().get("name").getAsString();
            }
        }
        return gradeMaxLimit;
    }
    
    /**
     * Uses the same gradeSetting layout as getGradeMaxLimit: "size" for opinion scales and
     * "choices" for radio buttons.
     */
    public static String getGradeObtained(Long gradeType, Double grade, String gradeSetting){
        
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = (JsonObject) parser.parse(gradeSetting);
        String gradeObtained = null;
        
        if (gradeType.equals(GradingTypeEnum.OPINION_SCALE.getType()))
        {
            // An opinion-scale grade is returned as Double.toString, so 4 becomes "4.0".
            gradeObtained = grade!=null? grade.toString() : null;
            
        } 
        else if (gradeType.equals(GradingTypeEnum.RADIO_BUTTONS.getType()))
        {
            // For radio buttons the grade is a 1-based choice index, cut to an int. A grade of 2.7
            // selects index 2, and a null grade becomes 0, which returns null.
            int gradeVal = grade!=null? grade.intValue() : 0;
            JsonArray jsonArray = jsonObject.get("choices").getAsJsonArray();
            if(jsonArray.size() > 0 && gradeVal!=0)
            {
                // The index must not exceed the choice count. With two choices, a grade of 3
                // returns null, and a grade of 2 reads the element at position 1.
                if(jsonArray.size() >= gradeVal){
                    gradeObtained = jsonArray.get(gradeVal-1)!=null && !jsonArray.get(gradeVal-1).isJsonNull() ? jsonArray.get(gradeVal-1).getAsJsonObject().get("name").getAsString() : null;
                }
            }
        }
        
        return gradeObtained;
    }
	
	/**
	 * Each of these three setters wraps its argument with the matching VO populate method, so the
	 * stored field is always the VO type.
	 */
	@Override
	public void setObjective(Objective objective) {
		this.objective=ObjectiveVo.populate(objective);		
	}

	@Override
	public void setKeyResult(KeyResult keyResult) {
		this.keyResult=KeyResultVo.populate(keyResult);	
	}

	@Override
	public void setCreator(User creator) {
		this.creator=UserVo.populate(creator);
		
	}
	
	public Auditable getOldState() {
		return oldState;
	}

	public void setOldState(Auditable oldState) {
		this.oldState = oldState;
	}

	/**
	 * The display string is formatted from the inherited created date on every call. The setter
	 * below keeps nothing.
	 */
	@Override
	public String getDisplayCreated() {
		return DateFormatter.formatCompleteDate(getCreated());
	}
	
	@Override
	public void setDisplayCreated(String displayCreated) {
		
	}
	
	@Override
	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	@Override
	public boolean getCanEdit() {
		return canEdit;
	}

	/**
	 * Likewise, the display string is formatted from the modified date each time, whatever
	 * setDisplayModified stored.
	 */
	@Override
	public String getDisplayModified() {
		return DateFormatter.formatCompleteDate(getModified());
	}
	
	@Override
	public void setDisplayModified(String displayModified) {
		this.displayModified=displayModified;
	}

	@Override
	public User getModifiedByUser() {
		return modifiedByUser;
	}
	
	@Override
	public void setModifiedByUser(User modifiedByUser) {
		this.modifiedByUser = modifiedByUser;
	}

}
