/*
 * Holds a banner's appearance key and text. The MSG_ constants list the appearance values; the
 * setters do not check them.
 */
package com.lantetia.apps.vo;

public class MessageBannerVo {
	public static final String MSG_INFO = "info";
	public static final String MSG_ERROR = "error";
	public static final String MSG_WARNING = "warning";
	public static final String MSG_AUTHONTICATION = "authentication";
	private String appearance;
	private String messageText;

	public MessageBannerVo() {
	}

	public MessageBannerVo(String appearance, String messageText) {
		this.appearance = appearance;
		this.messageText = messageText;
	}

	public String getAppearance() {
		return appearance;
	}

	public void setAppearance(String appearance) {
		this.appearance = appearance;
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}
}
