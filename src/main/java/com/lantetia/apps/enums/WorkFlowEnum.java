package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum WorkFlowEnum
{
	ASSI_TO_UP_ADMIN(1L,"Assign to UpRaise Admin", "assign_to_upraise_admin"),
	ASSI_TO_REVIEWER_MANAGER(2L,"Assign to Reviewer's Manager", "assign_to_reviewer_manager"),
	PERFORMANCE_REVIEW_SELF_FIRST(3L,"Team member assessment followed by Reviewer", "performance_review_self_first"),
	ASSI_TO_UP_ADMIN_360_REVIEW(4L,"Assign to UpRaise Admin - 360 Review", "assign_to_upraise_admin_360_review"),
	ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM(5L,"Assign to UpRaise Admin - shared with Team Member", "assign_to_upraise_admin_shared_user"),
	PERFORM_REVI_ONE_ON_ONE(6L,"One-on-one discussions", "performance_review_one_on_one_discussions"),
	PERFORM_REVI_SELF_MANAGER_PARALLEL(7L,"Team member and Reviewer in parallel", "performance_review_self_manager_parallel");

	private final Long id;
	/**
	 * This field holds display text and is unrelated to Enum.name(), which still returns the
	 * constant name such as PERFORM_REVI_ONE_ON_ONE.
	 */
	private final String name;
	private final String key;
	
	private WorkFlowEnum(Long id, String name, String key)
	{
		this.id = id;
		this.name = name;
		this.key = key;
	}
	
	public Long getId()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getKey()
	{
		return key;
	}
	
	private static final Map<Long, WorkFlowEnum> enumMap;
	
	static
	{
		enumMap = new HashMap<Long, WorkFlowEnum>();
		for(WorkFlowEnum objEnum: WorkFlowEnum.values())
		{
			enumMap.put(objEnum.getId(), objEnum);
		}
	}
	
	public static String getWorkflowName(Long id)
	{
		String label = null;
		WorkFlowEnum workflowEnum = enumMap.get(id);
		if(workflowEnum != null)
		{
			label = workflowEnum.name;
		}
		return label;
	}
	
	/**
	 * Performs the same lookup as getWorkflowName but returns the key. For example, 6L gives
	 * "performance_review_one_on_one_discussions", and ids outside 1 to 7 give null.
	 */
	public static String getWorkflowKey(Long id)
	{
		String label = null;
		WorkFlowEnum workflowEnum = enumMap.get(id);
		if(workflowEnum != null)
		{
			label = workflowEnum.key;
		}
		return label;
	}
}
