/*
 * Declares the MapStruct mapping from project entities to project value objects. RETURN_DEFAULT
 * makes null input give an empty object or list instead of null, and the ALWAYS check guards each
 * property copy against null, as ProjectMapperImpl carries out.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.project.ProjectEntity;
import com.lantetia.apps.vo.project.ProjectVo;

import java.util.List;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(nullValueMappingStrategy=NullValueMappingStrategy.RETURN_DEFAULT, nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, uses = {UserMapper.class})
public interface ProjectMapper {
	
	ProjectMapper INSTANCE = Mappers.getMapper( ProjectMapper.class );

	ProjectVo projectEntityToVo(ProjectEntity project);
	
	@BeanMapping(resultType = ProjectVo.class)
	List<com.lantetia.apps.persistence.entity.project.Project> projectEntitiesToVo(ProjectEntity projects[]);
}
