/*
 * Runs SQL against the injected DataSource through a JdbcTemplate built once in the constructor,
 * mapping rows to and from DynaBean: selectOne fills a bean from the first matching row, and
 * insert turns a bean's fields into a parameterised INSERT.
 */
package com.je.core.service;

import com.je.core.util.bean.DynaBean;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 动态表数据服务
 */
@Service
public class PCDynaServiceTemplate {
    private final JdbcTemplate jdbcTemplate;

    @Autowired
    public PCDynaServiceTemplate(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * 按条件（以 AND 开头的 SQL 片段）查询表的第一行，无数据返回 null
     */
    public DynaBean selectOne(String tableCode, String whereSql) {
        // whereSql follows WHERE 1=1, so an empty string matches any row; for example " AND
        // USERID='U1'" gives SELECT * FROM T WHERE 1=1  AND USERID='U1' LIMIT 1.
        List<Map<String, Object>> rows = jdbcTemplate.queryForList("SELECT * FROM " + tableCode + " WHERE 1=1 " + whereSql + " LIMIT 1");
        if (rows.isEmpty()) {
            return null;
        }
        DynaBean bean = new DynaBean(tableCode, false);
        rows.get(0).forEach(bean::set);
        return bean;
    }

    /**
     * 插入一行，字段值以参数传入
     */
    public void insert(DynaBean bean) {
        Map<String, Object> values = bean.getValues();
        // Column names and values come from the same LinkedHashMap, so the nth placeholder lines
        // up with the nth column; a bean with fields A and B gives INSERT INTO T (A,B) VALUES
        // (?,?).
        String sql = "INSERT INTO " + bean.getTableCode() + " (" + String.join(",", values.keySet()) + ") VALUES ("
                + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
        jdbcTemplate.update(sql, values.values().toArray());
    }

    public List<Map> queryMapBySql(String sql) {
        return (List) jdbcTemplate.queryForList(sql);
    }
}
