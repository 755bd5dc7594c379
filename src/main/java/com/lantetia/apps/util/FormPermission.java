/*
 * Static checks that turn a logged-in user's permissions into yes or no answers for actions on
 * form templates and distributions. Each basic check asks PermissionUtils.hasPermission about a
 * module id plus an option id, or a null option for the plain create rights. The overloads that
 * take a Form or Distribution combine those answers with ownership (account id against createdBy),
 * the form's default flag and sharing via form.hasAccess. The user-only overloads only ask whether
 * any variant of a right is held, with no object to test. No state is kept, and the private
 * constructor blocks instantiation.
 */
package com.lantetia.apps.util;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.form.Form;

public class FormPermission {

	private FormPermission() {

	}

	/**
	 * Passes no option id, unlike the option-scoped checks below.
	 */
	public static boolean hasCreateTemlate(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_create_temp",
				null);
	}

	public static boolean hasEditTemlatePermForCreator(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_edit_temp",
				"prm_frm_edit_temp_for_creator");
	}
	public static boolean hasEditTemlatePermForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_edit_temp",
				"prm_frm_edit_temp_for_any");
	}

	/**
	 * The any-edit option wins outright. The creator option applies only when the user's account
	 * id equals createdBy and the form is not a default template, so a creator-only user gets
	 * false on their own default form.
	 */
	public static boolean hasEditTemlatePermission(User loggedinUser, Form form) {
		return hasEditTemlatePermForAny(loggedinUser) || (hasEditTemlatePermForCreator(loggedinUser)
				&& loggedinUser.getAccountId().equals(form.getCreatedBy()) && !form.getIsDefault());
	}

	/**
	 * Used when no form is at hand: true if either edit option is held, with no ownership test.
	 */
	public static boolean hasEditTemlatePermission(User loggedinUser) {
		return hasEditTemlatePermForAny(loggedinUser) || hasEditTemlatePermForCreator(loggedinUser);
	}

	public static boolean hasViewTemlatePermForCreator(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_temp",
				"prm_frm_view_temp_for_creator");
	}

	public static boolean hasViewTemlatePermForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_temp",
				"prm_frm_view_temp_for_any");
	}

	public static boolean hasViewTemlatePermForShared(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_temp",
				"prm_frm_view_temp_for_shared");
	}	
	
	/**
	 * Needs both the default-template option and this form being flagged default.
	 */
	public static boolean hasViewTemlatePermDefaultTemp(User loggedinUser, Form form) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_temp",
				"prm_frm_view_temp_default_temp") && form.getIsDefault();
	}

	/**
	 * Same option as hasViewTemlatePermDefaultTemp, but without a form to check.
	 */
	public static boolean hasViewTemlatePermDefaultTemplate(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_temp",
				"prm_frm_view_temp_default_temp");
	}

	/**
	 * Any-view grants every form. Otherwise a non-default form is visible to its creator holding
	 * the creator option, or to a user holding the shared option for whom form.hasAccess is true.
	 * Separately, the default-template option opens any default form, so default forms are never
	 * reached through creator or shared rights.
	 */
	public static boolean hasViewTemlatePermission(User loggedinUser, Form form) {
		return hasViewTemlatePermForAny(loggedinUser) 
				|| ( 
					 !form.getIsDefault() && 
					 ( (hasViewTemlatePermForCreator(loggedinUser) 
					   && loggedinUser.getAccountId().equals(form.getCreatedBy())) 
					   || (hasViewTemlatePermForShared(loggedinUser) && form.hasAccess(loggedinUser))
					 )
				   ) || hasViewTemlatePermDefaultTemp(loggedinUser, form);
	}

	/**
	 * True if the user holds any one of the four view options.
	 */
	public static boolean hasViewTemlatePermission(User loggedinUser) {
		return hasViewTemlatePermForAny(loggedinUser) || hasViewTemlatePermForCreator(loggedinUser)
				|| hasViewTemlatePermForShared(loggedinUser) || hasViewTemlatePermDefaultTemplate(loggedinUser);
	}

	public static boolean hasDeleteTemplatePermForCreator(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_delete_temp",
				"prm_frm_delete_temp_for_creator");
	}

	public static boolean hasDeleteTemplatePermForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_delete_temp",
				"prm_frm_delete_temp_for_any");
	}

	/**
	 * Same rule as edit: any-delete wins, while creator-delete needs ownership and a non-default
	 * form.
	 */
	public static boolean hasDeleteTemplatePermission(User loggedinUser, Form form) {
		return hasDeleteTemplatePermForAny(loggedinUser) || (hasDeleteTemplatePermForCreator(loggedinUser)
				&& loggedinUser.getAccountId().equals(form.getCreatedBy()) && !form.getIsDefault());
	}

	public static boolean hasCreateDist(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_create_dist",
				null);
	}

	public static boolean hasViewDistPermForCreator(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_dist",
				"prm_frm_view_dist_for_creator");
	}

	public static boolean hasViewDistributionPermForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_dist",
				"prm_frm_view_dist_for_any");
	}

	/**
	 * Distributions have no default flag, so only the any option or creator ownership decides.
	 */
	public static boolean hasViewDistributionPermission(User loggedinUser, Distribution dist) {
		return hasViewDistributionPermForAny(loggedinUser)
				|| (hasViewDistPermForCreator(loggedinUser) && loggedinUser.getAccountId().equals(dist.getCreatedBy()));
	}

	/**
	 * Same two options as hasViewDistributionPermission, minus the ownership test.
	 */
	public static boolean hasViewDistPermission(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_dist",
				"prm_frm_view_dist_for_any")
				|| PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_dist",
						"prm_frm_view_dist_for_creator");
	}

	/**
	 * Response viewing follows the same shape: the any option, or the creator option together with
	 * the user's account id matching the distribution's createdBy.
	 */
	public static boolean hasViewDistributionResponsePermission(User loggedinUser, Distribution distribution) {
		return hasViewDistributionResponsePermissionForAny(loggedinUser)
				|| (PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_dist_respo",
						"prm_frm_view_dist_respo_for_creator")
						&& loggedinUser.getAccountId().equals(distribution.getCreatedBy()));
	}

	public static boolean hasViewDistributionResponsePermissionForAny(User loggedinUser) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_view_dist_respo",
				"prm_frm_view_dist_respo_for_any");
	}

	/**
	 * The any-delete option, or the creator option held by the user whose account id equals
	 * createdBy.
	 */
	public static boolean hasDeleteDistributionPermission(User loggedinUser, Distribution distribution) {
		return PermissionUtils.hasPermission(loggedinUser, "prm_frm_delete_dist",
				"prm_frm_delete_dist_for_any")
				|| (PermissionUtils.hasPermission(loggedinUser, "prm_frm_delete_dist",
						"prm_frm_delete_dist_for_creator")
						&& loggedinUser.getAccountId().equals(distribution.getCreatedBy()));
	}

}
