/*
 * Stores history rows for teams in up_teams_history, each tying a required team to a required
 * HistoryRevisionEntity, together with a required free-text value and an optional action string.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_teams_history")
public interface TeamHistoryEntity extends RawEntity<Long> {

	@AutoIncrement @NotNull @PrimaryKey("id") 
	public Long getId();
	
	/**
	 * The revision reference is stored in a column named rev instead of the name Active Objects
	 * would derive from the method.
	 */
	@NotNull @Accessor("rev") 
	public HistoryRevisionEntity getHistoryRevision();	
	@Mutator("rev") 
	public void setHistoryRevision(HistoryRevisionEntity revision);

	@NotNull 
	public TeamEntity getTeam();
	public void setTeam(TeamEntity team);

	@Accessor("value") @StringLength(-1) @NotNull 
	public String getValue();
	@Mutator("value") 
	public void setValue(String value);

	@Accessor("action") 
	public String getAction();
	@Mutator("action") 
	public void setAction(String action);

}
