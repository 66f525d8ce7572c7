/*
 * Closes JDBC resources in a single call, printing any close failure instead of throwing it.
 */
package com.je.core.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JdbcUtil {
    /**
     * 依次关闭结果集、语句与连接，忽略空值
     */
    public static void close(ResultSet rs, Statement stmt, Connection conn) {
        // Resources close in reverse order of declaration, so rs goes first and conn last, and
        // null entries are skipped.
        try (AutoCloseable c = conn; AutoCloseable s = stmt; AutoCloseable r = rs) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
