/*
 * Holds one table row as an ordered map from column to value, tagged with its table name.
 */
package com.je.core.util.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 动态表的一行数据
 */
public class DynaBean {
    private final String tableCode;
    /**
     * PCDynaServiceTemplate.insert relies on this insertion order to pair column names with
     * values; setting a key again replaces its value without moving it.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * @param tableCode   表名
     * @param loadColumns 是否加载表字段定义（此处不加载）
     */
    public DynaBean(String tableCode, boolean loadColumns) {
        // loadColumns is ignored, so the bean knows only the fields set on it.
        this.tableCode = tableCode;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    /**
     * 取字段值的字符串形式，无值返回空串
     */
    public String getStr(String key) {
        Object value = values.get(key);
        return value == null ? "" : value.toString();
    }

    public String getTableCode() {
        return tableCode;
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
