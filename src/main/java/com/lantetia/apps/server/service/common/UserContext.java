package com.lantetia.apps.server.service.common;

import com.lantetia.apps.vo.UserVo;

/**
 * Thread safe user context holder
 */
public class UserContext {

    /**
     * Each thread sees only its own value. Pooled threads keep it until it is overwritten or
     * removeUser is called.
     */
    private static final ThreadLocal<UserVo> user = new ThreadLocal<>();

    private UserContext() {
        //To hidden public constructor
    }

    /**
     * Sets user context for current thread
     * 
     * @param userVo
     */
    public static void setUser(UserVo userVo) {
        user.set(userVo);
    }

    /**
     * Retrieves user context set for current thread
     * 
     * @return
     */
    public static UserVo getUser() {
        return user.get();
    }

    /**
     * Remove user context set against current thread
     */
    public static void removeUser() {
        user.remove();
    }
}
