/*
 * Returns a new user bean on each call with a fixed USERID, without reading the session or the
 * request.
 */
package com.je.core.util;

import com.je.core.util.bean.DynaBean;

/**
 * 登录用户持有者（替身）：本模块不含登录，当前用户恒为内置账号 I6cbIm7ZERrg9T6Ifme
 */
public class SecurityUserHolder {
    public static DynaBean getCurrentUser() {
        DynaBean user = new DynaBean("JE_CORE_ENDUSER", false);
        user.set("USERID", "I6cbIm7ZERrg9T6Ifme");
        return user;
    }
}
