/*
 * Converts notification entities into value objects along a nesting chain: a template holds a
 * participant, and a participant holds an event. Each single-object method returns an empty value
 * object for null input, and copies a field only when it is non-null. The list methods convert
 * arrays element by element, keeping order and length.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.notification.EventParticipant;
import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.server.persistence.entity.notification.EventEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventParticipantEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventTemplateEntity;
import com.lantetia.apps.vo.notification.EventParticipantVo;
import com.lantetia.apps.vo.notification.EventTemplateVo;
import com.lantetia.apps.vo.notification.EventVo;

import java.util.ArrayList;
import java.util.List;

public class EventMapperImpl implements EventMapper {

    /**
     * Copies only id and name; any other event data is not carried over.
     */
    @Override
    public EventVo eventEntityToVo(EventEntity event) {
        EventVo eventVo = new EventVo();
        if ( event != null ) {
            if ( event.getId() != null ) {
                eventVo.setId( event.getId() );
            }
            if ( event.getName() != null ) {
                eventVo.setName( event.getName() );
            }
        }

        return eventVo;
    }

    /**
     * Copies id, participant type and description, then converts the nested event through
     * eventEntityToVo.
     */
    @Override
    public EventParticipantVo eventParticipantEntityToVo(EventParticipantEntity eventParticipant) {
        EventParticipantVo eventParticipantVo = new EventParticipantVo();
        if ( eventParticipant != null ) {
            if ( eventParticipant.getId() != null ) {
                eventParticipantVo.setId( eventParticipant.getId() );
            }
            if ( eventParticipant.getParticipantType() != null ) {
                eventParticipantVo.setParticipantType( eventParticipant.getParticipantType() );
            }
            if ( eventParticipant.getDescription() != null ) {
                eventParticipantVo.setDescription( eventParticipant.getDescription() );
            }
            if ( eventParticipant.getEvent() != null ) {
                eventParticipantVo.setEvent( eventEntityToVo( eventParticipant.getEvent() ) );
            }
        }

        return eventParticipantVo;
    }

    /**
     * Copies audit fields, notification type, subject and body, and converts the participant
     * through eventParticipantEntityToVo, which in turn converts its event. One template therefore
     * pulls in the whole chain.
     */
    @Override
    public EventTemplateVo eventTemplateEntityToVo(EventTemplateEntity eventTemplate) {
        EventTemplateVo eventTemplateVo = new EventTemplateVo();
        if ( eventTemplate != null ) {
            if ( eventTemplate.getCreatedBy() != null ) {
                eventTemplateVo.setCreatedBy( eventTemplate.getCreatedBy() );
            }
            if ( eventTemplate.getCreated() != null ) {
                eventTemplateVo.setCreated( eventTemplate.getCreated() );
            }
            if ( eventTemplate.getModifiedBy() != null ) {
                eventTemplateVo.setModifiedBy( eventTemplate.getModifiedBy() );
            }
            if ( eventTemplate.getModified() != null ) {
                eventTemplateVo.setModified( eventTemplate.getModified() );
            }
            if ( eventTemplate.getId() != null ) {
                eventTemplateVo.setId( eventTemplate.getId() );
            }
            if ( eventTemplate.getNotificationType() != null ) {
                eventTemplateVo.setNotificationType( eventTemplate.getNotificationType() );
            }
            if ( eventTemplate.getEventParticipant() != null ) {
                eventTemplateVo.setEventParticipant( eventParticipantEntityToVo( eventTemplate.getEventParticipant() ) );
            }
            if ( eventTemplate.getSubject() != null ) {
                eventTemplateVo.setSubject( eventTemplate.getSubject() );
            }
            if ( eventTemplate.getBody() != null ) {
                eventTemplateVo.setBody( eventTemplate.getBody() );
            }
        }

        return eventTemplateVo;
    }

    /**
     * A null array gives an empty list. Every entry becomes one element, null ones as empty value
     * objects: an array of three with a null middle entry gives three elements, the middle one
     * empty.
     */
    @Override
    public List<EventTemplate> eventTemplateEntitiesToVo(EventTemplateEntity[] eventTemplateEntities) {
        if ( eventTemplateEntities == null ) {
            return new ArrayList<>();
        }

        List<EventTemplate> list = new ArrayList<EventTemplate>( eventTemplateEntities.length );
        for ( EventTemplateEntity eventTemplateEntity : eventTemplateEntities ) {
            list.add( eventTemplateEntityToVo( eventTemplateEntity ) );
        }

        return list;
    }

    /**
     * Same shape as the template list: a null array gives an empty list, and each entry, null
     * included, adds one participant value object.
     */
    @Override
    public List<EventParticipant> eventParticipantEntitiesToVo(EventParticipantEntity[] eventParticipantEntities) {
        if ( eventParticipantEntities == null ) {
            return new ArrayList<>();
        }

        List<EventParticipant> list = new ArrayList<EventParticipant>( eventParticipantEntities.length );
        for ( EventParticipantEntity eventParticipantEntity : eventParticipantEntities ) {
            list.add( eventParticipantEntityToVo( eventParticipantEntity ) );
        }

        return list;
    }
}
