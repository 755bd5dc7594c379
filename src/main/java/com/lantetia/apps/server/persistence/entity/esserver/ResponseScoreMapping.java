/*
 * Maps RESPONSE_SCORES, a deprecated score and weight per section for one required distribution
 * user. The responder is kept as a plain string. ResponseMapping reaches its section scores
 * through SectionScoreMapping, not through this entity.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Deprecated
@Preload
@Table("RESPONSE_SCORES")
public interface ResponseScoreMapping extends Entity {
	@NotNull
    public DistributionUserMapping getDistributionUser();
    public void setDistributionUser(DistributionUserMapping distributionUser);
    
    public String getResponseBy();
    public void setResponseBy(String msgUser);
    
    public Integer getSection();
    public void setSection(Integer section);
    
    public Double getScore();
    public void setScore(Double score);
    
    public Double getWeightage();
    public void setWeightage(Double weightage);
}
