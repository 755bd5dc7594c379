/*
 * Converts user and team entities into value objects at three depths of user detail, copying each
 * non-null field and delegating designation, role, label and unit conversion to delegate mappers.
 * userEntityToVo gives the full user, with its manager mapped through shortUserEntityToVo and its
 * teams through teamEntitiesToVos and teamEnityToVo. Team mapping fills no member list and maps
 * the lead in short form, and the short form carries neither manager nor teams. The graph
 * therefore stops after one level and cannot loop back to the starting user. Null arguments always
 * yield empty value objects, never null.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamVo;

import java.util.HashSet;
import java.util.Set;

import org.mapstruct.factory.Mappers;

public class UserMapperImpl implements UserMapper {

    /**
     * Delegates are looked up once per instance with Mappers.getMapper and reused across calls;
     * they are the only state the class keeps.
     */
    private final DesignationMapper designationMapper = Mappers.getMapper(DesignationMapper.class);
    private final RoleMapper roleMapper = Mappers.getMapper(RoleMapper.class);
    private final LabelMapper labelMapper = Mappers.getMapper(LabelMapper.class);
    private final UnitMapper unitMapper = Mappers.getMapper(UnitMapper.class);

    /**
     * Full user: base fields, designation, manager, teams and roles. Each scalar is copied only
     * when non-null, so the target otherwise keeps its own default; a null source returns an empty
     * UserVo.
     */
    @Override
    public UserVo userEntityToVo(UserEntity source) {
        UserVo target = new UserVo();
        if ( source != null ) {
            if ( source.getCreatedBy() != null ) {
                target.setCreatedBy( source.getCreatedBy() );
            }
            if ( source.getCreated() != null ) {
                target.setCreated( source.getCreated() );
            }
            if ( source.getModifiedBy() != null ) {
                target.setModifiedBy( source.getModifiedBy() );
            }
            if ( source.getModified() != null ) {
                target.setModified( source.getModified() );
            }
            if ( source.getId() != null ) {
                target.setId( source.getId() );
            }
            if ( source.getKey() != null ) {
                target.setKey( source.getKey() );
            }
            if ( source.getUsername() != null ) {
                target.setUsername( source.getUsername() );
            }
            if ( source.getDisplayName() != null ) {
                target.setDisplayName( source.getDisplayName() );
            }
            if ( source.getDesignation() != null ) {
                target.setDesignation( designationMapper.designationEntityToDesignationVo( source.getDesignation() ) );
            }
            // The manager uses the short form, which leaves out the manager's own manager and
            // teams, so a management chain is followed for one step only, even if it loops.
            if ( source.getManager() != null ) {
                target.setManager( shortUserEntityToVo( source.getManager() ) );
            }
            if ( source.getStatus() != null ) {
                target.setStatus( source.getStatus() );
            }
           // Each team comes back without members and with a short-form lead, so mapping teams
           // cannot lead back into a full user mapping.
           Set<? extends Team> teams = teamEntitiesToVos( source.getTeams() );
            if ( teams != null ) {
                target.setTeams( teams );
            }
            else {
                target.setTeams( new HashSet<>() );
            }
            // An empty set replaces a null from roleMapper, so roles are never null on a full
            // user.
            Set<? extends Role> roles = roleMapper.userRoleEntityArrayToRoleSet( source.getRoles() );
            if ( roles != null ) {
                target.setRoles( roles );
            }
            else {
                target.setRoles( new HashSet<>() );
            }
            if ( source.getTimeZone() != null ) {
                target.setTimeZone( source.getTimeZone() );
            }
            if ( source.getExternalId() != null ) {
                target.setExternalId( source.getExternalId() );
            }
        }

        return target;
    }

    /**
     * Short form used for managers and team leads: the same fields as the full form minus manager
     * and teams, with the key written to both accountId and key.
     */
    @Override
    public UserVo shortUserEntityToVo(UserEntity source) {

        UserVo target = new UserVo();
        if ( source != null ) {
            // The key goes to accountId here as well as to key below; of the three user forms in
            // this class, only this one fills accountId.
            if ( source.getKey() != null ) {
                target.setAccountId( source.getKey() );
            }
            if ( source.getCreatedBy() != null ) {
                target.setCreatedBy( source.getCreatedBy() );
            }
            if ( source.getCreated() != null ) {
                target.setCreated( source.getCreated() );
            }
            if ( source.getModifiedBy() != null ) {
                target.setModifiedBy( source.getModifiedBy() );
            }
            if ( source.getModified() != null ) {
                target.setModified( source.getModified() );
            }
            if ( source.getId() != null ) {
                target.setId( source.getId() );
            }
            if ( source.getKey() != null ) {
                target.setKey( source.getKey() );
            }
            if ( source.getUsername() != null ) {
                target.setUsername( source.getUsername() );
            }
            if ( source.getDisplayName() != null ) {
                target.setDisplayName( source.getDisplayName() );
            }
            if ( source.getDesignation() != null ) {
                target.setDesignation( designationMapper.designationEntityToDesignationVo( source.getDesignation() ) );
            }
            if ( source.getStatus() != null ) {
                target.setStatus( source.getStatus() );
            }
            Set<? extends Role> roles = roleMapper.userRoleEntityArrayToRoleSet( source.getRoles() );
            if ( roles != null ) {
                target.setRoles( roles );
            }
            else {
                target.setRoles( new HashSet<>() );
            }
            if ( source.getTimeZone() != null ) {
                target.setTimeZone( source.getTimeZone() );
            }
            if ( source.getExternalId() != null ) {
                target.setExternalId( source.getExternalId() );
            }
        }

        return target;
    }

    /**
     * The tiny form copies scalars and designation only. Roles, manager, teams and accountId are
     * never set, so they keep whatever UserVo starts with.
     */
    @Override
    public UserVo tinyUserEntityToVo(UserEntity source) {

        UserVo target = new UserVo();
        if ( source != null ) {
            if ( source.getCreatedBy() != null ) {
                target.setCreatedBy( source.getCreatedBy() );
            }
            if ( source.getCreated() != null ) {
                target.setCreated( source.getCreated() );
            }
            if ( source.getModifiedBy() != null ) {
                target.setModifiedBy( source.getModifiedBy() );
            }
            if ( source.getModified() != null ) {
                target.setModified( source.getModified() );
            }
            if ( source.getId() != null ) {
                target.setId( source.getId() );
            }
            if ( source.getKey() != null ) {
                target.setKey( source.getKey() );
            }
            if ( source.getUsername() != null ) {
                target.setUsername( source.getUsername() );
            }
            if ( source.getDisplayName() != null ) {
                target.setDisplayName( source.getDisplayName() );
            }
            if ( source.getDesignation() != null ) {
                target.setDesignation( designationMapper.designationEntityToDesignationVo( source.getDesignation() ) );
            }
            if ( source.getStatus() != null ) {
                target.setStatus( source.getStatus() );
            }
            if ( source.getTimeZone() != null ) {
                target.setTimeZone( source.getTimeZone() );
            }
            if ( source.getExternalId() != null ) {
                target.setExternalId( source.getExternalId() );
            }
        }

        return target;
    }

    /**
     * A null array gives an empty set; otherwise each team is mapped and added, and teams whose
     * TeamVo objects compare equal end up as one entry.
     */
    @Override
    public Set<TeamVo> teamEntitiesToVos(TeamEntity[] teamEntity){
        if (teamEntity == null) {
            return new HashSet<>();
        } else {
            // An initial capacity of n/0.75+1, with a floor of 16, lets n teams fit without a
            // resize at the default load factor. For example, 12 teams give 12/0.75 = 16, plus 1 =
            // 17, while 3 teams give 5 and take the floor of 16.
            Set<TeamVo> teams = new HashSet<>(Math.max((int)((float)teamEntity.length / 0.75F) + 1, 16));
            TeamEntity[] teamEntities = teamEntity;
            for (TeamEntity teamE : teamEntities
            ) {
                teams.add(teamEnityToVo(teamE));
            }
            return teams;
        }
    }

    /**
     * Team mapping without designation or members: the lead is mapped first, in short form, and
     * then the remaining non-null fields are copied.
     */
    @Override
    public TeamVo teamEnityToVo(TeamEntity source) {
        TeamVo target = new TeamVo();
        if ( source != null ) {
            if ( source.getLead() != null ) {
                target.setLead( shortUserEntityToVo( source.getLead() ) );
            }
            if ( source.getCreatedBy() != null ) {
                target.setCreatedBy( source.getCreatedBy() );
            }
            if ( source.getCreated() != null ) {
                target.setCreated( source.getCreated() );
            }
            if ( source.getModifiedBy() != null ) {
                target.setModifiedBy( source.getModifiedBy() );
            }
            if ( source.getModified() != null ) {
                target.setModified( source.getModified() );
            }
            if ( source.getId() != null ) {
                target.setId( source.getId() );
            }
            if ( source.getName() != null ) {
                target.setName( source.getName() );
            }
            if ( source.getDescription() != null ) {
                target.setDescription( source.getDescription() );
            }
            if ( source.getParent() != null ) {
                // The parent chain is followed recursively to its root, with each ancestor mapped
                // the same way, so a chain must end in a null parent for the call to return.
                target.setParent( teamEnityToVo( source.getParent() ) );
            }
            if ( source.getLabel() != null ) {
                target.setLabel( labelMapper.labelEntityToVo( source.getLabel() ) );
            }
            if ( source.getDeleted() != null ) {
                target.setDeleted( source.getDeleted() );
            }
            if ( source.getLogoKey() != null ) {
                target.setLogoKey( source.getLogoKey() );
            }
            if ( source.getJiraGroups() != null ) {
                target.setJiraGroups( source.getJiraGroups() );
            }
            if ( source.getIsActive() != null ) {
                target.setIsActive( source.getIsActive() );
            }
            if ( source.getExternalId() != null ) {
                target.setExternalId( source.getExternalId() );
            }
            if ( source.getUnit() != null ) {
                // Unit conversion goes to unitMapper, whose result object is created by
                // MapperFactory.
                target.setUnit( unitMapper.unitEntityToVo( source.getUnit() ) );
            }
        }

        return target;
    }
}
