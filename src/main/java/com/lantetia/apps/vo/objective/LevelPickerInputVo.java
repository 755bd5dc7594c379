/*
 * Groups the inputs of a level-picker request: two flags, three Long type codes and a query
 * string. There is no no-argument constructor, so every instance starts with all six values passed
 * to the single constructor, and setters can change them afterwards.
 */
package com.lantetia.apps.vo.objective;

public class LevelPickerInputVo {
    private boolean isAddObj;
    private boolean isConvert;
    private Long objType;
    private Long alignmentType;
    private String query;
    private Long teamType;

    /**
     * Parameter order matches field order. The two leading booleans and the three Long codes can
     * be swapped without a compile error.
     */
    public LevelPickerInputVo(boolean isAddObj, boolean isConvert, Long objType, Long alignmentType, String query, Long teamType) {
        super();
        this.isAddObj = isAddObj;
        this.isConvert = isConvert;
        this.objType = objType;
        this.alignmentType = alignmentType;
        this.query = query;
        this.teamType = teamType;
    }

    /**
     * The accessors drop the fields' "is" prefix, so bean tools see the properties as addObj and
     * convert.
     */
    public boolean isAddObj() {
        return this.isAddObj;
    }

    public void setAddObj(boolean isAddObj) {
        this.isAddObj = isAddObj;
    }

    public boolean isConvert() {
        return this.isConvert;
    }

    public void setConvert(boolean isConvert) {
        this.isConvert = isConvert;
    }

    public Long getObjType() {
        return this.objType;
    }

    public void setObjType(Long objType) {
        this.objType = objType;
    }

    public Long getAlignmentType() {
        return this.alignmentType;
    }

    public void setAlignmentType(Long alignmentType) {
        this.alignmentType = alignmentType;
    }

    public String getQuery() {
        return this.query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Long getTeamType() {
        return this.teamType;
    }

    public void setTeamType(Long teamType) {
        this.teamType = teamType;
    }
}
