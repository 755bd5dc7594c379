/*
 * Holds immutable filter criteria for objective cycles: status ids and cycle ids. Instances come
 * only from a fluent builder obtained through init(). Each builder criterion can be set from a
 * list or from a string parsed by StringSplitter.splitToLongList, and the last call for a
 * criterion wins. build assigns the builder's list references to final fields without copying
 * them.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.util.StringSplitter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Filter for Objective Cycles
 */
public class ObjectiveCycleFilter {

    private final List<Long> statusIds;
    private final List<Long> ids;

    /**
     * Private, so build() is the only way to create an instance.
     */
    private ObjectiveCycleFilter(ObjectiveCycleFilterBuilder builder) {
        this.statusIds = builder.statusIds;
        this.ids = builder.ids;
    }

    public static class ObjectiveCycleFilterBuilder {

        private List<Long> statusIds;
        private List<Long> ids;

        public ObjectiveCycleFilter build() {
            return new ObjectiveCycleFilter(this);
        }

        public ObjectiveCycleFilterBuilder statusIds(String statusIds) {
            // StringUtils.isNotBlank is false for null, empty and whitespace-only input, so "" or
            // "  " sets null instead of an empty list.
            this.statusIds = StringUtils.isNotBlank(statusIds) ? StringSplitter.splitToLongList(statusIds) : null;
            return this;
        }

        public ObjectiveCycleFilterBuilder ids(String ids) {
            this.ids = StringUtils.isNotBlank(ids) ? StringSplitter.splitToLongList(ids) : null;
            return this;
        }

        /**
         * Stores the given list as is, so an empty list stays empty here, while the string
         * overload would have given null.
         */
        public ObjectiveCycleFilterBuilder statusIds(List<Long> statusIds) {
            this.statusIds = statusIds;
            return this;
        }

        public ObjectiveCycleFilterBuilder ids(List<Long> ids) {
            this.ids = ids;
            return this;
        }

    }

    /**
     * Returns a fresh builder on each call, so separate filters never share builder state.
     */
    public static ObjectiveCycleFilterBuilder init() {
        return new ObjectiveCycleFilterBuilder();
    }

    public List<Long> getStatusIds() {
        return this.statusIds;
    }

    public List<Long> getIds() {
        return this.ids;
    }
}
