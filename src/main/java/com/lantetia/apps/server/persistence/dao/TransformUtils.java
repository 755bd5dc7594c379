/*
 * Converts persistence entities into the value objects handed back through the domain interfaces
 * such as User, Role, Team and Permissions. Some conversions are built by hand, and the rest are
 * delegated to the INSTANCE singletons of the mapper classes. The hand-built ones cut nested
 * objects down to a shallow copy, so a conversion stops after one level of related data. The user
 * path runs toUserFromEntity, then toUserEntity, then toRoleFromEntity and toPermissionImpl for
 * the role, and toTeamImpl for each team. Every method is static and no state is shared between
 * calls.
 */
package com.lantetia.apps.server.persistence.dao;

import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.persistence.entity.activity.Activity;
import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarEventSource;
import com.lantetia.apps.persistence.entity.calendar.CalendarEventUserStatus;
import com.lantetia.apps.persistence.entity.calendar.CalendarUsers;
import com.lantetia.apps.persistence.entity.directory.HrmsSyncLog;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.persistence.entity.notification.EventParticipant;
import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.persistence.entity.notification.EventUnsubscriber;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.server.converter.LabelConverter;
import com.lantetia.apps.server.mapper.CalendarMapper;
import com.lantetia.apps.server.mapper.EventMapper;
import com.lantetia.apps.server.mapper.EventSourceMapper;
import com.lantetia.apps.server.mapper.HrmsSyncLogMapper;
import com.lantetia.apps.server.mapper.ProfileAttributeSectionMapper;
import com.lantetia.apps.server.mapper.TeamMapper;
import com.lantetia.apps.server.mapper.UnitMapper;
import com.lantetia.apps.server.mapper.UserProfileAttributeHistoryMapper;
import com.lantetia.apps.server.mapper.UserProfileAttributeMapper;
import com.lantetia.apps.server.mapper.WatcherMapper;
import com.lantetia.apps.server.persistence.entity.activity.ActivityEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarEventSourceEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarEventUserStatusEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarUsersEntity;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.HrmsSyncLogEntity;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeOptionEntity;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeSectionEntity;
import com.lantetia.apps.server.persistence.entity.directory.ReportEntity;
import com.lantetia.apps.server.persistence.entity.directory.ReportSectionEntity;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeHistoryEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.server.persistence.entity.event.EventSourceEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventParticipantEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventTemplateEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventUnsubscriberEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionModulesEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionOptionEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;
import com.lantetia.apps.server.persistence.entity.watcher.WatcherEntity;
import com.lantetia.apps.vo.DesignationVo;
import com.lantetia.apps.vo.EventSourceVo;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserProfileAttributeHistoryVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityVo;
import com.lantetia.apps.vo.calendar.CalendarEventSourceVo;
import com.lantetia.apps.vo.calendar.CalendarEventUserStatusVo;
import com.lantetia.apps.vo.calendar.CalendarUsersVo;
import com.lantetia.apps.vo.calendar.CalendarVo;
import com.lantetia.apps.vo.directory.HrmsSyncLogVo;
import com.lantetia.apps.vo.directory.ProfileAttributeOptionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeSectionVo;
import com.lantetia.apps.vo.directory.ProfileAttributeVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.directory.UnitVo;
import com.lantetia.apps.vo.directory.UserProfileAttributeVo;
import com.lantetia.apps.vo.notification.EventTemplateVo;
import com.lantetia.apps.vo.notification.EventUnsubscriberVo;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;
import com.lantetia.apps.vo.permission.PermissionsVo;
import com.lantetia.apps.vo.report.ReportSectionVo;
import com.lantetia.apps.vo.report.ReportVo;
import com.lantetia.apps.vo.watcher.WatcherVo;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;

public class TransformUtils {

    /**
     * The private constructor stops instances from being made, since every member is static.
     */
    private TransformUtils(){
        
    }
    
    /**
     * The role must be non-null, because its getters are called at once. The constructor gets null
     * in place of its permissions argument, and the permissions are filled in after construction
     * from the entity array.
     */
    public static RoleVo toRoleFromEntity(RoleEntity role) {
        RoleVo roleVo = new RoleVo(role.getName(), role.getLabel(), role.getIsDefault(), role.getDeleted(), null, role.getCreatedBy(), role.getCreated(), role.getModifiedBy(), role.getModified());
        roleVo.setId(role.getId());
		// Boolean.TRUE.equals turns a null flag into false. The system flag on the next line is
		// passed through unchanged, so it can stay null.
		roleVo.setCanEditPermissions(Boolean.TRUE.equals(role.getCanEditPermissions()));
		roleVo.setIsSystem(role.getIsSystem());
		roleVo.setDescription(role.getDescription());

        //transform permissions
        Set<PermissionsVo> permissions = new HashSet<PermissionsVo>();
        // A null or zero-length permission array still yields an empty set, never null. The result
        // is a HashSet, so the order of the entity array is not kept.
        if (role.getPermissions() != null && role.getPermissions().length > 0) {
            for (PermissionsEntity p : role.getPermissions()) {
                // toPermissionImpl gives the module and option as id-only stubs and sets no role,
                // so a role's permissions do not point back to a fully built role.
                permissions.add(toPermissionImpl(p));
            }
        }
        roleVo.setPermissions(permissions);
        return roleVo;
    }

    /**
     * This is the full form. Designation, manager, first role and teams are each converted
     * whenever the entity has them.
     */
    public static User toUserFromEntity(UserEntity userEntity) {
        return toUserEntity(userEntity, true, true, true, true);
    }

    /**
     * This is the short form. Designation, manager, role and teams are always left null, and only
     * the user's own scalar fields and audit fields are copied.
     */
    public static User toUserFromEntityShort(UserEntity userEntity) {
        return toUserEntity(userEntity, false, false, false, false);
    }

    /**
     * A null entity yields null. Each include flag only takes effect when the matching entity
     * field is present. For example, includeRoles=true on a user with no roles still leaves role
     * null.
     */
    private static User toUserEntity(UserEntity userEntity, boolean includeDesignation, boolean includeManager,
                                     boolean includeRoles, boolean includeTeams) {
        UserVo userVo = null;

        if (userEntity != null) {

            DesignationVo designation = null;
            if (userEntity.getDesignation() != null && includeDesignation) {
                DesignationEntity desEnt = userEntity.getDesignation();
                // The designation keeps id, name, deleted flag and audit fields, with null in the
                // second constructor slot.
                designation = new DesignationVo(desEnt.getId(), null, desEnt.getName(), desEnt.getDeleted(), desEnt.getCreatedBy(), desEnt.getCreated(), desEnt.getModifiedBy(), desEnt.getModified());
            }

            UserVo manager = null;
            if (userEntity.getManager() != null && includeManager) {
                UserEntity managerEnt = userEntity.getManager();
                // The manager is built from id, key, username, display name and status only. Its
                // own manager, roles and teams are not read, so converting a user never walks up
                // the management chain.
                manager = new UserVo(managerEnt.getId(), null, managerEnt.getKey(), managerEnt.getKey(), managerEnt.getUsername(), managerEnt.getDisplayName());
                manager.setStatus(managerEnt.getStatus());
            }

            RoleVo role = null;
            // Only the first element of the role array is used. A user whose array holds roles A
            // then B is converted with role A alone.
            if (userEntity.getRoles() != null && userEntity.getRoles().length > 0 && includeRoles) {
                role = toRoleFromEntity(userEntity.getRoles()[0]);
            }

            // Teams stay null, not an empty set, when the array is null or empty or includeTeams
            // is false. This differs from the role's permission set, which is never null.
            Set<TeamVo> teams = null;
            if (userEntity.getTeams() != null && userEntity.getTeams().length > 0 && includeTeams) {
                teams = new HashSet<>();
                for (TeamEntity t : userEntity.getTeams()) {
                    teams.add(toTeamImpl(t));
                }
            }

            // The entity key is passed for both the third and fourth constructor arguments.
            userVo = new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(), userEntity.getUsername(), userEntity.getDisplayName(), userEntity.getStatus(),
                    designation,
                    manager,
                    role,
                    teams,
                    userEntity.getTimeZone(),
                    userEntity.getExternalId(),
                    userEntity.getCreatedBy(), userEntity.getCreated(), userEntity.getModifiedBy(), userEntity.getModified());
        }
        return userVo;
    }

    /**
     * Conversion is delegated to TeamMapper. A null array yields null rather than an empty list.
     */
    public static List<User> toUserImplCollection(UserEntity[] entities) {
        List<User> vos = null;
        if (entities != null) {
            vos = TeamMapper.INSTANCE.userEntitiesToVo(entities);
        }
        return vos;
    }

    /**
     * This unwraps the role from the user-role link. The link must be non-null, and the role it
     * holds must also be non-null for the conversion that follows.
     */
    public static RoleVo toRoleFromEntity(UserRoleEntity roleEntity) {
        RoleEntity role = roleEntity.getRole();
        return toRoleFromEntity(role);
    }

    /**
     * CollectionUtils.collect applies the transformer to each entity and adds the result to the
     * given HashSet. The raw Transformer API passes Object, hence the cast back to RoleEntity.
     */
    public static Set<Role> toRoleCollection(List<RoleEntity> roles) {
        Set<Role> transformed = new HashSet<Role>();
        CollectionUtils.collect(roles, new Transformer() {
            public Object transform(Object input) {
                RoleEntity mapping = (RoleEntity) input;
                return toRoleFromEntity(mapping);
            }
        }, transformed);
        return transformed;
    }

    /**
     * A null entity yields null. The team copies its own scalar fields, and its related objects
     * are reduced to shallow copies.
     */
    public static TeamVo toTeamImpl(TeamEntity entity) {

        TeamVo d = null;
        if (entity != null) {
            d = new TeamVo(null, entity.getId(), entity.getName(), entity.getDescription(), entity.getDeleted(), entity.getIsActive());

            d.setLogoKey(entity.getLogoKey());

            if (entity.getLabel() != null) {
                // A new default LabelConverterConfig is created on each call to convert the label.
                d.setLabel(LabelConverter.labelEntityToVo(entity.getLabel(), new LabelConverterConfig()));
            }

            if (entity.getLead() != null) {
                // The lead gets only id, key, username, display name and status, the same trimmed
                // shape as a user's manager.
                UserVo lead = new UserVo(entity.getLead().getId(), null, entity.getLead().getKey(), entity.getLead().getKey(), entity.getLead().getUsername(), entity.getLead().getDisplayName());
                lead.setStatus(entity.getLead().getStatus());
                d.setLeadFromVo(lead);
            }

            if (entity.getParent() != null) {
                // The parent is built from its scalar fields only. Its own parent, lead, label and
                // unit are not followed, so the hierarchy is one level deep.
                d.setParent(new TeamVo(null, entity.getParent().getId(), entity.getParent().getName(), entity.getParent().getDescription(), entity.getParent().getDeleted(), entity.getParent().getIsActive()));
            }
            
            d.setJiraGroups(entity.getJiraGroups());
            d.setExternalId(entity.getExternalId());

            if(entity.getUnit() != null) {
                // The unit id comes from getID and is boxed with Long.valueOf. Only the id and
                // name are set, with null in the second slot.
                d.setUnit(new UnitVo(Long.valueOf(entity.getUnit().getID()), null, entity.getUnit().getName()));
            }
        }

        return d;
    }

    /**
     * This produces the permission as it sits inside a role, with no role set and the module and
     * option as stubs holding only their id. toPermissionsImpl further down converts them fully
     * and sets a role.
     */
    public static PermissionsVo toPermissionImpl(PermissionsEntity entity) {
        PermissionsVo p = null;
        if (entity != null) {
            p = new PermissionsVo();
            p.setId(entity.getId());
            p.setPermission(entity.getPermission());

            // With a module present, its id is stored both as permModuleId and on the stub, so
            // callers can read it either way.
            if (entity.getPermModule() != null) {
                p.setPermModuleId(entity.getPermModule().getId());
                PermissionModulesVo pmv = new PermissionModulesVo();
                pmv.setId(entity.getPermModule().getId());
                p.setPermModule(pmv);
            }
            // The option id is cleared first so it ends up null whenever the entity has no option,
            // whatever the value object held before.
            p.setPermOptsId(null);
            if (entity.getPermOpts() != null) {
                p.setPermOptsId(entity.getPermOpts().getId());
                PermissionOptionVo pov = new PermissionOptionVo();
                pov.setId(entity.getPermOpts().getId());
                p.setPermOpts(pov);
            }

        }
        return p;
    }

    /**
     * This follows the same collect pattern as toRoleCollection. Each entity goes through
     * toTeamImpl, and the results land in an unordered HashSet.
     */
    public static Set<Team> toTeamImplCollection(List<TeamEntity> settings) {
        Set<Team> transformed = new HashSet<Team>();
        CollectionUtils.collect(settings, new Transformer() {
            public Object transform(Object input) {
                TeamEntity mapping = (TeamEntity) input;
                return TransformUtils.toTeamImpl(mapping);
            }
        }, transformed);
        return transformed;

    }

    public static ProfileAttributeSection toProfileAttributeSectionImpl(ProfileAttributeSectionEntity entity) {
        ProfileAttributeSectionVo s = null;
        if (entity != null) {
            // The whole section conversion is delegated to ProfileAttributeSectionMapper.
            s = ProfileAttributeSectionMapper.INSTANCE.sectionEntityTosectionVo(entity);
        }
        return s;
    }

    /**
     * A null list yields null. Otherwise the mapped list is sorted in place by ascending sequence
     * number.
     */
    public static List<ProfileAttributeSection> toProfileAttributeSectionCollection(List<ProfileAttributeSectionEntity> entity) {
        List<ProfileAttributeSection> s = null;
        if (entity != null) {
            s = ProfileAttributeSectionMapper.INSTANCE.sectionEntityCollectionTosectionVoCollection(entity);
            Collections.sort(s, new Comparator<ProfileAttributeSection>() {
                public int compare(ProfileAttributeSection o1, ProfileAttributeSection o2) {
                    // The comparator subtracts sequence numbers. Sections numbered 3 and 1 give 3
                    // - 1 = 2, so the section with 1 comes first.
                    return o1.getSequenceNumber() - o2.getSequenceNumber();
                }
            });
        }
        return s;
    }

    /**
     * Options are converted by the same ProfileAttributeSectionMapper, and null input yields null.
     */
    public static ProfileAttributeOption toProfileAttributeOptionImpl(ProfileAttributeOptionEntity entity) {
        ProfileAttributeOptionVo s = null;
        if (entity != null) {
            s = ProfileAttributeSectionMapper.INSTANCE.optionEntityToOptionVo(entity);
        }
        return s;
    }

    /**
     * The mapper's concrete result type is ProfileAttributeVo. toReportSectionImpl relies on this
     * when it casts.
     */
    public static ProfileAttribute toProfileAttributeImpl(ProfileAttributeEntity entity) {
        ProfileAttributeVo s = null;
        if (entity != null) {
            s = ProfileAttributeSectionMapper.INSTANCE.attributeEntityToAttributeVo(entity);
        }
        return s;
    }

    /**
     * A null list yields null. Unlike the section list, the mapped attribute list is not
     * re-sorted.
     */
    public static List<ProfileAttribute> toProfileAttributeImplCollection(List<ProfileAttributeEntity> entity) {
        List<ProfileAttribute> s = null;
        if (entity != null) {
            s = ProfileAttributeSectionMapper.INSTANCE.attributeEntityCollectionToAttributeVoCollection(entity);
        }
        return s;
    }

    public static List<ProfileAttributeOption> toProfileAttributeOptionImplCollection(List<ProfileAttributeOptionEntity> entity) {
        List<ProfileAttributeOption> s = null;
        if (entity != null) {
            s = ProfileAttributeSectionMapper.INSTANCE.optionEntityCollectionToOptionVoCollection(entity);
        }
        return s;
    }

    /**
     * The report is shallow, with id, name, description and deleted flag, and null in the second
     * constructor slot.
     */
    public static ReportVo toReportImpl(ReportEntity entity) {
        ReportVo reportVo = null;
        if (entity != null) {
            reportVo = new ReportVo(entity.getId(), null, entity.getName(), entity.getDescription(), entity.getDeleted());
        }
        return reportVo;
    }

    /**
     * A null entity yields null. The profile attribute and report are each converted only when
     * present and are otherwise passed to the constructor as null.
     */
    public static ReportSectionVo toReportSectionImpl(ReportSectionEntity entity) {
        ReportSectionVo reportSectionVo = null;

        if (entity != null) {
            ProfileAttributeVo profileAttribute = null;
            if (entity.getProfileAttribute() != null) {
                // The cast always succeeds, because toProfileAttributeImpl builds its result as a
                // ProfileAttributeVo.
                profileAttribute = (ProfileAttributeVo) toProfileAttributeImpl(entity.getProfileAttribute());
            }

            ReportVo report = null;
            if (entity.getReport() != null) {
                report = toReportImpl(entity.getReport());
            }

            reportSectionVo = new ReportSectionVo(entity.getId(), entity.getName(), entity.getDescription(), entity.getUserStatuses(), entity.getChartType(), entity.getDeleted(),
                    report, profileAttribute);
            // The default attribute id is not a constructor argument, so it is set after
            // construction.
            reportSectionVo.setDefaultAttributeId(entity.getDefaultAttributeId());

        }
        return reportSectionVo;
    }

    /**
     * User profile attributes, single or list, are converted by UserProfileAttributeMapper. Null
     * in gives null out.
     */
    public static UserProfileAttributeVo toUserProfileAttributeImpl(UserProfileAttributeEntity attribute) {
        UserProfileAttributeVo vo = null;
        if (attribute != null) {
            vo = UserProfileAttributeMapper.INSTANCE.userProfileAttributeEntityToVo(attribute);
        }
        return vo;
    }

    public static List<UserProfileAttribute> toUserProfileAttributeImplCollection(List<UserProfileAttributeEntity> attributes) {
        List<UserProfileAttribute> vos = null;
        if (attributes != null) {
            vos = UserProfileAttributeMapper.INSTANCE.userProfileAttributeEntitiesToVos(attributes);
        }
        return vos;
    }

    /**
     * History rows go through UserProfileAttributeHistoryMapper, with the same null-in, null-out
     * rule.
     */
    public static UserProfileAttributeHistoryVo toUserProfileAttributeHistoryImpl(UserProfileAttributeHistoryEntity history) {
        UserProfileAttributeHistoryVo vo = null;
        if (history != null) {
            vo = UserProfileAttributeHistoryMapper.INSTANCE.historyEntityToVo(history);
        }
        return vo;
    }

    /**
     * Event templates and participants are mapped by EventMapper. A null array yields null, not an
     * empty list.
     */
    public static List<EventTemplate> toEventTemplateImplCollection(EventTemplateEntity[] entities) {
        List<EventTemplate> vos = null;
        if (entities != null) {
            vos = EventMapper.INSTANCE.eventTemplateEntitiesToVo(entities);
        }
        return vos;
    }

    public static EventTemplate toEventTemplateImpl(EventTemplateEntity entity) {
        EventTemplateVo vo = null;
        if (entity != null) {
            vo = EventMapper.INSTANCE.eventTemplateEntityToVo(entity);
        }
        return vo;
    }

    public static List<EventParticipant> toEventParticipantImplCollection(EventParticipantEntity[] entities) {
        List<EventParticipant> vos = null;
        if (entities != null) {
            vos = EventMapper.INSTANCE.eventParticipantEntitiesToVo(entities);
        }
        return vos;
    }

    /**
     * Event sources use EventSourceMapper for both the single and the array form. Null input
     * returns null.
     */
    public static EventSource toEventSourceEventImpl(EventSourceEntity entity) {
        EventSourceVo vo = null;
        if (entity != null) {
            vo = EventSourceMapper.INSTANCE.eventSourceEntityToVo(entity);
        }
        return vo;
    }

    public static List<EventSource> toEventSourceImplCollection(EventSourceEntity[] entities) {
        List<EventSource> vos = null;
        if (entities != null) {
            vos = EventSourceMapper.INSTANCE.eventSourceEntitiesToVo(entities);
        }
        return vos;
    }

    /**
     * A null entity yields null. Otherwise the event is reduced to its id, so the entity's event
     * must be non-null.
     */
    public static EventUnsubscriber toEventUnsubscriber(EventUnsubscriberEntity entity) {
        EventUnsubscriberVo vo = null;

        if (entity != null) {
            vo = new EventUnsubscriberVo();
            vo.setId(entity.getId());
            vo.setEvent(entity.getEvent().getId());
            // The user is converted in short form, without designation, manager, role or teams,
            // and then passed through UserVo.populate.
            vo.setUser(UserVo.populate(toUserEntity(entity.getUser(), false, false, false, false)));
            // The entity's notification type is stored as the service.
            vo.setService(entity.getNotificationType());
        }

        return vo;
    }

    /**
     * All calendar conversions below delegate to CalendarMapper. Each returns null for null input,
     * whether a single entity or an array.
     */
    public static Calendar toCalendarImpl(CalendarEntity entity) {
        CalendarVo vo = null;
        if (entity != null) {
            vo = CalendarMapper.INSTANCE.calendarEntityToVo(entity);
        }
        return vo;
    }

    public static List<Calendar> toCalendarImplCollection(CalendarEntity[] entities) {
        List<Calendar> vos = null;
        if (entities != null) {
            vos = CalendarMapper.INSTANCE.calendarEntitiesToVo(entities);
        }
        return vos;
    }

    public static CalendarUsers toCalendarUsersImpl(CalendarUsersEntity entity) {
        CalendarUsersVo vo = null;
        if (entity != null) {
            vo = CalendarMapper.INSTANCE.calendarUsersEntityToVo(entity);
        }
        return vo;
    }

    public static List<CalendarUsers> toCalendarUserImplCollection(CalendarUsersEntity[] entities) {
        List<CalendarUsers> vos = null;
        if (entities != null) {
            vos = CalendarMapper.INSTANCE.calendarUsersEntitiesToVo(entities);
        }
        return vos;
    }

    public static CalendarEventSource toCalendarEventSourceImpl(CalendarEventSourceEntity entity){
        CalendarEventSourceVo vo = null;
        if (entity != null) {
            vo = CalendarMapper.INSTANCE.calendarEventSourceEntityToVo(entity);
        }
        return vo;
    }

    public static CalendarEventUserStatus toCalendarEventUserStatusImpl(CalendarEventUserStatusEntity entity){
        CalendarEventUserStatusVo vo = null;
        if (entity != null) {
            vo = CalendarMapper.INSTANCE.calendarEventUserStatusEntityToVo(entity);
        }
        return vo;
    }

    /**
     * The module is built directly from its six columns, and null input yields null.
     */
    public static PermissionModules toPermissionModulesImpl(PermissionModulesEntity entity) {
        PermissionModulesVo vo = null;
        if (entity != null) {
            vo = new PermissionModulesVo(entity.getId(), entity.getModuleName(), entity.getPermName(), entity.getSubModuleName(), entity.getCanEdit(), entity.getSequence());
        }
        return vo;
    }

    public static PermissionOption toPermissionOptionImpl(PermissionOptionEntity entity) {
        PermissionOptionVo vo = null;
        if (entity != null) {
            // The option holds a fully converted module. A missing module yields a null module
            // through toPermissionModulesImpl's null check.
            vo = new PermissionOptionVo(entity.getId(), TransformUtils.toPermissionModulesImpl(entity.getPermModule()), entity.getOptionName(), entity.getSequence());
        }
        return vo;
    }

    public static Permissions toPermissionsImpl(PermissionsEntity entity) {
        PermissionsVo vo = null;
        if (entity != null) {
            // The role is reduced to id and name. Its permissions are not converted, so permission
            // and role do not reference each other.
            Role role = entity.getRole() != null ? new RoleVo(entity.getRole().getId(), entity.getRole().getName()) : null;
            // Module and option are converted in full, unlike the id-only stubs made by
            // toPermissionImpl.
            vo = new PermissionsVo(entity.getId(), role, entity.getPermission(), TransformUtils.toPermissionModulesImpl(entity.getPermModule()), TransformUtils.toPermissionOptionImpl(entity.getPermOpts()));
        }
        return vo;
    }

    public static Activity toActivityImpl(ActivityEntity entity) {
        ActivityVo act = null;
        if (entity != null) {
            // Actor, entity, child entity and activity type are copied as stored, with null in the
            // second constructor slot. Info and created time are set afterwards.
            act = new ActivityVo(entity.getId(), null, entity.getActorId(), entity.getEntityId(), entity.getActEntityType(), entity.getChildEntityId(), entity.getActivityType());
            act.setInfo(entity.getInfo());
            act.setCreated(entity.getCreated());
        }
        return act;
    }

    /**
     * Watchers are converted by WatcherMapper in both the single and the array form, returning
     * null for null input.
     */
    public static Watcher toWatcherImpl(WatcherEntity entity) {
        WatcherVo vo = null;
        if (entity != null) {
            vo = WatcherMapper.INSTANCE.watcherEnityToVo(entity);
        }
        return vo;
    }

    public static List<Watcher> toWatcherImplCollection(WatcherEntity[] entities) {
        List<Watcher> vos = null;
        if (entities != null) {
            vos = WatcherMapper.INSTANCE.watcherEntitiesToVo(entities);
        }
        return vos;
    }

    /**
     * HRMS sync logs go through HrmsSyncLogMapper. A null entity or list yields null.
     */
    public static HrmsSyncLog toHrmsSyncLogImpl(HrmsSyncLogEntity entity) {
        HrmsSyncLogVo log = null;
        if (entity != null) {
            log = HrmsSyncLogMapper.INSTANCE.hrmsSyncLogEntityToHrmsSyncLogVo(entity);
        }
        return log;
    }

    public static List<HrmsSyncLog> toHrmsSyncLogImplCollection(List<HrmsSyncLogEntity> entity) {
        List<HrmsSyncLog> logs = null;
        if (entity != null) {
            logs = HrmsSyncLogMapper.INSTANCE.hrmsSyncLogEntiColleToHrmsSyncLogVoColle(entity);
        }
        return logs;
    }

    /**
     * Single units are delegated to UnitMapper, and null gives null.
     */
    public static Unit toUnitImpl(UnitEntity entity) {
        if(entity != null) {
            return UnitMapper.INSTANCE.unitEntityToVo(entity);
        } else {
            return null;
        }
    }

    /**
     * A null array gives Collections.emptyList, not null, unlike the other collection converters
     * here. That list is immutable, so a caller that adds to it will get an
     * UnsupportedOperationException.
     */
    public static List<Unit> toUnitImplCollection(UnitEntity[] entities) {
        if(entities != null) {
            return UnitMapper.INSTANCE.unitEntitiesToVo(entities);
        }else {
            return Collections.emptyList();
        }
    }
}
