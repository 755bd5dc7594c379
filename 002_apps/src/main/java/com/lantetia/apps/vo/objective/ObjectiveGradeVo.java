/*
 * Carries one grade given to an objective or key result between persistence and the UI, and turns
 * stored grading settings into display text. The static populate copies any ObjectiveGrade into a
 * new instance and converts the nested objective, key result and creator through their own
 * populate methods. The interface setters do the same conversion, so with the constructor those
 * fields hold VO types. The two static helpers parse a JSON settings string and, by grading type,
 * read either an opinion-scale size or a radio-button choice list. Serialization goes through
 * ObjectiveGradeSerializer rather than default bean mapping.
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

@JsonSerialize(using = ObjectiveGradeSerializer.class)
public class ObjectiveGradeVo extends AuditableVo implements ObjectiveGrade {
    private static final long serialVersionUID = 1L;

    public static final String UI_PARAM_GRADE_ERROR = "gradeError";
    
    private Long id;
    private ObjectiveVo objective;
    private KeyResultVo keyResult;
    private Long okrType;
    
    @HistoryAudited(name = "grade")
    private Double grade;
    
    private UserVo creator;
    
    @HistoryAudited(name = "message")
    private String message;
    
    /**
     * Display strings for the highest reachable grade and the grade reached; values of this form
     * come from the static getGradeMaxLimit and getGradeObtained helpers below.
     */
    private String gradeMaxLimit;
    private String gradeObtained;
    /**
     * Earlier Auditable snapshot, stored and returned unchanged by the old-state accessors.
     */
    private Auditable oldState;
    private String displayCreated;
    private String displayModified;
    private User modifiedByUser;
    private boolean canEdit;
    private Long companyId;

    public ObjectiveGradeVo() {

    }
    
    /**
     * Takes nested values that are already VOs, so no conversion happens here, unlike the
     * interface setters; companyId, canEdit and audit fields keep their defaults.
     */
    public ObjectiveGradeVo(Long id, ObjectiveVo objective, KeyResultVo keyResult, Long okrType, Double grade,
            UserVo creator, String message) {
        
        this.id = id;
        this.objective = objective;
        this.keyResult = keyResult;
        this.okrType = okrType;
        this.grade = grade;
        this.creator = creator;
        this.message = message;
    }

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }

    public Long getCompanyId() {
        return companyId;
    }
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public ObjectiveVo getObjective() {
        return objective;
    }
    
    public KeyResultVo getKeyResult() {
        return keyResult;
    }

    public Long getOkrType() {
        return okrType;
    }

    public void setOkrType(Long okrType) {
        this.okrType = okrType;
    }
    
    public Double getGrade() {
        return grade;
    }
    public void setGrade(Double grade) {
        this.grade = grade;
    }

    /**
     * Returns the stored UserVo, typed as the User interface.
     */
    public User getCreator() {
        return creator;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getGradeMaxLimit() {
        return gradeMaxLimit;
    }

    public void setGradeMaxLimit(String gradeMaxLimit) {
        this.gradeMaxLimit = gradeMaxLimit;
    }

    public String getGradeObtained() {
        return gradeObtained;
    }

    public void setGradeObtained(String gradeObtained) {
        this.gradeObtained = gradeObtained;
    }
    
    /**
     * Returns a new instance in every case: a null input yields an empty one instead of null.
     * Creator, objective and key result are converted only when present and stay null otherwise;
     * companyId, canEdit and audit data are not copied.
     */
    public static ObjectiveGradeVo populate(ObjectiveGrade objectiveGrade) {
        ObjectiveGradeVo objectiveGradeVo = new ObjectiveGradeVo();
        if(objectiveGrade != null){
            objectiveGradeVo.setId(objectiveGrade.getId());
            objectiveGradeVo.setOkrType(objectiveGrade.getOkrType());
            objectiveGradeVo.setGrade(objectiveGrade.getGrade());
            objectiveGradeVo.setMessage(objectiveGrade.getMessage());
            objectiveGradeVo.setGradeMaxLimit(objectiveGrade.getGradeMaxLimit());
            objectiveGradeVo.setGradeObtained(objectiveGrade.getGradeObtained());
            
            if(objectiveGrade.getCreator() != null){
                objectiveGradeVo.setCreator(UserVo.populate(objectiveGrade.getCreator()));
            }
            
            if(objectiveGrade.getObjective() != null){
                objectiveGradeVo.setObjective(ObjectiveVo.populate(objectiveGrade.getObjective()));
            }
            
            if(objectiveGrade.getKeyResult() != null){
                objectiveGradeVo.setKeyResult(KeyResultVo.populate(objectiveGrade.getKeyResult()));
            }
        }
        return objectiveGradeVo;
        
    }
    
    /**
     * Parses gradeSetting as JSON, so it must be valid JSON with an object at the top, and
     * gradeType must be non-null because equals is called on it. Opinion scale reads the size
     * property as text. Radio buttons return the name of the last choice, e.g. choices
     * [{name:Low},{name:Mid},{name:High}] give High. Any other type, or an empty choice list,
     * gives null.
     */
    public static String getGradeMaxLimit(Long gradeType, String gradeSetting){
        String gradeMaxLimit = null;
        JsonParser jsonParser = new JsonParser();
        JsonObject settings = (JsonObject)jsonParser.parse(gradeSetting);
        if(gradeType.equals(GradingTypeEnum.OPINION_SCALE.getType())){
            gradeMaxLimit = settings.get("size").getAsString();
        }else if(gradeType.equals(GradingTypeEnum.RADIO_BUTTONS.getType())){
            JsonArray jsonArray = settings.get("choices").getAsJsonArray();
            if(jsonArray.size() > 0){
                gradeMaxLimit = jsonArray.get(jsonArray.size()-1).getAsJsonObject().get("name").getAsString();
            }
        }
        return gradeMaxLimit;
    }
    
    /**
     * Reads the same settings format as getGradeMaxLimit. Opinion scale returns the number's text,
     * so 4.0 becomes "4.0". For radio buttons the grade is truncated by intValue, so 2.7 with
     * three choices picks index 1, the second choice's name. A null or zero grade, a grade past
     * the list size such as 4 with three choices, or a JSON null entry all yield null.
     */
    public static String getGradeObtained(Long gradeType, Double grade, String gradeSetting){
        String gradeDisplayName = null;
        
        JsonParser jsonParser = new JsonParser();
        JsonObject settings = (JsonObject)jsonParser.parse(gradeSetting);
        if(gradeType.equals(GradingTypeEnum.OPINION_SCALE.getType())){
            gradeDisplayName = grade != null?grade.toString():null;
        }else if(gradeType.equals(GradingTypeEnum.RADIO_BUTTONS.getType())){
            JsonArray jsonArray = settings.get("choices").getAsJsonArray();
            // grade is a 1-based index into the choices
            if(jsonArray.size() > 0 && grade != null && grade.intValue() != 0 && jsonArray.size() >= grade.intValue()){
                gradeDisplayName = jsonArray.get(grade.intValue()-1) != null && !jsonArray.get(grade.intValue()-1).isJsonNull()?
                        jsonArray.get(grade.intValue()-1).getAsJsonObject().get("name").getAsString():null;
            }
        }
        return gradeDisplayName;
    }

    /**
     * The interface setters pass the incoming entity through the matching VO populate method so
     * that the field keeps its VO type.
     */
    @Override
    public void setObjective(Objective objective) {
        this.objective = ObjectiveVo.populate(objective);
    }

    @Override
    public void setKeyResult(KeyResult keyResult) {
        this.keyResult = KeyResultVo.populate(keyResult);
    }

    @Override
    public void setCreator(User creator) {
        this.creator = UserVo.populate(creator);
    }

    @Override
    public Auditable getOldState() {
        return oldState;
    }

    @Override
    public void setOldState(Auditable auditable) {
        this.oldState = auditable;
    }

    @Override
    public String getDisplayCreated() {
        // Formatted on each call from the inherited created date.
        return DateFormatter.formatCompleteDate(getCreated());
    }

    @Override
    public void setDisplayCreated(String displayDate) {
        
    }

    @Override
    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    @Override
    public boolean getCanEdit() {
        return canEdit;
    }

    @Override
    public String getDisplayModified() {
        // Formatted on each call from getModified(), independent of any value passed to
        // setDisplayModified.
        return DateFormatter.formatCompleteDate(getModified());
    }

    @Override
    public void setDisplayModified(String displayDate) {
        this.displayModified = displayDate;
    }

    @Override
    public User getModifiedByUser() {
        return modifiedByUser;
    }

    @Override
    public void setModifiedByUser(User auditable) {
        this.modifiedByUser = auditable;
    }
    
}
