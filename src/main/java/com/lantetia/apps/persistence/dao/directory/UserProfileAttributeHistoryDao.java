/*
 * Declares creation and paged reading of profile attribute history. It also offers a helper that
 * flattens a Gson JSON value into display text. A status primitive is read as a plain string, and
 * an object gives its name. An array gives a comma-joined list of names, or of labels for role
 * fields.
 */
package com.lantetia.apps.persistence.dao.directory;

import com.lantetia.apps.persistence.entity.directory.UserProfileAttributeHistory;
import com.lantetia.apps.vo.UserHistoryVo;
import com.lantetia.apps.vo.UserProfileAttributeHistoryVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface UserProfileAttributeHistoryDao<T extends UserProfileAttributeHistory> {

	T create(Long companyId, UserProfileAttributeHistoryVo profileAttributeHistoryVo);

	Page<UserHistoryVo> getHistory(Long companyId, Long userProfileAttrId, Long profileAttrId, Pageable pageable);

    /**
     * Any element that is neither an object nor an array, apart from a status primitive, returns
     * the empty string. Array items that are not objects are skipped.
     */
    static String getAttributeValueByFieldName (JsonElement element, String fieldName){
        String valStr = "";
		int count =0;
        if(fieldName.equals("status") && element.isJsonPrimitive()){
			valStr = element.getAsString();
		} else {
			if (element.isJsonObject()) {
				JsonObject valObj = (JsonObject) element;
				// toString gives the JSON form of the name, so every double quote is removed,
				// including any quotes inside the value itself.
				valStr = valObj.get("name").toString().replace("\"", "");
			} else if (element.isJsonArray()) {
				
				for (JsonElement obj : (JsonArray) element) {
					if (obj.isJsonObject()) {
						JsonObject valObj = (JsonObject) obj;
						// count tracks the objects already taken, so commas go only between items:
						// [{name:A},{name:B}] gives "A,B".
						if(count == 0) {
							if(fieldName.equals("roles") || fieldName.equals("role")) {
								valStr = valObj.get("label").toString().replace("\"", "");
							} else {
								valStr = valObj.get("name").toString().replace("\"", "");
							}
						} else {
							String tmpStr = "";
							if(fieldName.equals("roles") || fieldName.equals("role")) {
								tmpStr = valObj.get("label").toString().replace("\"", "");
							} else {
								tmpStr = valObj.get("name").toString().replace("\"", "");
							}
							valStr = valStr +","+ tmpStr;
						}
						count ++;
					}
				}
			}
		}
        return valStr;
    }
}
