/*
 * Join table up_view_teams: each row links one view to one team, and both foreign keys are
 * required. The view column is indexed for finding a view's teams, and nothing prevents the same
 * pair from appearing twice.
 */
package com.lantetia.apps.server.persistence.entity.view;

import com.lantetia.apps.server.persistence.entity.EntityLong;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;

import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("up_view_teams")
public interface ViewTeamEntity extends EntityLong {

	// PROPERTIES

	@NotNull
	@Indexed
	public ViewEntity getView();
	public void setView(ViewEntity view);

	@NotNull
	public TeamEntity getTeam();
	public void setTeam(TeamEntity team);
}
