/*
 * Builds the list of red-header templates a user created. It reads JE_SYS_REDTOP by creator id and
 * returns each row as a name and file path under the JSON key info.
 */
package com.je.pageOffice;

import com.je.core.service.PCDynaServiceTemplate;
import com.je.core.service.PCServiceTemplate;
import com.je.document.service.JeFileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("PageOfficeService")
public class PageOfficeServiceImpl implements PageOfficeService {
    @Autowired
    private PCDynaServiceTemplate serviceTemplate;

    @Autowired
    private PCServiceTemplate pcServiceTemplate;

    @Autowired
    protected JeFileManager jeFileManager;

    @Override
    public JSONObject queryTemplate(String userId) {
        JSONObject obj = new JSONObject();
        // The id goes into a quoted SQL literal after escapeSql doubles any single quotes.
        List<Map> templateRows = serviceTemplate.queryMapBySql("SELECT REDTOP_MC,REDTOP_MBWJ FROM JE_SYS_REDTOP WHERE SY_CREATEUSERID = '" + escapeSql(userId) + "' ");
        ArrayList list = new ArrayList();
        for (Map row : templateRows) {
            HashMap template = new HashMap();
            template.put("name", row.get("REDTOP_MC"));
            try {
                String[] pathArray = row.get("REDTOP_MBWJ").toString().split("\\*");
                template.put("path", pathArray[1]);
            } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
                template.put("path", "");
            }
            list.add(template);
        }
        obj.put("info", list);
        return obj;
    }

    /**
     * 转义SQL字符串常量中的单引号
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static void main(String[] args) {
    }


}
