/*
 * Holds business file-type codes sent as jeFileType; JeFileManager accepts that value but does not
 * use it.
 */
package com.je.core.constants.doc;

/**
 * 文件业务类型
 */
public class JEFileType {
    public static final String PROJECT = "PROJECT";
}
