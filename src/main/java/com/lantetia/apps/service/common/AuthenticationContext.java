package com.lantetia.apps.service.common;

import com.lantetia.apps.vo.UserVo;

public interface AuthenticationContext {
    /**
     * Get current user details. Returns null if not logged in user
     */
    public UserVo getUser();

    /**
     * Get current user details. Returns null if not logged in user
     * @param reload
     */
    public UserVo getUser(boolean reload);

    /**
     * Uses the cached user (no reload). Both HR_ADMIN and SUPER_ADMIN count as admin; no logged-in
     * user gives false.
     */
    default boolean isAdminRole(){
        final UserVo user = getUser(false);
        boolean IsAdmin = false;
        if(user!=null) {
            IsAdmin = ((user.getRole().getName().equals("HR_ADMIN") || user.getRole().getName().equals("SUPER_ADMIN")));
        }
        return IsAdmin;
    }

    /**
     * Null user or null role gives false. The match is exact and case-sensitive, so the admin role
     * names never count as USER.
     */
    default boolean isUserRole(){
        final UserVo user = getUser(false);
        boolean IsUser = false;
        if(user!=null && user.getRole() != null) {
            IsUser = "USER".equals(user.getRole().getName());
        }
        return IsUser;
    }

    /**
     * get current user Id. If user is current authentication object is bounded with
     *      * "encrypted" identifier then returns encrypted user id
     *      * otherwise will return cached value or get from service method
     */
    public Long getUserIdFromRequest(boolean raiseError);
    /**
     * get current user details. If user is current authentication object is bounded with
     *      * "encrypted" identifier then returns encrypted user
     *      * otherwise will return cached value or get from service method
     */
    public UserVo getUserFromRequest(boolean raiseError);

    public Long getCompanyId();

}
