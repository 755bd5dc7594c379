package com.lantetia.apps.vo.notification;

import com.lantetia.apps.persistence.entity.notification.Event;

/**
 * Value-object form of Event: a notification event's id and name.
 */
public class EventVo implements Event {
	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	public EventVo() {
		super();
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
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Builds a VO from any Event; a null event gives an empty VO.
	 */
	public static EventVo populate(Event event) {
		// Always returns a new VO, so callers never get null back. Null input gives null id and
		// name.
		EventVo vo = new EventVo();
		if (event != null) {
			vo.setId(event.getId());
			vo.setName(event.getName());
		}
		return vo;
	}
}
