/*
 * Declares the lookup of a user's red-header templates as JSON.
 */
package com.je.pageOffice;

import net.sf.json.JSONObject;

public interface PageOfficeService {
    JSONObject queryTemplate(String userId);
}
