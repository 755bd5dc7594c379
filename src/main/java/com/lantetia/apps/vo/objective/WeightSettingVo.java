/*
 * Holds a flag for showing weights and two Long weights, one for key results and one for
 * alignments. The UI_PARAM constants are the string keys matching those two weight fields. A
 * no-argument build leaves the flag false and both weights null.
 */
package com.lantetia.apps.vo.objective;

/**
 * Defines weight settings information of objective
 *
 */
public class WeightSettingVo {
	
	public static final String UI_PARAM_KR_WEIGHT = "krWeight";
	
	public static final String UI_PARAM_ALIGNMENT_WEIGHT = "alignmentWeight";

	private boolean showWeight;
	
	/**
	 * Boxed Long, so an unset weight stays null rather than defaulting to zero.
	 */
	private Long krWeight;
	
	private Long alignmentWeight;
	
	public WeightSettingVo() {
	}

	public WeightSettingVo(boolean showWeight, Long krWeight, Long alignmentWeight) {
		this.showWeight = showWeight;
		this.krWeight = krWeight;
		this.alignmentWeight = alignmentWeight;
	}

	public boolean isShowWeight() {
		return showWeight;
	}

	public void setShowWeight(boolean showWeight) {
		this.showWeight = showWeight;
	}

	public Long getKrWeight() {
		return krWeight;
	}

	public void setKrWeight(Long krWeight) {
		this.krWeight = krWeight;
	}

	public Long getAlignmentWeight() {
		return alignmentWeight;
	}

	public void setAlignmentWeight(Long alignmentWeight) {
		this.alignmentWeight = alignmentWeight;
	}
	
}
