/*
 * Active Objects maps this interface to up_token, where each row holds an account id, a state
 * string and an integer type. Unlike the audited entities, it doesn't extend AuditableEntity.
 */
package com.lantetia.apps.server.persistence.entity.token;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_token")
public interface TokenEntity extends RawEntity<Long> {

	// PROPERTIES

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	public Long getId();

	@Accessor("account_id")
	public String getAccountId();
	@Mutator("account_id")
	public void setAccountId(String accountId);

	@Accessor("state_value")
	public String getStateValue();
	@Mutator("state_value")
	public void setStateValue(String state);

	@Accessor("type")
	public Integer getType();
	@Mutator("type")
	public void setType(Integer type);
}
