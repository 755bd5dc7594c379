package com.lantetia.apps.vo.feedback;

/**
 * One team's bar of the "feedback created across teams" chart: the team, the feedbacks its active
 * members created in the range and its member count.
 */
public class FbCreateAcrossTeamResponse {

	private Long id;
	private String name;
	/**
	 * Both counts are boxed Longs and stay null when the object is built by the no-argument
	 * constructor.
	 */
	private Long feedbackCount;
	private Long userCount;

	public FbCreateAcrossTeamResponse() {
		super();
	}

	/**
	 * The argument order is id, name, feedbackCount, userCount. Swapping the two counts compiles
	 * without error.
	 */
	public FbCreateAcrossTeamResponse(Long id, String name, Long feedbackCount, Long userCount) {
		super();
		this.id = id;
		this.name = name;
		this.feedbackCount = feedbackCount;
		this.userCount = userCount;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getFeedbackCount() {
		return feedbackCount;
	}

	public void setFeedbackCount(Long feedbackCount) {
		this.feedbackCount = feedbackCount;
	}

	public Long getUserCount() {
		return userCount;
	}

	public void setUserCount(Long userCount) {
		this.userCount = userCount;
	}
}
