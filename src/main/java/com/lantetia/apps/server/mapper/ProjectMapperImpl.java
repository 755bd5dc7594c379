/*
 * Implements ProjectMapper by copying the audit fields, identifiers and publish flag from an
 * entity onto a new ProjectVo, each only when non-null. The array method feeds every element
 * through projectEntityToVo, so neither method returns null.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.project.ProjectEntity;
import com.lantetia.apps.vo.project.ProjectVo;

import java.util.ArrayList;
import java.util.List;

public class ProjectMapperImpl implements ProjectMapper {

    /**
     * A null project yields a ProjectVo with no fields set. Only the seven fields below are
     * carried over; nothing else on the entity is copied.
     */
    @Override
    public ProjectVo projectEntityToVo(ProjectEntity projectEntity) {
        ProjectVo projectVo = new ProjectVo();

        if ( projectEntity != null ) {
            if ( projectEntity.getCreatedBy() != null ) {
                projectVo.setCreatedBy( projectEntity.getCreatedBy() );
            }
            if ( projectEntity.getCreated() != null ) {
                projectVo.setCreated( projectEntity.getCreated() );
            }
            if ( projectEntity.getModifiedBy() != null ) {
                projectVo.setModifiedBy( projectEntity.getModifiedBy() );
            }
            if ( projectEntity.getModified() != null ) {
                projectVo.setModified( projectEntity.getModified() );
            }
            if ( projectEntity.getId() != null ) {
                projectVo.setId( projectEntity.getId() );
            }
            if ( projectEntity.getJiraProjectId() != null ) {
                projectVo.setJiraProjectId( projectEntity.getJiraProjectId() );
            }
            if ( projectEntity.getIsProfilePublished() != null ) {
                projectVo.setIsProfilePublished( projectEntity.getIsProfilePublished() );
            }
        }

        return projectVo;
    }

    @Override
    public List<com.lantetia.apps.persistence.entity.project.Project> projectEntitiesToVo(ProjectEntity[] projectEntity) {
        // A null array gives a new empty list. An array holding nulls gives one empty ProjectVo
        // per null slot, so the list length always equals the array length.
        if ( projectEntity == null ) {
            return new ArrayList<>();
        }

        List<com.lantetia.apps.persistence.entity.project.Project> list = new ArrayList<com.lantetia.apps.persistence.entity.project.Project>( projectEntity.length );
        for ( ProjectEntity projectEntity1 : projectEntity ) {
            list.add( projectEntityToVo( projectEntity1 ) );
        }

        return list;
    }
}
