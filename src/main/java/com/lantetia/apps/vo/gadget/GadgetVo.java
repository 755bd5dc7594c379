/*
 * Mutable carrier for a Gadget's fields and audit data; populate copies any Gadget into a new
 * instance. Unlike FeedbackTagVo.populate, it never returns its argument, even when that argument
 * is already a GadgetVo, and it never returns null. The configuration is kept as an opaque string.
 */
package com.lantetia.apps.vo.gadget;

import com.lantetia.apps.persistence.entity.gadget.Gadget;
import com.lantetia.apps.vo.AuditableVo;

/**
 * Value-object form of Gadget: one gadget placed on a dashboard, its position (sequence) and its
 * JSON configuration.
 */
public class GadgetVo extends AuditableVo implements Gadget {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private Long dashboardId;

	private String gadgetKey;

	/**
	 * Stored as given; this class neither parses nor checks the JSON.
	 */
	private String configuration;

	private Integer sequence;

	public GadgetVo() {
		super();
	}

	/**
	 * Sets every field except the audit data, which keeps AuditableVo's defaults.
	 */
	public GadgetVo(Long id, Long companyId, Long dashboardId, String gadgetKey, String configuration,
			Integer sequence) {
		super();
		this.id = id;
		this.companyId = companyId;
		this.dashboardId = dashboardId;
		this.gadgetKey = gadgetKey;
		this.configuration = configuration;
		this.sequence = sequence;
	}

	/**
	 * A copy of any Gadget as a GadgetVo; a null gadget gives an empty VO.
	 */
	public static GadgetVo populate(Gadget gadget) {
		// A new VO is made before the null check, so the result is always a fresh object separate
		// from the argument.
		GadgetVo vo = new GadgetVo();
		// A null gadget yields a VO whose fields are all null rather than null itself, so callers
		// cannot test for absence with a null check on the result.
		if (gadget != null) {
			vo.setId(gadget.getId());
			vo.setCompanyId(gadget.getCompanyId());
			vo.setDashboardId(gadget.getDashboardId());
			vo.setGadgetKey(gadget.getGadgetKey());
			vo.setConfiguration(gadget.getConfiguration());
			vo.setSequence(gadget.getSequence());
			// Audit values are copied as well; the Date objects are shared with the source.
			vo.setCreated(gadget.getCreated());
			vo.setCreatedBy(gadget.getCreatedBy());
			vo.setModified(gadget.getModified());
			vo.setModifiedBy(gadget.getModifiedBy());
		}
		return vo;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public Long getDashboardId() {
		return dashboardId;
	}

	@Override
	public void setDashboardId(Long dashboardId) {
		this.dashboardId = dashboardId;
	}

	@Override
	public String getGadgetKey() {
		return gadgetKey;
	}

	@Override
	public void setGadgetKey(String gadgetKey) {
		this.gadgetKey = gadgetKey;
	}

	@Override
	public String getConfiguration() {
		return configuration;
	}

	@Override
	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	@Override
	public Integer getSequence() {
		return sequence;
	}

	@Override
	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}
}
