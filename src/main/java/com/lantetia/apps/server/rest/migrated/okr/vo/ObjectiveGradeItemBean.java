/*
 * JAXB bean for one grader's entry: the grading user, the objective with its grade details, and
 * the key-result grades by that same user. ObjectiveGradeBeanBuilder fills user, objective and
 * keyResults; gradesBy and grades are separate fields it leaves unset.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "objectiveGradeItem")
public class ObjectiveGradeItemBean {
    @XmlElement
    private UserBean user;
    @XmlElement
    private UserBean gradesBy;
    @XmlElement
    private ObjectiveGradeDetailsBean objective;
    /**
     * ObjectiveGradeBeanBuilder appends to this list through the getter, so a list set here must
     * accept additions.
     */
    @XmlElement
    private List<KeyResultBean> keyResults;
    @XmlElement
    private GradeDetailsBean grades;


    /**
     * JAXB needs a no-argument constructor to create the bean when binding.
     */
    public ObjectiveGradeItemBean() {
    }

    public UserBean getUser() {
        return user;
    }

    public void setUser(UserBean user) {
        this.user = user;
    }


    public ObjectiveGradeDetailsBean getObjective() {
        return objective;
    }

    public void setObjective(ObjectiveGradeDetailsBean objective) {
        this.objective = objective;
    }

    public List<KeyResultBean> getKeyResults() {
        return keyResults;
    }

    public void setKeyResults(List<KeyResultBean> keyResults) {
        this.keyResults = keyResults;
    }

    public GradeDetailsBean getGrades() {
        return grades;
    }

    public void setGrades(GradeDetailsBean grades) {
        this.grades = grades;
    }

    public UserBean getGradesBy() {
        return gradesBy;
    }

    public void setGradesBy(UserBean gradesBy) {
        this.gradesBy = gradesBy;
    }
}
