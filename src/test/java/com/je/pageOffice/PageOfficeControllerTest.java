/*
 * Integration tests that drive the controllers through MockMvc over the full web application
 * context and check results in the response, the database and files under the web root. setUp
 * empties the four tables used, inserts user U1 and rewrites a sample document, so each test
 * starts from the same state whatever the order. page and open build loadWord requests, and save
 * posts a body shaped like the document client's upload. Many checks compare page lengths,
 * treating a longer page as one with more features switched on.
 */
package com.je.pageOffice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * 各项功能经 web.xml 所加载的 Spring 配置运行，数据库为 MariaDB，Web 根目录为 target/webroot
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("target/webroot")
@ContextConfiguration("classpath:applicationContext.xml")
public class PageOfficeControllerTest {
    private static final String BASE = "/je/product/crm/pageOffice/";
    private static final String DOC = "/JE/data/upload/201911/a.docx";
    private static final File ROOT = new File("target/webroot");
    @Autowired
    private WebApplicationContext wac;
    @Autowired
    private DataSource dataSource;
    private MockMvc mvc;
    private JdbcTemplate db;

    @Before
    public void setUp() throws Exception {
        mvc = MockMvcBuilders.webAppContextSetup(wac).build();
        db = new JdbcTemplate(dataSource);
        for (String table : new String[]{"JE_CORE_ENDUSER", "JE_SYS_REDTOP", "JE_SYS_SEAL", "seals"}) {
            db.update("DELETE FROM " + table);
        }
        db.update("INSERT INTO JE_CORE_ENDUSER VALUES ('U1', '张三')");
        // "document " is 9 bytes, so the sample is 9 × 20 = 180 bytes, and loadsStoredFile expects
        // exactly these bytes back.
        store(DOC, "document ".repeat(20).getBytes());
    }

    private static void store(String path, byte[] data) throws Exception {
        File file = new File(ROOT, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private String call(RequestBuilder request) throws Exception {
        // The response is decoded as UTF-8 so that Chinese text in it compares correctly with the
        // expected strings.
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /** 浏览器打开 loadWord 页面 */
    private String page(String query) throws Exception {
        return call(get(BASE + "loadWord?" + query).header("User-Agent", "Mozilla/5.0"));
    }

    private String open(String query) throws Exception {
        // open fixes the document and user and appends the rest, so open("readOnly=1") requests
        // loadWord?path=/JE/data/upload/201911/a.docx&userId=U1&readOnly=1.
        return page("path=" + DOC + "&userId=U1&" + query);
    }

    @Test
    public void opensOfficeDocumentReadOnly() throws Exception {
        String html = open("readOnly=1");
        assertTrue(html.contains("__VIEWSTATEPOCTRL") && html.contains("application/x-pageoffice-plugin"));
        // readOnly=1 must give a longer page than readOnly=9, which the assertion message reads as
        // the document being opened; the v1.0 path repeats this with a dot in a folder name.
        assertTrue("the document must be opened", html.length() > open("readOnly=9").length());
        String dotted = "path=/JE/data/upload/v1.0/a.docx&userId=U1&readOnly=";
        assertTrue("a dot in a folder name", page(dotted + "1").length() > page(dotted + "9").length());
    }

    @Test
    public void opensForEditingWithSaveAndRevisionButtons() throws Exception {
        String edit = open("readOnly=0");
        // Each step must add markup: editing gives more than read-only, and history=1 adds more on
        // top of editing.
        assertTrue(edit.length() > open("readOnly=1").length());
        assertTrue(open("readOnly=0&history=1").length() > edit.length());
    }

    @Test
    public void opensPdf() throws Exception {
        // No userId is sent, and only the two markers of the PDF page are checked.
        String html = page("path=/JE/data/upload/201911/b.pdf");
        assertTrue(html.contains("__VIEWSTATEPOPCTRL") && html.contains("DBAAE511-A315-4eac-956D-824DD0EBF846"));
    }

    @Test
    public void redHeaderCopiesTemplateAndFillsRegions() throws Exception {
        File copies = new File(ROOT, "/JE/data/upload/pageOffice");
        // The copy folder is cleared first so that listFiles sees only the copy made by this
        // request; if the folder is never created, listFiles returns null and the test fails, and
        // the single copy must hold the template's content.
        FileSystemUtils.deleteRecursively(copies);
        store("/JE/data/upload/201911/mb.doc", "red header template".getBytes());
        String html = open("taohong=1&mbPath=/JE/data/upload/201911/mb.doc");
        assertTrue(html.contains("__VIEWSTATEPODOC"));
        File[] made = copies.listFiles();
        assertEquals(1, made.length);
        assertEquals("red header template", Files.readString(made[0].toPath()));
    }

    @Test
    public void addsSealButtons() throws Exception {
        assertTrue(open("readOnly=0&qianzhang=1").length() > open("readOnly=0").length());
    }

    /** PageOffice 客户端回传的报文：首行后为文件头与前 72 个 base64 字符，其后为其余数据 */
    private static byte[] clientBody(byte[] data) {
        // The 72-character split needs at least 54 bytes of data, because 54 bytes encode to 72
        // base64 characters; 160 bytes give 216 characters, split into 72 + 144, with
        // FileSize="160".
        String b64 = Base64.getEncoder().encodeToString(data);
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<File1 dt:dt=\"bin.base64\" FileName=\"a.docx\" "
                + "LocalFileName=\"a.docx\" HtmlFolder=\"\" FileSize=\"" + data.length + "\">" + b64.substring(0, 72)
                + "\r\n" + b64.substring(72) + "</File1></root>").getBytes();
    }

    private void save(String query, byte[] data) throws Exception {
        // The response is ignored, and the tests check the file on disk instead.
        call(post(BASE + "savefile?" + query).content(clientBody(data)));
    }

    @Test
    public void savesPostedDocument() throws Exception {
        byte[] data = "edited document ".repeat(10).getBytes();
        // "edited document " is 16 bytes, so 160 bytes are saved; the second save, with
        // editType=taoHong, must overwrite the same file with 200 bytes.
        save("path=" + DOC, data);
        assertArrayEquals(data, Files.readAllBytes(new File(ROOT, DOC).toPath()));
        byte[] red = "red header document ".repeat(10).getBytes();
        save("path=" + DOC + "&editType=taoHong", red);
        assertArrayEquals(red, Files.readAllBytes(new File(ROOT, DOC).toPath()));
    }

    @Test
    public void savesNothingForOtherFilesOrOutsideTheWebRoot() throws Exception {
        // Neither a .txt path nor a path that climbs above the root with .. segments may leave a
        // file behind.
        save("path=/JE/data/upload/201911/a.txt", "not an office file ".repeat(10).getBytes());
        assertFalse(new File(ROOT, "/JE/data/upload/201911/a.txt").exists());
        save("path=/../../../outside-root/a.docx", "outside ".repeat(10).getBytes());
        assertFalse(new File(ROOT, "../../../outside-root/a.docx").exists());
    }

    @Test
    public void listsTemplatesOfTheUser() throws Exception {
        // Template values take the form name*path: the part after * becomes path, and a NULL value
        // or one with no * gives an empty path; U2's row is left out, and the rows are expected in
        // insertion order.
        db.update("INSERT INTO JE_SYS_REDTOP VALUES ('红头', 'mb.doc*/JE/mb.doc', 'U1'), ('无文件', NULL, 'U1'), ('无分隔符', 'mb.doc', 'U1'), ('他人', 'x*/x', 'U2')");
        assertEquals("{\"success\":true,\"obj\":{\"info\":[{\"path\":\"/JE/mb.doc\",\"name\":\"红头\"},"
                + "{\"path\":\"\",\"name\":\"无文件\"},{\"path\":\"\",\"name\":\"无分隔符\"}]}}", call(get(BASE + "queryTemplate?userId=U1")));
    }

    @Test
    public void uploadsSealImage() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // A 7-byte image must be answered with ok and stored base64-encoded in Vcode.
        assertEquals("ok", call(multipart(BASE + "addSealImgAndNameInfo").file(new MockMultipartFile("file1", "s.png", null, image))));
        assertEquals(Base64.getEncoder().encodeToString(image), db.queryForObject("SELECT Vcode FROM seals WHERE ImageName = 's.png'", String.class));

        // An empty upload must fail with the error text and add no row, so the count stays at 1.
        String empty = call(multipart(BASE + "addSealImgAndNameInfo").file(new MockMultipartFile("file1", "e.png", null, new byte[0])));
        assertTrue(empty.startsWith("Code:ZE000701 02 印章图片保存失败"));
        assertEquals(1, (int) db.queryForObject("SELECT COUNT(*) FROM seals", Integer.class));
    }

    @Test
    public void refreshesSealImageAsBlob() throws Exception {
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 9, 8, 7};
        store("/JE/data/upload/201911/seal.png", image);
        // The seal row carries the same USERID that SecurityUserHolder returns, so it belongs to
        // the current user, and refreshSigned must store the file's 7 bytes in the SealImage blob.
        db.update("INSERT INTO JE_SYS_SEAL VALUES ('seal.png*/JE/data/upload/201911/seal.png', 'I6cbIm7ZERrg9T6Ifme')");
        call(get(BASE + "refreshSigned"));
        assertArrayEquals(image, db.queryForObject("SELECT SealImage FROM seals", byte[].class));
    }

    @Test
    public void loadsStoredFile() throws Exception {
        // A non-default storage type still reads from the web root, because JeFileManager ignores
        // it.
        byte[] data = mvc.perform(get("/je/doc/document/doLoadFile?jeFileType=PROJECT&jeFileSaveType=aliyun&path=" + DOC))
                .andReturn().getResponse().getContentAsByteArray();
        assertArrayEquals(Files.readAllBytes(new File(ROOT, DOC).toPath()), data);
    }
}
