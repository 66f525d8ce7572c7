/*
 * Sends a stored file's raw bytes for the path, file type and storage type given in the request,
 * and answers 404 when no regular file exists there.
 */
package com.je.document.controller;

import com.je.core.base.AbstractDynaController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 类功能：文档文件读取
 */
@Controller
@RequestMapping(value = "/je/doc/document")
public class DocumentController extends AbstractDynaController {

    /**
     * 输出存储中的文件内容
     */
    @RequestMapping(value = "/doLoadFile")
    public void doLoadFile(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The parameters go straight to JeFileManager, which resolves path under the web root and
        // creates missing parent folders even for this read.
        File file = jeFileManager.readFile(request.getParameter("path"), request.getParameter("jeFileType"),
                request.getParameter("jeFileSaveType"));
        if (!file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The content type is set only after the existence check, and Files.copy streams the file
        // without loading it whole.
        response.setContentType("application/octet-stream");
        Files.copy(file.toPath(), response.getOutputStream());
    }
}
