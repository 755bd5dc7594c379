/*
 * Reads notification event templates, either filtered by company, event, participant types and
 * notification type, or all at once. Updates one template from a value object, wrapped in a
 * ServiceResponse.
 */
package com.lantetia.apps.service.notification;

import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.notification.EventTemplateVo;

import java.util.List;

public interface EventTemplateService {

    List<EventTemplate> find(Long companyId, Long eventId, List<Integer> participantTypes, Integer notificationType);

   List<EventTemplate> findAll();

   ServiceResponse<EventTemplate> update(EventTemplateVo eventTemplateVo);
}
