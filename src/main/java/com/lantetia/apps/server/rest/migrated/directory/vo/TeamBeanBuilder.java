/*
 * Turns Team entities into TeamBean views for REST responses. buildShort gives the id, name and a
 * plain-text description. build adds parent, type, status and unit, and on request also the
 * external id, lead, decoded group names and the other members, reading users through UserManager
 * and UserBeanBuilder. buildSearchResults wraps a page of teams, each built without the extra
 * details.
 */
package com.lantetia.apps.server.rest.migrated.directory.vo;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.common.vo.OwnerBean;
import com.lantetia.apps.server.rest.migrated.common.vo.SearchResultsBean;
import com.lantetia.apps.server.rest.migrated.common.vo.UpRaiseOwnerInfoBean;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.TeamService;
import com.atlassian.adf.Document;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
public class TeamBeanBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(TeamBeanBuilder.class);
	private final I18n i18n;
	private final UserBeanBuilder userBeanBuilder ;
	private final TeamService teamService;
	private final UserManager userManager;
	

    public TeamBeanBuilder(I18n i18n, UserBeanBuilder userBeanBuilder, TeamService teamService, UserManager userManager) {
        this.i18n = i18n;
        this.userBeanBuilder = userBeanBuilder ;
        this.teamService = teamService;
        this.userManager = userManager;
    }

    /**
     * Returns an empty TeamBean for a null team, so callers always get a bean; the last three
     * constructor arguments are left null for build to fill.
     */
    public TeamBean buildShort(Team team) {
        if (team != null) {
        	
        	ObjectMapper objectMapper = new ObjectMapper();
        	
             String description = team.getDescription() ;
             // The description is stored as an ADF JSON document and reduced to its text; if
             // parsing fails, the error is logged and the raw stored string is returned unchanged.
             if(StringUtils.isNotBlank(description)) {
        	         try {
						Document document = objectMapper.readValue(description, Document.class);
						description = document.text();
					} catch (IOException e) {
						LOGGER.error(String.format("Exception in get team details rest api to retrive team description : %s", e.getMessage()));
					}
             }
            return new TeamBean(team.getId(),team.getName() , description , null,null,null);
        }
        return new TeamBean();
    }
    
    public TeamBean build(Team team , Boolean setMoreDetails) {
       TeamBean t = buildShort(team) ;
       // Only a parent with a positive id is looked up, and a parent that is not found leaves
       // parentTeam unset; the parent is built short, so its own parent and details are not
       // loaded.
       if(team.getParent()!=null && team.getParent().getId()>0l) {
    	   Optional<Team> parentTeam = teamService.findById(null, team.getParent().getId());
    	   if(parentTeam.isPresent()) {
    		   TeamBean parent = buildShort(parentTeam.get()) ;
    		   t.setParentTeam(parent);
    	   }
       }
       if(team.getLabel()!=null) {
    	   IdNameBean level = new IdNameBean(team.getLabel().getId() , team.getLabel().getName()) ;
    	   t.setType(level);
       }
       
       // A null isActive flag is shown as inactive, because only Boolean.TRUE selects the active
       // text.
       t.setStatus(Boolean.TRUE.equals(team.getIsActive()) ? i18n.getText("com.lantetia.apps.active.text") : i18n.getText("com.lantetia.apps.core.common.inactive"));
       if(team.getUnit()!=null) {
    	   IdNameBean unit = new IdNameBean(team.getUnit().getId() , team.getUnit().getName()) ;
    	   t.setUnit(unit);
       }
       
       if(Boolean.TRUE.equals(setMoreDetails)) {
    		t.setExternalId(team.getExternalId());  
      		       
	        if(team.getLead()!=null) {
	        	// If Jira has no user for the lead's key, the stored lead key is passed on
	        	// instead, so findJiraUser still gets a key.
	        	ApplicationUser lead = userManager.getUserByKey(team.getLead().getKey()) ;
	    		User leadDetails = userBeanBuilder.findJiraUser(lead, lead!=null? lead.getKey() : team.getLead().getKey() ) ;
	    		UserBean leadUser = userBeanBuilder.buildShort(team.getLead().getKey(), leadDetails);
	    		t.setTeamLead(leadUser);
	        }    	   
	        
		   	t.setJiraGroups(getJiraGroup(team.getJiraGroups())); 
		   	List<OwnerBean> userList =getTemaMembers(team);
		   	// When there are no members, or the only member is the lead, teamMembers stays unset
		   	// instead of holding an empty list.
		   	if(! userList.isEmpty()) {
		   		t.setTeamMembers(userList);
		   	} 
      }
       return t;
    }    
    /**
     * The stored value is a comma-separated list of Base64-encoded group names; each one is
     * decoded and the names are rejoined with commas, and a blank input gives an empty string.
     */
    private String getJiraGroup(String jiraGroups) {
    	  
    	List<String> groupsNames = new ArrayList<String>();   	
    	if(StringUtils.isNotBlank(jiraGroups)) {    		
        	String[] groups = jiraGroups.split(",");        
        	for(String group: groups) {
        	   String grp = new String(Base64.getDecoder().decode(group));  
        	   groupsNames.add(grp);
        	}
    	}  	
    	return String.join(",", groupsNames);
    }
    /**
     * Lists the team's members minus its lead, matched by username, each built by getOwnerInfo; a
     * null result from findUsers yields an empty list.
     */
    private List<OwnerBean>  getTemaMembers(Team team){
    	List<Long> teamId = new ArrayList<Long>(); 
    	teamId.add(team.getId());
    	List<User> users = teamService.findUsers(null, teamId) ;
	   	List<OwnerBean> userList= new ArrayList<OwnerBean>();
        if(users!=null) {
        	for(User u : users) {
                 Boolean isTL = Boolean.FALSE ;
                 if(team.getLead()!=null) {
                	 isTL = team.getLead().getUsername().equals(u.getUsername());
                 }
	        	if( Boolean.FALSE.equals(isTL) ) {
	        		OwnerBean jiraInfo = getOwnerInfo(u) ;
	        		userList.add( jiraInfo) ;
	        	}	     
	        }
       }
        return userList;
    }
    private OwnerBean getOwnerInfo(User u) {
    	ApplicationUser  user = userManager.getUserByKey(u.getKey()) ;
 		User userDetails = userBeanBuilder.findJiraUser(user, user!=null? user.getKey() : u.getKey() ) ;
    	OwnerBean jiraInfo = new OwnerBean(); 
 		UserBean ubean = userBeanBuilder.buildShort(u.getKey(), userDetails);
 		jiraInfo.setJiraInfo(ubean);       		
 		// The designation block is attached only when the user has one; otherwise upRaiseInfo
 		// stays unset.
 		if(u.getDesignation() != null) {
	 		UpRaiseOwnerInfoBean upRaiseInfo = new UpRaiseOwnerInfoBean();
	 		IdNameBean ownerDesignation = new IdNameBean(u.getDesignation().getId() , u.getDesignation().getName()) ;   
	 		upRaiseInfo.setOwnerDesignation(ownerDesignation);
	 		jiraInfo.setUpRaiseInfo(upRaiseInfo);       		               		
 		}
 		return jiraInfo;
    }
    
    /**
     * A null page yields a result of zeros and no teams; otherwise total comes from the page's
     * total count cast to int, while startAt and maxResults are echoed as given.
     */
    public SearchResultsBean<TeamBean> buildSearchResults( Page<Team> results, Integer startAt, Integer maxResults) {
        if (results == null) {
            return new SearchResultsBean<TeamBean>(0, 0, 0, new ArrayList<TeamBean>());
        }
        List<Team> teams = results.getContent();
        int total = (int) results.getTotalElements() ;
        List<TeamBean> teamResults = new ArrayList<>();     
        for (Team t : teams) {
        	TeamBean fb = build(t , false);
            teamResults.add(fb);
        }

        return new SearchResultsBean<TeamBean>(startAt, maxResults,  total, teamResults);
    }
}
