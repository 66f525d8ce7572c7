/*
 * Base for controllers: gives each subclass a logger named after its runtime class, a shared JSON
 * builder, the injected file manager, and a helper that writes a string as a UTF-8 HTML response.
 */
package com.je.core.base;

import com.je.core.util.JsonBuilder;
import com.je.document.service.JeFileManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 控制器基类：文件管理、JSON 构建与响应输出
 */
public abstract class AbstractDynaController {
    protected final Log logger = LogFactory.getLog(getClass());
    protected final JsonBuilder jsonBuilder = new JsonBuilder();
    @Autowired
    protected JeFileManager jeFileManager;

    /**
     * 将字符串写入响应
     */
    protected void toWrite(String str, HttpServletRequest request, HttpServletResponse response) {
        try {
            // The content type is set before getWriter so that the writer uses UTF-8; an
            // IOException is only logged, so the caller cannot tell the write failed.
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(str);
        } catch (IOException e) {
            logger.error("输出响应失败", e);
        }
    }
}
