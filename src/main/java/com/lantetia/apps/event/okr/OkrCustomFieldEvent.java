/*
 * An event whose source is a company id, which carries exactly one of a cycle id, objective ids or
 * type ids, depending on which constructor was used; the other two stay null. A null company id
 * becomes 0L, because ApplicationEvent rejects a null source.
 */
package com.lantetia.apps.event.okr;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import org.springframework.context.ApplicationEvent;

@Getter
public class OkrCustomFieldEvent extends ApplicationEvent {

    private static final long serialVersionUID = -5046571367573926894L;
    private Long cycleId;
    private Collection<Long> objectiveIds;
    private Collection<Long> types;

    public OkrCustomFieldEvent(Long companyId, Collection<Long> objectiveIds) {
        super(Optional.ofNullable(companyId).orElse(0L));
        this.objectiveIds = objectiveIds;
    }

    public OkrCustomFieldEvent(Long companyId, Long cycleId) {
        super(Optional.ofNullable(companyId).orElse(0L));
        this.cycleId = cycleId;
    }

    /**
     * The argument order (List, Long) keeps this constructor apart from the (Long, Collection)
     * one.
     */
    public OkrCustomFieldEvent(List<Long> types, Long companyId) {
        super(Optional.ofNullable(companyId).orElse(0L));
        this.types = types;
    }

    @Override
    public final Long getSource() {
        return (Long) super.getSource();
    }

}
