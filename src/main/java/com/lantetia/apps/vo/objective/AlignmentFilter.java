/*
 * Groups three optional lists of ids into one immutable filter: objective ids, cycle ids and
 * status ids. It is assembled through the builder from init(). A list the caller never sets stays
 * null, so readers must treat null as "not supplied" and tell it apart from an empty list. The
 * lists are stored by reference and are not copied.
 */
package com.lantetia.apps.vo.objective;

import java.util.ArrayList;
import java.util.List;

public class AlignmentFilter {

    private final List<Long> objectiveIds;
    private final List<Long> cycleIds;
    private final List<Integer> statusIds;

    private AlignmentFilter(AlignmentFilterBuilder builder) {
        // These assignments share the builder's list objects, so later changes to those lists show
        // through the built filter.
        this.objectiveIds = builder.objectiveIds;
        this.cycleIds = builder.cycleIds;
        this.statusIds = builder.statusIds;
    }

    public static class AlignmentFilterBuilder {
        private List<Long> objectiveIds;
        private List<Long> cycleIds;
        private List<Integer> statusIds;

        /**
         * This replaces any ids gathered so far by objectiveId(Long), including a list created
         * lazily by that method.
         */
        public AlignmentFilterBuilder objectiveIds(List<Long> objectiveIds) {
            this.objectiveIds = objectiveIds;
            return this;
        }

        public AlignmentFilterBuilder cycleIds(List<Long> cycleIds) {
            this.cycleIds = cycleIds;
            return this;
        }

        public AlignmentFilterBuilder statusIds(List<Integer> statusIds) {
            this.statusIds = statusIds;
            return this;
        }

        public AlignmentFilter build() {
            return new AlignmentFilter(this);
        }

        /**
         * On first use this creates the list, then appends the id. After objectiveIds(list) it
         * appends into the caller's list, so that list must accept add. Duplicates and null ids
         * are added as given.
         */
        public AlignmentFilterBuilder objectiveId(Long id) {
            if (objectiveIds == null) {
                objectiveIds = new ArrayList<>();
            }
            objectiveIds.add(id);
            return this;
        }

    }

    public static AlignmentFilterBuilder init() {
        return new AlignmentFilterBuilder();
    }

    public List<Long> getObjectiveIds() {
        return objectiveIds;
    }

    public List<Long> getCycleIds() {
        return cycleIds;
    }

    public List<Integer> getStatusIds() {
        return statusIds;
    }

}
