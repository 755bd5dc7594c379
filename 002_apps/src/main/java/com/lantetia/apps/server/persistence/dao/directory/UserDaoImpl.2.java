package com.lantetia.apps.server.persistence.dao.directory;

import com.lantetia.apps.converter.config.DesignationConverterConfig;
import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.history.HistoryRevisionDao;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.server.converter.RoleConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.jira.conditions.ConditionsCache;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserHistoryEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Transactional
public class UserDaoImpl  implements UserDao<User> {
    
	private Logger logger = LoggerFactory.getLogger(UserDaoImpl.class);
	
    private final ActiveObjects ao;

    private final AuthenticationContext authContext;

    private final HistoryRevisionDao<HistoryRevision> historyRevDao;
    
    private final ConditionsCache conditionsCache;

    /**
     * Builds the SQL that selects user IDs by unit. The user-team link is a LEFT join so that
     * users with no team can still match. Column names are upper-cased here as in the rest of this
     * class.
     */
    private String buildUnitSubQuery(Connection connection, List<Long> units) throws SQLException {
    	StringBuilder whereClause = new StringBuilder();
    	List<Object> params = new ArrayList<Object>();
        String fields = new StringBuilder().append("d.").append("id".toUpperCase()).toString();
    	JdbcQuery usersQuery = new JdbcQuery(connection, ao, fields, false);
    	
        usersQuery.from(UserEntity.class).alias(UserEntity.class, "d");
        
        StringBuilder on = new StringBuilder();
        on.append("d.").append("id".toUpperCase());
        on.append(" = ");
        on.append("ut.").append("user_id".toUpperCase());
        usersQuery.join(UserTeamEntity.class, on.toString(), "LEFT").alias(UserTeamEntity.class, "ut");
        
        on = new StringBuilder();
        on.append("ut.").append("team_id".toUpperCase());
        on.append(" = ");
        on.append("t.").append("id".toUpperCase());
        usersQuery.join(TeamEntity.class, on.toString()).alias(TeamEntity.class, "t");
        
        // Non-empty units get one placeholder per unit. For example, [3, 7] gives "t.UNIT_ID IN (
        // ?, ?)" with params 3 and 7.
        if(CollectionUtils.isNotEmpty(units)) {
        	whereClause.append("t.").append("unit_id".toUpperCase()).append(" IN ( ");
        	whereClause.append(String.join(", ", Iterables.transform(units, Functions.constant("?")))).append(")");
        	params.addAll(units);
        	
        } else {
        	whereClause.append("ut.").append("team_id".toUpperCase()).append(" IS NULL");
        	whereClause.append(" OR ");
        	whereClause.append("t.").append("unit_id".toUpperCase()).append(" IS NULL");
        	whereClause.append(" OR (");
        	whereClause.append("t.").append("unit_id".toUpperCase()).append(" IS NOT NULL");
        	whereClause.append(" AND ");
        	whereClause.append("t.").append("is_active".toUpperCase()).append(" = ?)");
        	params.add(false);
        }        
        usersQuery.where(whereClause.toString(), params.toArray());
        
        // Only the SQL text is returned; the params collected above go to the where call, not to
        // the caller.
        return usersQuery.getSql(UserEntity.class);
    }
    
    /**
     * Build User VO object : handle manager or role request as per parameter
     *
     * @param rs result set positioned at the user row
     * @param includeManager whether to load the manager
     * @param includeRole whether to load the role
     * @return the built user
     * @throws SQLException on result set access errors
     */
    User buildUserObject(ResultSet rs, boolean includeManager, boolean includeRole) throws SQLException {
        //We will always get root values
        User userVo = UserBuilder.build(rs);

        if (includeRole){
            //get role query by user
            Query q = Query.select().alias(UserRoleEntity.class, "urm")
                    .where("urm.USER_ID = ? ", userVo.getId());
            //get userRole object here            
            UserRoleEntity[] userRoleEntities = ao.find(UserRoleEntity.class, q);
            // Only the first user-role mapping is used, so the result holds at most one role even
            // if several mappings exist.
            UserRoleEntity userRole = null;
            if (userRoleEntities != null && userRoleEntities.length > 0 && userRoleEntities[0] != null) {
                userRole = userRoleEntities[0];
                Set<RoleVo> roles = new HashSet<>();
                RoleEntity roleEntity = userRole.getRole();
                RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
                PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
                permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
                permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
                roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
                RoleVo roleVo = RoleConverter.roleEnityToVo(roleEntity, roleConverterConfig);
                roles.add(roleVo);
                userVo.setRoles(roles);
            }
        }
        //manager query if we have a manager set by user
        if (includeManager && userVo.getManager() != null && userVo.getManager().getId() > 0) {
            UserEntity manager = ao.get(UserEntity.class, userVo.getManager().getId());
	        UserConverterConfig userConverterConfig = new UserConverterConfig();
	        User managerVo = UserConverter.userEntityToVo(manager, userConverterConfig);
            userVo.setManager(managerVo);
        }

        return userVo;
    }

    /**
     * The lookup and insert are synchronized so that two calls on this instance for the same
     * account ID cannot both insert. If a user with that key already exists, it is returned
     * unchanged and no history is written.
     */
    @Override
    public synchronized User create(Long companyId, UserVo userVo) {
    	Optional<User> existingUser = this.findByKey(null, userVo.getAccountId(), new UserConverterConfig());
    	if(existingUser.isPresent()) {
    		return existingUser.get();
    	}
    	
        // Status defaults to User.ACTIVE when none is supplied.
        UserEntity user = ao.create(UserEntity.class,
                new DBParam("key".toUpperCase(), userVo.getAccountId()),
                new DBParam("username".toUpperCase(), userVo.getUsername()),
                new DBParam("display_name".toUpperCase(), userVo.getDisplayName()),
                new DBParam("manager_id".toUpperCase(), userVo.getManager() != null ? userVo.getManager().getId() : null),
                new DBParam("designation_id".toUpperCase(), userVo.getDesignation() != null ? userVo.getDesignation().getId() : null),
                new DBParam("time_zone".toUpperCase(), userVo.getTimeZone()),
                new DBParam("status".toUpperCase(), userVo.getStatus() != null ? userVo.getStatus() : User.ACTIVE),
                new DBParam("external_id".toUpperCase(), userVo.getExternalId() != null ? userVo.getExternalId() : null));
        AOUtils.setAuditInfoOnCreate(user, authContext);
        		
        //get default-role;        
        RoleEntity role = getOrDefaultRole(userVo);
        //create entry in user-role mapping table
        ao.create(UserRoleEntity.class,
                new DBParam("role_id".toUpperCase(), role.getId()),
                new DBParam("user_id".toUpperCase(), user.getId()));
        if(userVo.getTeams() != null && !userVo.getTeams().isEmpty()) {
        	// One link row is created per entry. A team listed twice gets two links.
        	for (Team t : userVo.getTeams()) {
        		ao.create(UserTeamEntity.class,
        				new DBParam("team_id".toUpperCase(), t.getId()),
        				new DBParam("user_id".toUpperCase(), user.getId()));
        	}
        }
        
        // Saved after the audit info is set so that it is stored with the row. History is written
        // from the converted entity, not from the input.
        user.save();
	    UserConverterConfig userConverterConfig = new UserConverterConfig(new DesignationConverterConfig(), new TeamConverterConfig(), new RoleConverterConfig(), new UserConverterConfig());
	    User created = UserConverter.userEntityToVo(user, userConverterConfig);
        createHistory(created, HistoryAction.INSERTED);
        return created;
    }

    /**
     * Returns null when the user does not exist, when role is null, or when the user already holds
     * this role. Only a real change touches the database, the cache and history.
     */
    @Override
    public User updateUserRole(Long companyId, Long userId, Role role) {
        //1. get existing role and assess if an update is required
        UserEntity userEntity = getUserEntity(userId);
        User oldState = null, updated = null;
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
        
        if (userEntity != null ) {
            oldState = UserConverter.userEntityToVo(userEntity, userConverterConfig);
            if (role != null) {
                UserRoleEntity[] oldRoles = userEntity.getRoles();
                // Matches by role ID against every current mapping. Any match means nothing
                // changes.
                boolean found = false;
                for (UserRoleEntity ur : oldRoles) {
                    if (role.getId().equals(ur.getRole().getId())) {
                        found = true;
                        break;
                    }
                }
                // All existing mappings are replaced by one mapping to the new role.
                if (!found) {
                    //1. delete old entries for this user
                    ao.delete(oldRoles);

                    //2. create new entries for supplied role
                    ao.create(UserRoleEntity.class,
                            new DBParam("role_id".toUpperCase(), role.getId()),
                            new DBParam("user_id".toUpperCase(), userId));

                    // The conditions cache is keyed by user key and must be cleared whenever the
                    // role changes, or stale role-based results remain.
                    conditionsCache.invalidateCache(userEntity.getKey());
                    AOUtils.setAuditInfoOnModify(userEntity, authContext);
                    userEntity.save();
                    // The entity is re-read after the changes so that the converted result
                    // reflects the new role mapping.
                    updated = UserConverter.userEntityToVo(getUserEntity(userId), userConverterConfig);
                    updated.setOldState(oldState);
                    createHistory(updated, HistoryAction.UPDATED);
                }
                return updated;
            }
        }

        return updated;
    }

    /**
     * Blank strings and null status or external ID leave those fields unchanged. A null manager or
     * designation clears it instead. The role changes only when one is supplied, but the team
     * memberships are always replaced.
     */
    @Override
    public User update(Long companyId, UserVo user) {
        UserEntity userEntity = getUserEntity(user.getId());
        if (userEntity == null) {
            return null;
        }
	    UserConverterConfig userConverterConfig = new UserConverterConfig(new DesignationConverterConfig(), new TeamConverterConfig(), new RoleConverterConfig(), new UserConverterConfig());
        // The old state is captured before any setter runs, because it is attached to the history
        // entry.
        User oldState = UserConverter.userEntityToVo(userEntity, userConverterConfig);
        if (StringUtils.isNotBlank(user.getDisplayName())) {
            userEntity.setDisplayName(user.getDisplayName());
        }
        if (StringUtils.isNotBlank(user.getUsername())) {
            userEntity.setUsername(user.getUsername());
        }
        if (StringUtils.isNotBlank(user.getTimeZone())) {
            userEntity.setTimeZone(user.getTimeZone());
        }
        if (user.getStatus() != null) {
        	userEntity.setStatus(user.getStatus());
        }
        if (user.getExternalId() != null) {
        	userEntity.setExternalId(user.getExternalId());
        }
        if (user.getManager() != null) {
            UserEntity manager = getUserEntity(user.getManager().getId());
            userEntity.setManager(manager);
        } else {
            userEntity.setManager(null);
        }
        if (user.getDesignation() != null) {
            DesignationEntity des = ao.get(DesignationEntity.class, user.getDesignation().getId());
            userEntity.setDesignation(des);
        } else {
            userEntity.setDesignation(null);
        }
        if(user.getRole() != null) {
        	setRole(userEntity, user);
        }
        // Null or empty teams removes every team membership of the user.
        setTeams(userEntity, user);

        AOUtils.setAuditInfoOnModify(userEntity, authContext);
        userEntity.save();
        
        User updated = UserConverter.userEntityToVo(getUserEntity(user.getId()), userConverterConfig);
        updated.setOldState(oldState);
        createHistory(updated, HistoryAction.UPDATED);
        return updated;
    }
    
    /**
     * Replaces all team links of the user. Team lead status is kept only for teams the user stays
     * in.
     */
    private void setTeams(UserEntity userEntity, UserVo user) {
    	Set<Long> leadingTeams = new HashSet<>();
    	UserTeamEntity[] ut = ao.find(UserTeamEntity.class, "USER_ID = ?", user.getId());
    	for (UserTeamEntity ute : ut) {
    		// The lead is cleared before the links are deleted. A team the user leaves therefore
    		// ends up with no lead.
    		if(ute.getTeam().getLead() != null && ute.getTeam().getLead().getId().equals(user.getId())) {
    			leadingTeams.add(ute.getTeam().getId());
    			ute.getTeam().setLead(null);
    			ute.getTeam().save();
    		}
    	}
    	ao.delete(ut);
    	
    	if(CollectionUtils.isNotEmpty(user.getTeams())) {
    		for (Team team : user.getTeams()) {
    			ao.create(UserTeamEntity.class,
				new DBParam("team_id".toUpperCase(), team.getId()),
				new DBParam("user_id".toUpperCase(), user.getId()));
    			
    			// Restores the lead on teams the user led before and still belongs to.
    			if(leadingTeams.contains(team.getId())) {
    				TeamEntity t = ao.get(TeamEntity.class, team.getId());
    				t.setLead(userEntity);
    				t.save();
    			}
    		}
    	}
    }
    
    /**
     * Same role replacement as updateUserRole, but with no audit info, save or history. The caller
     * does those.
     */
    private void setRole(UserEntity userEntity, UserVo user) {
    	UserRoleEntity[] oldRoles = userEntity.getRoles();
        boolean found = false;
        for (UserRoleEntity ur : oldRoles) {
            if (user.getRole().getId().equals(ur.getRole().getId())) {
                found = true;
                break;
            }
        }
        if (!found) {
            //1. delete old entries for this user
            ao.delete(oldRoles);

            //2. create new entries for supplied role
            ao.create(UserRoleEntity.class,
                    new DBParam("role_id".toUpperCase(), user.getRole().getId()),
                    new DBParam("user_id".toUpperCase(), user.getId()));

            conditionsCache.invalidateCache(userEntity.getKey());
        }
    }

    /**
     * Updates only display name, username, time zone and status. Manager, designation, role and
     * teams are left as they are.
     */
    @Override
    public User updateJiraUserDetails(Long companyId, UserVo user) {
        UserEntity userEntity = getUserEntity(user.getId());
        User oldState = null;
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
        if (userEntity != null) {
            oldState = UserConverter.userEntityToVo(userEntity, userConverterConfig);
            if (StringUtils.isNotBlank(user.getDisplayName())) {
                userEntity.setDisplayName(user.getDisplayName());
            }
            if (StringUtils.isNotBlank(user.getUsername())) {
                userEntity.setUsername(user.getUsername());
            }
            if (StringUtils.isNotBlank(user.getTimeZone())) {
                userEntity.setTimeZone(user.getTimeZone());
            }
            if (user.getStatus() != null) {
            	userEntity.setStatus(user.getStatus());
            }

            AOUtils.setAuditInfoOnModify(userEntity, authContext);
            userEntity.save();
        }
        // The entity is re-read so that the history entry shows the saved values.
        User updated = UserConverter.userEntityToVo(getUserEntity(user.getId()), userConverterConfig);
        updated.setOldState(oldState);
        createHistory(updated, HistoryAction.UPDATED);
        return updated;
    }
    

    /**
     * Records a history entry for the user when it yields history JSON for the action.
     *
     * @param user
     * @param action
     */
    private void createHistory(User user, HistoryAction action) {
        // No history row is written when the user yields blank history JSON for this action.
        String jsonHistVal = user.getHistoryJson(action);
        if (StringUtils.isNotBlank(jsonHistVal)) {
        	
        	// At debug level, the call stack is logged so that the origin of each user history
        	// entry can be traced.
        	if (logger.isDebugEnabled()) {
        		String stackTrace = ExceptionUtils.getStackTrace(new Throwable("createHistory: Logging stack trace to debug user update history"));
    			logger.debug(stackTrace);
    			logger.debug("Logging history json {}",jsonHistVal);				
    		}	
        	
            // Each history entry gets its own revision.
            HistoryRevision hr = historyRevDao.create(null);
            ao.create(UserHistoryEntity.class,
                    new DBParam("HISTORY_REVISION_ID", hr.getId()),
                    new DBParam("USER_ID", user.getId()),
                    new DBParam("DESIGNATION_ID", user.getDesignation() != null ? user.getDesignation().getId() : null),
                    new DBParam("MANAGER_ID", user.getManager() != null ? user.getManager().getId() : null),
                    new DBParam("action".toUpperCase(), action.value()),
                    new DBParam("value".toUpperCase(), jsonHistVal));
        }
    }

   
    /**
     * Counts role mapping rows for active users with this role name. Because this class keeps one
     * mapping per user, this equals the number of users.
     */
    @Override
    public Long findCountByRoleName(Long companyId, String roleName) {
        Query q = Query.select()
        		.alias(UserRoleEntity.class, "urm")
        		.alias(RoleEntity.class, "r")
        		.alias(UserEntity.class, "u")
        		.join(RoleEntity.class, "r.ID = urm.ROLE_ID")
        		.join(UserEntity.class, "u.ID = urm.USER_ID")
                .where("r.NAME = ? AND u.STATUS = ?", roleName, User.ACTIVE);

        return new Long(ao.count(UserRoleEntity.class, q));
    }

}
