/*
 * Maps a storage path onto a file under the web application's real root and reads or writes it
 * there. Every read and write goes through the three-argument readFile, which ignores both type
 * arguments and creates the parent folder, so saving into a new folder needs no separate step.
 */
package com.je.document.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 文件存储：根目录为 Web 应用根目录，path 为其下的路径（如 /JE/data/upload/201911/a.docx）。
 * 各存储方式（aliyun、default 等）均为这一本地存储。
 */
@Service
public class JeFileManager {
    @Autowired
    private ServletContext servletContext;

    public File readFile(String path, String jeFileType) {
        return readFile(path, jeFileType, "default");
    }

    /**
     * 取存储中的文件，并确保其所在目录存在以便写入
     */
    public File readFile(String path, String jeFileType, String jeFileSaveType) {
        File file = new File(servletContext.getRealPath("/"), path);
        // mkdirs returns false without error when the folder exists or cannot be made, so folders
        // appear even when reading files that are missing.
        file.getParentFile().mkdirs();
        return file;
    }

    public InputStream readFileIo(String path, String jeFileType) throws IOException {
        // The caller owns the returned stream and must close it; a missing file throws
        // FileNotFoundException.
        return new FileInputStream(readFile(path, jeFileType));
    }

    public void saveFile(InputStream in, String path, String jeFileType) {
        try {
            // REPLACE_EXISTING overwrites a file already there; in is left open, and an
            // IOException is rethrown unchecked.
            Files.copy(in, readFile(path, jeFileType).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 先读出全部内容再写入，源文件即目标文件时内容不丢失
     */
    public void saveFile(File file, String path, String jeFileType) {
        try {
            // The whole file is held in memory between the read and the write.
            byte[] bytes = Files.readAllBytes(file.toPath());
            Files.write(readFile(path, jeFileType).toPath(), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
