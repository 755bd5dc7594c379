/*
 * Builds the REST beans that describe a directory user and their teams by merging the stored User
 * entity with live Jira user data. Every related person (the user, their manager, creator, last
 * modifier and direct reports) goes through the same steps: a key lookup in Jira's UserManager,
 * then findJiraUser to get a UserVo with avatars, time zone and status, then buildShort to turn it
 * into a compact UserBean. Team descriptions are parsed from ADF JSON into plain text. The class
 * keeps only injected services and holds no per-call state.
 */
package com.lantetia.apps.server.rest.migrated.directory.vo;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.AvatarVo;
import com.atlassian.adf.Document;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

/**
 * JIRA User bean builder
 *
 */

@Component
public class UserBeanBuilder {
  private final static Logger LOGGER = LoggerFactory.getLogger(UserBeanBuilder.class);

  private final AvatarService avatarService;

  private final JiraAuthenticationContext jiraAuthContext;

  private final I18n i18n;

  private final UserManager userManager;

  private final TimeZoneService tzService;

  private final UserService userService;

  public UserBeanBuilder(final AvatarService avatarService,
                         final JiraAuthenticationContext jiraAuthContext,
                         final I18n i18n,
                         final UserManager userManager,
                         final TimeZoneService tzService,
                         final UserService userService) {
    this.avatarService = avatarService;
    this.jiraAuthContext = jiraAuthContext;
    this.i18n = i18n;
    this.userManager = userManager;
    this.tzService = tzService;
    this.userService = userService;
  }


  /**
   * Returns null for a null user, so a person that findJiraUser cannot resolve ends up as a null
   * manager, creator or modifier. The active flag is left null for the "System" key. The stored
   * time zone id goes through TimeZone.getTimeZone, which falls back to GMT for an id it does not
   * recognise.
   */
  public UserBean buildShort(final String userKey, final User user) {
    if (user == null) {
      return null;
    }
    final Map<String, URI> avatarUris = getAvatarUris(user);
    java.util.TimeZone tz;
    if(user.getTimeZone()!=null){
      tz = TimeZone.getTimeZone(user.getTimeZone());
    }else {
      tz = null;
    }
    return new UserBean(null, null, userKey, user.getUsername(), user.getDisplayName(),
      "System".equals(userKey) ? null : user.isActive(), user.getEmail(), avatarUris, tz, null,null, null, null, null);
  }

  /**
   * Returns null when the user has no AvatarVo. Otherwise it maps the four sizes to keys such as
   * "16x16". If one URL fails to parse, the trace is printed and the map keeps only the entries
   * added before it. For example, a bad 32px URL leaves only 16x16 and 24x24.
   */
  private Map<String, URI> getAvatarUris(User user) {
    AvatarVo avatars = user.getAvatarUrls() ;
    Map<String, URI> avatarUris = null;
    if(avatars!=null){
      avatarUris = new HashMap<>();
      try {
      avatarUris.put("16x16",new URI(avatars.getSize16()));
      avatarUris.put("24x24",new URI(avatars.getSize24()));
      avatarUris.put("32x32",new URI(avatars.getSize32()));
      avatarUris.put("48x48",new URI(avatars.getSize48()));
      }catch (URISyntaxException e){
        e.printStackTrace();
      }

    }
    return avatarUris;
  }

  /**
   * Unlike buildShort, a null user gives an empty UserDetailsBean rather than null, so the
   * jiraInfo that build sets is never null.
   */
  public UserDetailsBean buildUserDetailsBeanShort(final String userKey, final User user) {
    if (Objects.nonNull(user)) {{
      final Map<String, URI> avatarUris = getAvatarUris(user);
      java.util.TimeZone tz;
      if(user.getTimeZone()!=null){
        tz = TimeZone.getTimeZone(user.getTimeZone());
      }else {
        tz = null;
      }
      return new UserDetailsBean(null, null, userKey, user.getUsername(), user.getDisplayName(),
          "System".equals(userKey) ? null : user.isActive(), user.getEmail(), avatarUris, tz, null, null, null, null, null);
      }

    }
    return new UserDetailsBean();
  }

  /**
   * The user must not be null, because its key is read at once. The result holds two views:
   * jiraInfo, built from Jira data, and upraiseInfo, built from the entity and its relations.
   */
  public UserBaseBean build(final User user) {
    final UserBaseBean userBean = new UserBaseBean();
    final ApplicationUser appUser = userManager.getUserByKey(user.getKey());
    // The Jira user also serves as the viewer for the avatar lookup. When Jira has no user for
    // this key, the entity key is passed on so that findJiraUser can still find a deleted record
    // or the System user.
    final User userDetails = findJiraUser(appUser, appUser!=null? appUser.getKey(): user.getKey());
    // When the Jira user is missing, the key passed is an empty string, so the "System" check in
    // buildUserDetailsBeanShort cannot match.
    final UserDetailsBean jiraInfo = buildUserDetailsBeanShort(appUser!=null?appUser.getUsername():"", userDetails);
    userBean.setJiraInfo(jiraInfo);
    final UserDetailsBean upraiseInfo = new UserDetailsBean();
    upraiseInfo.setId(user.getId());
    upraiseInfo.setName(user.getDisplayName());
    upraiseInfo.setJiraUserName(user.getUsername());
    upraiseInfo.setKey(user.getUsername());
    if (user.getDesignation() != null) {
      final IdNameBean designation = new IdNameBean(user.getDesignation().getId(), user.getDesignation().getName());
      upraiseInfo.setDesignation(designation);
    }
    final List<TeamBean> teams = new ArrayList<>();
    if (user.getTeams() != null) {
      for (final Team t : user.getTeams()) {
        final TeamBean team = buildShort(t);
        teams.add(team);
      }
    }
    // The teams field is set only when there is at least one team, so a user with no teams leaves
    // it unset instead of holding an empty list.
    if (!teams.isEmpty()) {
      upraiseInfo.setTeams(teams);
    }
    if (user.getManager() != null) {
      // The manager goes through the same lookup as the user. When Jira has no such user, the
      // stored manager key becomes the bean's key instead of a username.
      final ApplicationUser managerUser = userManager.getUserByKey(user.getManager().getKey());
      final User managerDetails = findJiraUser(managerUser, managerUser!=null?managerUser.getKey(): user.getManager().getKey());
      final UserBean managerInfo = buildShort(managerUser!=null?managerUser.getUsername():user.getManager().getKey(), managerDetails);
      upraiseInfo.setManager(managerInfo);
    }

    if (user.getRole() != null) {
      final IdNameBean role = new IdNameBean(user.getRole().getId(), user.getRole().getLabel());
      upraiseInfo.setUpraiseRole(role);
    }
    setOtherData(upraiseInfo,user);
    // modifiedBy is used directly as a Jira user key. If it resolves to nothing and is not a
    // deleted or System user, findJiraUser returns null and the modifier bean is null.
    final ApplicationUser modifiedUser = userManager.getUserByKey(user.getModifiedBy());
    final User modifiedDetails = findJiraUser(modifiedUser, modifiedUser!=null?modifiedUser.getKey(): user.getModifiedBy());
    final UserBean modifiedInfo = buildShort(modifiedUser!=null?modifiedUser.getUsername():user.getModifiedBy(), modifiedDetails);
    upraiseInfo.setModifiedBy(modifiedInfo);
    upraiseInfo.setModified(user.getModified());
    // The format patterns come from Jira application properties, so the client formats dates the
    // same way the Jira instance is set up to.
    final String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
    final String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
    upraiseInfo.setDateTimeFormat(dateTimeFormat);
    upraiseInfo.setDateFormat(dateFormat);
    userBean.setUpRaiseInfo(upraiseInfo);
    return userBean;
  }

  /**
   * Fills in direct reports, the active flag, the external id and the creator. It is called from
   * build after the manager and role are set.
   */
  private void setOtherData(UserDetailsBean upraiseInfo, User user) {
    // Direct reports are the users whose manager id equals this user's numeric id. A single page
    // of size Integer.MAX_VALUE fetches all of them in one call.
    UserFilter filter= UserFilter.init().managerIds(String.valueOf(user.getId())).build();
    final PageRequest pageable = PageRequest.of(0, Integer.MAX_VALUE);
    Page<User> directReports = userService.findAll(null, filter, pageable, null);
    if(directReports != null && !directReports.getContent().isEmpty() ){
      List<UserBean> dirReports = new ArrayList<>();
      for(User u : directReports.getContent()){
        final ApplicationUser dirAppUser = userManager.getUserByKey(u.getKey());
        // Each report is resolved through Jira like any other person. A report that cannot be
        // resolved adds a null entry to the list, because buildShort returns null for it.
        final User dirAppUserDetails = findJiraUser(dirAppUser, dirAppUser!=null?dirAppUser.getKey(): u.getKey());
        // The stored key is passed here, where the manager and creator paths pass the Jira
        // username.
        UserBean dirUser = buildShort(u.getKey(),dirAppUserDetails);
        dirReports.add(dirUser);
      }
      upraiseInfo.setDirectReports(dirReports);

    }
    upraiseInfo.setActive(user.isActive());
    upraiseInfo.setExternalId(user.getExternalId());
    upraiseInfo.setCreated(user.getCreated());
    // The creator follows the same pattern as the modifier: the Jira username when found,
    // otherwise the raw createdBy value.
    final ApplicationUser createdUser = userManager.getUserByKey(user.getCreatedBy());
    final User creatorDetails = findJiraUser(createdUser,createdUser!=null? createdUser.getKey():user.getCreatedBy());
    final UserBean creatorInfo = buildShort(createdUser!=null?createdUser.getUsername():user.getCreatedBy(), creatorDetails);
    upraiseInfo.setCreator(creatorInfo);
  }

  /**
   * A null team gives an empty TeamBean. Otherwise the description is expected to be ADF JSON and
   * is reduced to its text. When parsing fails, the error is logged and the raw description string
   * is kept. Blank descriptions are passed through unparsed.
   */
  public TeamBean buildShort(final Team team) {
    if (team != null) {
      ObjectMapper objectMapper = new ObjectMapper();
      String description =team.getDescription();
      if (StringUtils.isNotBlank(description)){
        try {
          final Document document = objectMapper.readValue(description, Document.class);
          description = document.text();
        } catch (IOException e) {
          LOGGER.error(String.format("Exception in get user details rest api to retrive team description : %s",e.getMessage()));
        }
      }
    return new TeamBean(team.getId(), team.getName(), description, null, null, null);
    }
    return new TeamBean();
  }

  /**
   * Builds a placeholder UserVo for unassigned items. The logged-in user is the viewer, and a null
   * avatar user is passed for each of the four Avatar sizes. The display name is the localized
   * unassigned text.
   */
  public User getUnassignedUserAvatar() {
    ApplicationUser loggedInUser = jiraAuthContext.getLoggedInUser();
    Map<String, String> avatarUrls = new HashMap<>();
    ApplicationUser avatarUser = null;
    final URI smallURI = avatarService.getAvatarAbsoluteURL(loggedInUser, avatarUser, Avatar.Size.SMALL);
    int smallSize = Avatar.Size.SMALL.getPixels();
    avatarUrls.put(smallSize + "x" + smallSize, smallURI.toString());
    final URI normalURI = avatarService.getAvatarAbsoluteURL(loggedInUser, avatarUser, Avatar.Size.NORMAL);
    int normalSize = Avatar.Size.NORMAL.getPixels();
    avatarUrls.put(normalSize + "x" + normalSize, normalURI.toString());
    final URI mediumURI = avatarService.getAvatarAbsoluteURL(loggedInUser, avatarUser, Avatar.Size.MEDIUM);
    int mediumSize = Avatar.Size.MEDIUM.getPixels();
    avatarUrls.put(mediumSize + "x" + mediumSize, mediumURI.toString());
    final URI largeURI = avatarService.getAvatarAbsoluteURL(loggedInUser, avatarUser, Avatar.Size.LARGE);
    int largeSize = Avatar.Size.LARGE.getPixels();
    avatarUrls.put(largeSize + "x" + largeSize, largeURI.toString());
    final User user = new UserVo();
    user.setDisplayName(i18n.getText("com.lantetia.apps.core.common.unassigned"));
    AvatarVo avatarVo = new AvatarVo(smallURI.toString(),normalURI.toString(),mediumURI.toString(),largeURI.toString());
    user.setAvatarUrls(avatarVo);
    return user;
  }

  /**
   * Resolves a Jira user key into a UserVo. The first argument is only the viewer passed to the
   * avatar service, and callers in this class pass the looked-up user itself. Avatar URLs and the
   * time zone are computed before the null check, so they are fetched even when the key has no
   * Jira user.
   */
  public User findJiraUser(final ApplicationUser loggedInUser,final String userKey){
    ApplicationUser user = userManager.getUserByKey(userKey);
    URI smallURI = avatarService.getAvatarAbsoluteURL(loggedInUser, user, Avatar.Size.SMALL);
    URI normalURI = avatarService.getAvatarAbsoluteURL(loggedInUser, user, Avatar.Size.NORMAL);
    URI mediumURI = avatarService.getAvatarAbsoluteURL(loggedInUser, user, Avatar.Size.MEDIUM);
    URI largeURI = avatarService.getAvatarAbsoluteURL(loggedInUser, user, Avatar.Size.LARGE);
    AvatarVo avatarVo = new AvatarVo(smallURI.toString(),normalURI.toString(),mediumURI.toString(),largeURI.toString());
    JiraServiceContext jiraContext = new JiraServiceContextImpl(user);
    TimeZoneInfo tzInfo = tzService.getUserTimeZoneInfo(jiraContext);
    String tz = tzInfo != null ? tzInfo.getTimeZoneId() : null;
    // The order of checks matters. A missing Jira user first looks for a stored record and shows
    // it as deleted, with its name plus the localized deleted suffix and no avatars. So a stored
    // record with key "System" appears as deleted, not as the synthetic System user below.
    if(user== null) {
      final Optional<User> deletedUser = userService.findByKey(null, userKey, new UserConverterConfig());
      if (deletedUser.isPresent()) {
        UserVo u = new UserVo();
        u.setKey(userKey);
        u.setUsername(userKey);
        u.setEmail("");
        u.setDisplayName(deletedUser.get().getDisplayName() + i18n.getText("com.lantetia.apps.enclosed.deleted.text"));
        u.setTimeZone(null);
        u.setStatus(User.DELETED);
        return u;
      }else if ("System".equals(userKey))
      {
        UserVo u = new UserVo();
        u.setKey(userKey);
        u.setUsername("System");
        u.setEmail("");
        u.setDisplayName("System");
        u.setTimeZone(null);
        u.setStatus(User.ACTIVE);
        return u;
      }
      // Keys with no Jira user, no stored record and not "System" give null, which callers turn
      // into null beans.
      return null;
    }else if(user.isActive()) {
      UserVo u = new UserVo();
      u.setKey(user.getKey());
      u.setUsername(user.getUsername());
      u.setEmail(user.getEmailAddress());
      u.setAvatarUrls(avatarVo);
      u.setDisplayName(user.getDisplayName());
      u.setTimeZone(tz);
      u.setStatus(User.ACTIVE);
      return u;
    }else {
      UserVo u = new UserVo();
      u.setKey(user.getKey());
      u.setUsername(user.getUsername());
      u.setEmail(user.getEmailAddress());
      u.setAvatarUrls(avatarVo);
      u.setDisplayName(user.getDisplayName() + i18n.getText("com.lantetia.apps.enclosed.inactive.text"));
      u.setTimeZone(tz);
      u.setStatus(User.INACTIVE);
      return u;
    }
  }
}
