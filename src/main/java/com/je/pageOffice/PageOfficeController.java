/*
 * Serves browser pages that embed PageOffice controls to view, edit, red-header and seal Office
 * and PDF files, and receives the edited results. loadWord picks the control from the path's
 * extension and request flags, calls openPDF, taoHong, readOrEdit and signature, and writes the
 * control's HTML. The control posts edits back to the savefile URL that those helpers set.
 * savefile checks the file name and target folder, then writes to disk and to the jeFileManager
 * store. The remaining endpoints list a user's red-header templates and store seal images in the
 * seals table, either from an upload or from the current user's JE_SYS_SEAL record.
 */
package com.je.pageOffice;

import cn.hutool.core.codec.Base64;

import com.google.common.base.Strings;
import com.je.core.base.AbstractDynaController;
import com.je.core.base.JERequestWrapper;
import com.je.core.constants.doc.JEFileType;
import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JEUUID;
import com.je.core.util.JdbcUtil;
import com.je.core.util.SecurityUserHolder;
import com.je.core.util.StringUtil;
import com.je.core.util.bean.DynaBean;
import com.zhuozhengsoft.pageoffice.FileSaver;
import com.zhuozhengsoft.pageoffice.OfficeVendorType;
import com.zhuozhengsoft.pageoffice.OpenModeType;
import com.zhuozhengsoft.pageoffice.PDFCtrl;
import com.zhuozhengsoft.pageoffice.PageOfficeCtrl;
import com.zhuozhengsoft.pageoffice.wordwriter.DataRegion;
import com.zhuozhengsoft.pageoffice.wordwriter.WordDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * 类功能：PageOffice 文档在线打开、套红、签章与保存
 */
@Controller
@RequestMapping(value = "/je/product/crm/pageOffice")
public class PageOfficeController extends AbstractDynaController {
    @Autowired
    PageOfficeService pageOfficeService;
    /**
     * Dynamic-bean template used for the selectOne lookups and the seal insert.
     */
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;
    /**
     * Supplies the raw JDBC connection for the blob insert in refreshSigned.
     */
    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    /**
     * Download URL for the document service: the first %s is the jeFileSaveType and the second is
     * the stored file path; both callers pass the same fixed save type.
     */
    private static final String SERVER_PATH = "/je/doc/document/doLoadFile?jeFileType=PROJECT&jeFileSaveType=%s&path=%s";

    /**
     * The extension is the text after the last dot and is compared case-sensitively, so a.PDF
     * takes the Office branch, and a path with no dot yields the whole path. PDFs return early
     * through openPDF. For other files, taoHong runs first when taohong=1. readOrEdit loads the
     * file only when mbPath is empty, so a template request opens the filled template instead of
     * the source file. Seal buttons are added last, then the control's HTML is written.
     */
    @RequestMapping(value = "/loadWord", produces = "application/json; charset=UTF-8")
    public void loadWord(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getParameter("path");
        String wordType = path.substring(path.lastIndexOf('.') + 1);
        if ("pdf".equals(wordType)) {
            openPDF(path, request, response);
            return;
        }
        PageOfficeCtrl poCtrl = new PageOfficeCtrl(request);
        poCtrl.setServerPage(request.getContextPath() + "/poserver.zz");
        poCtrl.setOfficeVendor(OfficeVendorType.AutoSelect);
        String mbPath = request.getParameter("mbPath");
        if ("1".equals(request.getParameter("taohong"))) {
            taoHong(poCtrl, path, request);
            // The second argument names a client-side JavaScript function that the page must
            // define, and the third picks the toolbar icon.
            poCtrl.addCustomToolButton("文件套红", "taoHong", 5);
        }
        //加载文件
        if (Strings.isNullOrEmpty(mbPath)) {
            readOrEdit(poCtrl, request);
        }
        //设置签章
        if ("1".equals(request.getParameter("qianzhang"))) {
            signature(poCtrl, request);
        }
        toWrite(poCtrl.getHtmlCode("PageOfficeCtrl1"), request, response);
    }

    /**
     * Adds only the insert and delete seal toolbar buttons, which call the client functions
     * InsertSeal() and DeleteSeal().
     */
    public void signature(PageOfficeCtrl poCtrl, HttpServletRequest request) {
        poCtrl.addCustomToolButton("加盖印章", "InsertSeal()", 2);
        poCtrl.addCustomToolButton("删除印章", "DeleteSeal()", 21);
    }

    /**
     * Fills a red-header template and opens it. The template at mbPath is copied to a uuid-named
     * .doc under /JE/data/upload/pageOffice. Its PO_IssueDate region gets today's date as
     * yyyy-MM-dd, PO_STextS embeds the source document through a [word]...[/word] value, and
     * PO_sTitle gets a fixed heading. The copy opens in revision-only mode under the requesting
     * user's USERNAME. Its save URL carries editType=taoHong so savefile takes its template
     * branch. When mbPath is empty, nothing is opened.
     */
    private void taoHong(PageOfficeCtrl poCtrl, String path, HttpServletRequest request) throws IOException {
        String mbPath = request.getParameter("mbPath");
        String jeFileType = request.getParameter("jeFileType");
        String jeFileSaveType = request.getParameter("jeFileSaveType");
        String userId = request.getParameter("userId");
        DynaBean userInfo = takeUserInfo(userId);
        jeFileManager.readFile(path, jeFileType, jeFileSaveType);

        if (!Strings.isNullOrEmpty(mbPath)) {
            // createFile makes an empty file under the source webapp folder, while the copy below
            // targets the relative upload path built from the same uuid.
            String fileName = createFile();
            String localPath = "/JE/data/upload/pageOffice/" + fileName + ".doc";
            copyFile(mbPath, localPath);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date();
            String dateStr = sdf.format(date);
            WordDocument doc = new WordDocument();
            DataRegion issueDate = doc.openDataRegion("PO_IssueDate");
            issueDate.setValue(dateStr);
            DataRegion sTextS = doc.openDataRegion("PO_STextS");
            sTextS.setValue("[word]" + path + "[/word]");
            DataRegion sTitle = doc.openDataRegion("PO_sTitle");
            sTitle.setValue("北京凯特伟业公司文件");
            poCtrl.setWriter(doc);
            poCtrl.addCustomToolButton("保存套红文件", "Save", 1);
            poCtrl.setSaveFilePage("/je/product/crm/pageOffice/savefile?path=" + path + "&editType=taoHong");
            // Passing the user name makes the control attribute tracked revisions to that user.
            poCtrl.webOpen(localPath, OpenModeType.docRevisionOnly, userInfo.getStr("USERNAME"));
        }
    }

    /**
     * Opens the PDF through the SERVER_PATH download URL; no toolbar buttons or save page are set
     * here.
     */
    private void openPDF(String path, HttpServletRequest request, HttpServletResponse response) {
        PDFCtrl pdfCtrl = new PDFCtrl(request);
        pdfCtrl.setServerPage(request.getContextPath() + "/poserver.zz");
        pdfCtrl.webOpen(String.format(SERVER_PATH, "aliyun", path));
        toWrite(pdfCtrl.getHtmlCode("PageOfficeCtrl1"), request, response);
    }

    /**
     * 功能描述: 根据用户id查询用户信息
     */
    private DynaBean takeUserInfo(String userId) {
        // escapeSql doubles single quotes so the id stays inside the quoted literal, e.g. a'b
        // becomes a''b.
        DynaBean userInfo = serviceTemplate.selectOne("JE_CORE_ENDUSER", "AND USERID = '" + escapeSql(userId) + "'");
        return userInfo;
    }

    /**
     * 转义SQL字符串常量中的单引号
     */
    private static String escapeSql(String value) {
        // A null id passes through unchanged, and the caller's string concatenation then produces
        // the literal text 'null' in the condition.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 功能描述: 本地创建一个文件返回其文件名
     */
    private String createFile() throws IOException {
        String fileName = JEUUID.uuid();
        String localPath = Thread.currentThread().getContextClassLoader().getResource("").toString();
        localPath = localPath.replace('/', '\\');
        localPath = localPath.replace("test-classes\\", "");
        localPath = localPath.replace("target\\", "");
        localPath = localPath.replace("file:\\", "");
        localPath = localPath + "src\\main\\webapp\\JE\\data\\upload\\pageOffice\\" + fileName + ".doc";
        File file = new File(localPath);
        file.createNewFile();
        return fileName;
    }

    /**
     * Opens the file named by path in the mode chosen by readOnly and the extension. Paths
     * starting with http are opened as given, and others go through SERVER_PATH. readOnly must be
     * present, since a switch on a null String throws NullPointerException. Values other than "1"
     * and "0", or extensions outside doc/docx/xls/xlsx/ppt/pptx, open nothing.
     */
    private void readOrEdit(PageOfficeCtrl poCtrl, HttpServletRequest request) {
        String path = request.getParameter("path");
        String webPath = path;
        if (!path.startsWith("http")) {
            webPath = String.format(SERVER_PATH, "aliyun", path);
        }
        String readOnly = request.getParameter("readOnly");
        String userId = request.getParameter("userId");
        DynaBean userInfo = takeUserInfo(userId);
        String userName = userInfo.getStr("USERNAME");
        String wordType = path.substring(path.lastIndexOf('.') + 1);
        String history = request.getParameter("history");

        switch (readOnly) {
            case "1"://只读
                if ("doc".equals(wordType) || "docx".equals(wordType)) {
                    poCtrl.webOpen(webPath, OpenModeType.docReadOnly, userName);
                } else if ("xlsx".equals(wordType) || "xls".equals(wordType)) {
                    poCtrl.webOpen(webPath, OpenModeType.xlsReadOnly, userName);
                } else if ("pptx".equals(wordType) || "ppt".equals(wordType)) {
                    poCtrl.webOpen(webPath, OpenModeType.pptReadOnly, userName);
                }
                break;
            case "0"://可编辑
                if ("doc".equals(wordType) || "docx".equals(wordType)) {
                    poCtrl.addCustomToolButton("保存", "Save", 1);
                    // The save URL carries the stored path rather than webPath, so savefile can
                    // derive the disk location from it.
                    poCtrl.setSaveFilePage("/je/product/crm/pageOffice/savefile?path=" + path);
                    // history=1 opens Word files in revision-only mode, adding buttons that call
                    // the client functions hideRevision and showRevision.
                    if ("1".equals(history)) {
                        poCtrl.addCustomToolButton("隐藏痕迹", "hideRevision", 18);
                        poCtrl.addCustomToolButton("显示痕迹", "showRevision", 9);
                        poCtrl.webOpen(webPath, OpenModeType.docRevisionOnly, userName);
                    } else {
                        poCtrl.webOpen(webPath, OpenModeType.docNormalEdit, userName);
                    }
                } else if ("xlsx".equals(wordType) || "xls".equals(wordType)) {
                    poCtrl.addCustomToolButton("保存", "Save", 1);
                    poCtrl.setSaveFilePage("/je/product/crm/pageOffice/savefile?path=" + path);
                    poCtrl.webOpen(webPath, OpenModeType.xlsNormalEdit, userName);
                } else if ("pptx".equals(wordType) || "ppt".equals(wordType)) {
                    poCtrl.addCustomToolButton("保存", "Save", 1);
                    poCtrl.setSaveFilePage("/je/product/crm/pageOffice/savefile?path=" + path);
                    poCtrl.webOpen(webPath, OpenModeType.pptNormalEdit, userName);
                }
                break;
        }
    }

    /**
     * Receives the document posted by the control. The disk location is the servlet-context real
     * path of the path's first 23 characters, plus the sixth '/'-separated segment (index 5; a
     * leading '/' makes index 0 empty). The save is dropped unless that segment is a
     * doc/docx/xls/xlsx/ppt/pptx name and the resolved location lies inside the webapp root. The
     * FileSaver is closed on each of the three return paths.
     */
    @RequestMapping(value = "/savefile")
    public void savefile(HttpServletRequest request, HttpServletResponse response) {
        FileSaver fs = new FileSaver(request, response);
        InputStream in = fs.getFileStream();
        String path = request.getParameter("path");
        String editType = request.getParameter("editType");
        String folderPath = path.substring(0, 23);
        String fileName = path.split("/")[5];
        String savePath = request.getSession().getServletContext().getRealPath(folderPath) + "/" + fileName;
        if (!isOfficeFileName(fileName)
                || !isInsideFolder(request.getSession().getServletContext().getRealPath("/"), savePath)) {
            fs.close();
            return;
        }
        // Template saves write the posted stream to disk first and then re-save through
        // jeFileManager. Other edits pass the stream to jeFileManager before the disk write.
        if ("taoHong".equals(editType)) {
            fs.saveToFile(savePath);
            File file = jeFileManager.readFile(path, JEFileType.PROJECT, "default");
            jeFileManager.saveFile(file, path, JEFileType.PROJECT);
            fs.close();
            return;
        }
        jeFileManager.saveFile(in, path, JEFileType.PROJECT);
        fs.saveToFile(savePath);
        fs.close();
    }

    /**
     * 判断文件名是否为可在线编辑保存的 Office 文档
     */
    private static boolean isOfficeFileName(String fileName) {
        // Backslashes are rejected so the name cannot add a Windows directory part. The extension
        // match ignores case, e.g. Plan.DOCX gives docx and passes, while a name without a dot
        // fails.
        if (fileName == null || fileName.indexOf('\\') >= 0) {
            return false;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = fileName.substring(dot + 1).toLowerCase();
        return "doc".equals(ext) || "docx".equals(ext) || "xls".equals(ext) || "xlsx".equals(ext)
                || "ppt".equals(ext) || "pptx".equals(ext);
    }

    /**
     * 判断文件路径是否位于指定目录之内
     */
    private static boolean isInsideFolder(String folder, String filePath) {
        // Both paths are canonicalized, which resolves .. and symbolic links, before the prefix
        // test. The base gets a trailing separator so a folder /web does not match /webapp/x. An
        // IOException during canonicalization counts as outside.
        if (folder == null || filePath == null) {
            return false;
        }
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the file jeFileManager resolves for oldPath onto the one it resolves for newPath in
     * 1444-byte chunks. Nothing is copied if the source does not exist. Any exception is printed
     * and swallowed, so callers continue with whatever the target holds.
     */
    private void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldFile = jeFileManager.readFile(oldPath, JEFileType.PROJECT);
            File newFile = jeFileManager.readFile(newPath, JEFileType.PROJECT, "defult");
            if (oldFile.exists()) {
                try (InputStream inStream = new FileInputStream(oldFile);
                     FileOutputStream fs = new FileOutputStream(newFile)) {
                    if (oldFile.exists()) {
                        byte[] buffer = new byte[1444];
                        while ((byteread = inStream.read(buffer)) != -1) {
                            bytesum += byteread;
                            fs.write(buffer, 0, byteread);
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
    }

    /**
     * Writes the service's object, whose info key holds a list of name/path entries, wrapped in
     * the framework's success JSON.
     */
    @RequestMapping(value = "/queryTemplate")
    public void queryTemplate(HttpServletRequest request, HttpServletResponse response) {
        String userId = request.getParameter("userId");
        JSONObject obj = pageOfficeService.queryTemplate(userId);
        jsonBuilder.toJson(obj);
        toWrite(jsonBuilder.returnSuccessJson(jsonBuilder.toJson(obj)), request, response);
    }

    /**
     * Stores an uploaded seal image as a Base64 string in the seals table (ImageName, Vcode) and
     * returns "ok". Otherwise it returns an error string starting with Code:ZE000701: 01 when the
     * upload has no original file name, 02 when its content encodes to empty, and 04 when the
     * insert fails, which is also logged. The name is checked before the content.
     */
    @ResponseBody
    @RequestMapping(value = "/addSealImgAndNameInfo")
    public String addSealImgAndNameInfo(JERequestWrapper request, HttpServletResponse response) throws Exception {

        String strErrCode = "Code:ZE000701";
        String strReturn = "";
        //获取元数据
        MultipartFile multipartFile = getDataFromRequest(request);
        String base64Str = Base64.encode(multipartFile.getInputStream());
        //获取到图片对应的名称
        String imgName = multipartFile.getOriginalFilename();
        if (StringUtil.isEmpty(imgName)) {
            strReturn = strErrCode + " 01 印章图片保存失败。失败原因：未获取到图片名称，请输入后重新保存。";
            return strReturn;
        }
        if (StringUtil.isEmpty(base64Str)) {
            strReturn = strErrCode + " 02 印章图片保存失败。失败原因：未获取到上传的图片，请上传后重新保存。";
            return strReturn;
        }
        try {
            DynaBean insertTable = new DynaBean("seals", false);
            insertTable.set("ImageName", imgName);
            insertTable.set("Vcode", base64Str);
            serviceTemplate.insert(insertTable);
            strReturn = "ok";
        } catch (Exception ex) {
            strReturn = strErrCode + "04 印章图片保存失败。";
            logger.error(strReturn + "异常信息如下：", ex);
        }
        return strReturn;
    }

    /**
     * The wrapper must wrap a MultipartHttpServletRequest, or the cast throws ClassCastException.
     * Only the first file posted under field file1 is returned, and an empty list makes get(0)
     * throw IndexOutOfBoundsException.
     */
    private static MultipartFile getDataFromRequest(JERequestWrapper request) throws IOException {
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request.getRequest();
        List<MultipartFile> files = multipartRequest.getFiles("file1");
        if (files != null && files.isEmpty()) {
        }
        MultipartFile multipartFile = files.get(0);
        multipartFile.getName();
        return multipartFile;
    }

    /**
     * Copies the current user's seal picture into the seals table as a blob. The JE_SYS_SEAL row
     * created by that user supplies SEAL_TP, and its second '*'-separated part is the stored file
     * path, read through jeFileManager. The stream is closed and the JDBC resources are released
     * in finally, and a SQLException is printed and rethrown.
     */
    @RequestMapping(value = "/refreshSigned")
    public void refreshSigned(HttpServletRequest request, HttpServletResponse response) throws IOException, SQLException {
        String userId = SecurityUserHolder.getCurrentUser().getStr("USERID");
        String userName = "123";
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        df.format(new Date());// new Date()为获取当前系统时间
        takeId();
        DynaBean seal = serviceTemplate.selectOne("JE_SYS_SEAL", "AND SY_CREATEUSERID = '" + escapeSql(userId) + "'");
        String imgPath = seal.getStr("SEAL_TP");
        jeFileManager.readFile(imgPath.split("\\*")[1], "PROJECT");
        InputStream in = jeFileManager.readFileIo(imgPath.split("\\*")[1], "PROJECT");

        Connection conn = null;
        PreparedStatement pstm = null;
        try {
            String sql = "insert seals(SealImage) values(?)";//注意修改数据库名
            conn = pcServiceTemplate.getConnection();
            pstm = conn.prepareStatement(sql);
            pstm.setBlob(1, in);
            pstm.execute();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        } finally {
            IOUtils.closeQuietly(in);
            JdbcUtil.close(null, pstm, conn);
        }
    }

    /**
     * 获取印章id
     */
    private int takeId() {
        // MMdd parses as an int without its leading zero (101 to 1231), and the random part ranges
        // from 100000 to 999999 because Math.random() lies in [0,1). Their sum therefore falls
        // between 100101 and 1001230, with no uniqueness check.
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("MMdd");
        String monthDay = format.format(date);
        int random = (int) ((Math.random() * 9 + 1) * 100000);
        int id = Integer.parseInt(monthDay) + random;
        return id;
    }
}
