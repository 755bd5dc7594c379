/*
 * Maps teams to the up_teams table: a team has a name, an optional description, external id and
 * logo key, and may point to a parent team, a lead user, a label and a unit. Membership is
 * many-to-many with users through UserTeamEntity join rows, the same link UserEntity.getTeams
 * reads from the other side. Rows carry both a deleted flag and an isActive flag, the latter
 * required and defaulting to true.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.ManyToMany;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_teams")
public interface TeamEntity extends AuditableEntity, RawEntity<Long> {

	@AutoIncrement @NotNull @PrimaryKey("id") 
	public Long getId();
	
	@NotNull @StringLength(255) @Accessor("name") 
	public String getName();	
	@Mutator("name") 
	public void setName(String name);
	
	@StringLength(-1) @Accessor("description") 
	public String getDescription();	
	@Mutator("description") 
	public void setDescription(String description);
	
	@StringLength(255) @Accessor("external_id") 
	public String getExternalId();
	@Mutator("external_id") 
	public void setExternalId(String id);
	
	public TeamEntity getParent();
	public void setParent(TeamEntity parent);
	
	public UserEntity getLead();
	public void setLead(UserEntity lead);

	public LabelEntity getLabel();
	public void setLabel(LabelEntity label);
	
	@Accessor("logo_key") 
	public String getLogoKey();
	@Mutator("logo_key") 
	public void setLogoKey(String key);
	
	@Accessor("deleted") 
	public Boolean getDeleted();
	@Mutator("deleted") 
	public void setDeleted(Boolean deleted);
	
	/**
	 * Resolved by reading the UserTeamEntity rows that point at this team and returning their
	 * users; there is no setter, so membership changes by creating or deleting those rows.
	 */
	@ManyToMany(UserTeamEntity.class)
	UserEntity[] getUsers();
	
	@StringLength(-1)
	public String getJiraGroups();
	public void setJiraGroups(String jiraGroups);
	
	@Accessor("is_active") @Default("true") @NotNull 
	public Boolean getIsActive();
	@Mutator("is_active")
	public void setIsActive(Boolean active);
	
	
	public UnitEntity getUnit();
	public void setUnit(UnitEntity unit);
	
	

}
