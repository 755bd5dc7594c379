package com.lantetia.apps.vo.directory;

/**
 * The Class AvatarVo.
 */
public class AvatarVo {
	
	/** The size16. */
	private String size16;
	
	/** The size24. */
	private String size24;
	
	/** The size32. */
	private String size32;
	
	/** The size48. */
	private String size48;

	/**
	 * Instantiates a new avatar vo.
	 */
	public AvatarVo(){}
	
	/**
	 * Instantiates a new avatar vo.
	 *
	 * @param size16 the size16
	 * @param size24 the size24
	 * @param size32 the size32
	 * @param size48 the size48
	 */
	public AvatarVo(String size16, String size24, String size32, String size48) {
		// Stores the four size strings as passed, so any of them may be null. There are no
		// setters, so values are fixed here. The no-argument constructor leaves all four null.
		this.size16 = size16;
		this.size24 = size24;
		this.size32 = size32;
		this.size48 = size48;
	}

	/**
	 * Gets the size16.
	 *
	 * @return the size16
	 */
	public String getSize16() {
		return size16;
	}

	/**
	 * Gets the size24.
	 *
	 * @return the size24
	 */
	public String getSize24() {
		return size24;
	}

	/**
	 * Gets the size32.
	 *
	 * @return the size32
	 */
	public String getSize32() {
		return size32;
	}

	/**
	 * Gets the size48.
	 *
	 * @return the size48
	 */
	public String getSize48() {
		return size48;
	}
	
	

}
