/*
 * Carries the criteria for an objective hierarchy query as an immutable set of values. A caller
 * starts with init(), sets only the criteria it needs on the builder, then calls build(). Unset
 * ids and lists stay null, and isRoadMapView defaults to false. The String overloads let request
 * parameters be passed straight in and split into typed lists. hasShowType checks whether a given
 * show type was requested, treating an absent list as empty.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.enums.HierarchyShowTypeEnum;
import com.lantetia.apps.util.StringSplitter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ObjectiveHierarchyFilter {
    private final Long searchById;
    private final Long objectiveId;
    private final Long keyResultId;
    private final Long ownerId;
    private final Long teamId;
    private final Long unitId;
    private final List<Integer> statusIds;
    private final List<Long> cycleIds;
    private final List<Long> showTypeIds;
    private final boolean isRoadMapView;

    /**
     * The constructor is private, so instances come only from build(). The list references are
     * kept as given, so later changes to a caller's list are seen here.
     */
    private ObjectiveHierarchyFilter(ObjHierarchyFilterBuilder builder) {
        searchById = builder.searchById;
        objectiveId = builder.objectiveId;
        keyResultId = builder.keyResultId;
        ownerId = builder.ownerId;
        teamId = builder.teamId;
        unitId = builder.unitId;
        statusIds = builder.statusIds;
        cycleIds = builder.cycleIds;
        showTypeIds = builder.showTypeIds;
        isRoadMapView = builder.isRoadMapView;
    }
    
    
    /**
     * Each setter returns the same builder, so calls chain. Calling a setter twice keeps the last
     * value.
     */
    public static class ObjHierarchyFilterBuilder{
        private Long searchById;
        private Long objectiveId;
        private Long keyResultId;
        private Long ownerId;
        private Long teamId;
        private Long unitId;
        private List<Integer> statusIds;
        private List<Long> cycleIds;
        private List<Long> showTypeIds;
        private boolean isRoadMapView;
        
        public ObjHierarchyFilterBuilder searchById(Long searchById) {
            this.searchById = searchById;
            return this;
        }
        public ObjHierarchyFilterBuilder objectiveId(Long objectiveId) {
            this.objectiveId = objectiveId;
            return this;
        }
        public ObjHierarchyFilterBuilder keyResultId(Long keyResultId) {
            this.keyResultId = keyResultId;
            return this;
        }
        public ObjHierarchyFilterBuilder ownerId(Long ownerId) {
            this.ownerId = ownerId;
            return this;
        }
        public ObjHierarchyFilterBuilder teamId(Long teamId) {
            this.teamId = teamId;
            return this;
        }
        public ObjHierarchyFilterBuilder unitId(Long unitId) {
            this.unitId = unitId;
            return this;
        }
        public ObjHierarchyFilterBuilder statusIds(List<Integer> statusIds) {
            this.statusIds = statusIds;
            return this;
        }
        /**
         * A null, empty or whitespace-only string sets the list to null rather than an empty list.
         * Other strings are parsed by StringSplitter into Integers.
         */
        public ObjHierarchyFilterBuilder statusIds(String statusIds) {
            this.statusIds = StringUtils.isNotBlank(statusIds)
                                        ? StringSplitter.splitToIntegerList(statusIds)
                                        : null;
            return this;
        }
        public ObjHierarchyFilterBuilder cycleIds(List<Long> cycleIds) {
            this.cycleIds = cycleIds;
            return this;
        }
        /**
         * The cycle and show-type String overloads follow the same blank-to-null rule, but parse
         * into Longs.
         */
        public ObjHierarchyFilterBuilder cycleIds(String cycleIds) {
            this.cycleIds = StringUtils.isNotBlank(cycleIds)
                                        ? StringSplitter.splitToLongList(cycleIds)
                                        : null;
            return this;
        }
        public ObjHierarchyFilterBuilder showTypeIds(List<Long> showTypeIds) {
            this.showTypeIds = showTypeIds;
            return this;
        }
        public ObjHierarchyFilterBuilder showTypeIds(String showTypeIds) {
            this.showTypeIds = StringUtils.isNotBlank(showTypeIds)
                                        ? StringSplitter.splitToLongList(showTypeIds)
                                        : null;
            return this;
        }

        public ObjHierarchyFilterBuilder isRoadMapView(boolean isRoadMapView) {
            this.isRoadMapView = isRoadMapView;
            return this;
        }

        /**
         * The builder can be reused after build(). Each call returns a new filter that holds the
         * builder's current values.
         */
        public ObjectiveHierarchyFilter build() {
            return new ObjectiveHierarchyFilter(this);
        }
    }
    
    public static ObjHierarchyFilterBuilder init(){
        return new ObjHierarchyFilterBuilder();
    }
    
    public Long getSearchById() {
        return searchById;
    }
    public Long getObjectiveId() {
        return objectiveId;
    }
    public Long getKeyResultId() {
        return keyResultId;
    }
    public Long getOwnerId() {
        return ownerId;
    }
    public Long getTeamId() {
        return teamId;
    }
    public List<Integer> getStatusIds() {
        return statusIds;
    }
    public List<Long> getCycleIds() {
        return cycleIds;
    }
    public List<Long> getShowTypeIds() {
        return showTypeIds;
    }
    public Long getUnitId() {
        return unitId;
    }
    
    /**
     * A null show-type list counts as no show types, so this returns false instead of throwing.
     * The match uses List.contains against showType.getType().
     */
    public boolean hasShowType(HierarchyShowTypeEnum showType) {
        return Optional.ofNullable(getShowTypeIds()).orElse(Collections.emptyList()).contains(showType.getType());
    }
    
    /**
     * This is false unless the builder's isRoadMapView was set to true.
     */
    public boolean getIsRoadMapView() {
        return isRoadMapView;
    }

}
