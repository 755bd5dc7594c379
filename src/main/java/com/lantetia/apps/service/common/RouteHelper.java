/*
 * Builds the application's URLs: the current route with or without context, per-user base URLs,
 * the host base URL, resource and OKR resource URLs, and the login redirect URL. getPageUrls
 * returns a map of page URLs. The string constants name page URLs such as the profile, leaves,
 * OKR, form, feedback, login, token, email verification and invitation pages.
 */
package com.lantetia.apps.service.common;

import java.util.Map;

public interface RouteHelper {
   public static final String MYPROFILE_PAGE= "myprofilePageUrl";
   public static final String LEAVES_PAGE= "leavesPageUrl";
   public static final String OKR_PAGE= "okrPageUrl";
   public static final String FORM_PAGE = "formPageUrl";
   public static final String FEEDBACK_PAGE= "feedbackPageUrl";
   public static final String COMPANY_DIR_PAGE = "companyDirPageUrl";
   public static final String ISSUE_URL= "issueUrl";
   public static final String LOGIN_URL= "loginPageUrl";
   public static final String TOKEN_URL= "tokenPageUrl";
   public static final String EMAIL_VERIFICATION_URL= "emailVerificationPageUrl";
   public static final String INVITATION_URL= "invitationPageUrl";



    public String getRoute();

   public String getRouteWithoutContext(Long userId);

   public Map<String, String> getPageUrls();

   public String getResourceUrl();

    public String getHostBaseUrl();

    public String getBaseUrl(Long userId);

    public String getOkrResourceUrl(Long companyId, String okrHost, String resourceName);

    public String getLoginRedirectUrl();
}
