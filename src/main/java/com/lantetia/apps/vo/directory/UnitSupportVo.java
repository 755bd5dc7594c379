package com.lantetia.apps.vo.directory;

/**
 * The Class UnitSupportVo.
 */
public class UnitSupportVo {
		
	/** The Constant UI_PARAM_UNIT. */
	public static final String UI_PARAM_UNIT = "unit";
	
	/** If it is enabled. */
	private boolean enabled;
	
	/** To Skip. */
	private boolean skip;
	
	/** Unit. */
	private String unit;

	/**
	 * Instantiates a new unit support vo.
	 */
	public UnitSupportVo() {
	}
	
	/**
	 * Instantiates a new unit support vo.
	 *
	 * @param enabled the enabled
	 * @param skip the skip
	 * @param unit the unit
	 */
	public UnitSupportVo(boolean enabled, boolean skip, String unit) {
		// Plain holder for the unit settings. The no-argument constructor leaves both flags false
		// and unit null.
		this.enabled = enabled;
		this.skip = skip;
		this.unit = unit;
	}

	/**
	 * Checks if is enabled.
	 *
	 * @return true, if is enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Checks if is skip.
	 *
	 * @return true, if is skip
	 */
	public boolean isSkip() {
		// When true, the skip flag is returned as stored; nothing in this class checks or derives
		// it.
		return skip;
	}

	/**
	 * Gets the unit.
	 *
	 * @return the unit
	 */
	public String getUnit() {
		return unit;
	}

	/**
	 * Sets the enabled.
	 *
	 * @param enabled the new enabled
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Sets the skip.
	 *
	 * @param skip the new skip
	 */
	public void setSkip(boolean skip) {
		this.skip = skip;
	}

	/**
	 * Sets the unit.
	 *
	 * @param unit the new unit
	 */
	public void setUnit(String unit) {
		this.unit = unit;
	}

	
}
