/*
 * Hands out JDBC connections straight from the injected DataSource for code working below
 * JdbcTemplate; JdbcUtil.close can release them together with their statements and result sets.
 */
package com.je.core.service;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 数据库连接服务，连接由调用方关闭
 */
@Service
public class PCServiceTemplate {
    @Autowired
    private DataSource dataSource;

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }
}
