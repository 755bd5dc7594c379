/*
 * Spring application event that carries an ActivityVo as its source and offers a typed getter for
 * it.
 */
package com.lantetia.apps.event;

import com.lantetia.apps.vo.activity.ActivityVo;

import org.springframework.context.ApplicationEvent;

public class ActivityEvent extends ApplicationEvent {

    private static final long serialVersionUID = -4494676138166828829L;

    public ActivityEvent(ActivityVo source) {
        super(source);
    }

    /**
     * The cast always succeeds because the only constructor accepts only an ActivityVo.
     */
    public ActivityVo getActivitySource() {
        return (ActivityVo) getSource();
    }
}
