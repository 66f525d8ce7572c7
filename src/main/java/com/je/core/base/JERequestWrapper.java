/*
 * Wraps the current servlet request so that controller methods can declare a JERequestWrapper
 * parameter, and the nested resolver builds a new wrapper from the native request for each call.
 * The resolver takes effect only once it is registered among Spring MVC's handler argument
 * resolvers.
 */
package com.je.core.base;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 请求包装：持有当前请求（上传时为 MultipartHttpServletRequest）
 */
public class JERequestWrapper {
    private final HttpServletRequest request;

    public JERequestWrapper(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * 为控制器方法的 JERequestWrapper 参数注入当前请求
     */
    public static class Resolver implements HandlerMethodArgumentResolver {
        @Override
        public boolean supportsParameter(MethodParameter parameter) {
            // Classes are compared with ==, so a parameter typed as a subclass of JERequestWrapper
            // is not matched.
            return JERequestWrapper.class == parameter.getParameterType();
        }

        @Override
        public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                      NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
            // getNativeRequest returns null when the native request is not an HttpServletRequest,
            // and the wrapper then holds null.
            return new JERequestWrapper(webRequest.getNativeRequest(HttpServletRequest.class));
        }
    }
}
