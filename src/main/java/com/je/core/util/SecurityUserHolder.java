package com.je.core.util;

import com.je.core.util.bean.DynaBean;

/**
 * 登录用户持有者（替身）：本模块不含登录，当前用户恒为 null
 */
public class SecurityUserHolder {
    public static DynaBean getCurrentUser() {
        return null;
    }
}
