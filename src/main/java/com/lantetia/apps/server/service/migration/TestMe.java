/*
 * Turns comment text with bracketed user and team markers into a serialized ADF document, and
 * turns a flat progress-setting JSON into a ProgressSettingsVo with separate self, sub-task and
 * linked-issue sections. It also rewrites the "id" inside the "new" and "old" members of field
 * entries in a JSON "value" array. getComment uses getTokens to cut the text and getMentionId to
 * pull out each marker's id. Both progress converters first install default sections through the
 * set*DefaultObject helpers, then overwrite only what the source asks for. main runs the progress
 * converters over sample inputs and prints the original, parsed and converted forms.
 */
package com.lantetia.apps.server.service.migration;

import com.lantetia.apps.server.rest.migrated.vo.EsProgressVo;
import com.lantetia.apps.server.rest.migrated.vo.ProgressSettingsVo;
import com.lantetia.apps.server.rest.migrated.vo.ProgressSettingsVo.ProgressCalcSetting;
import com.lantetia.apps.util.CustomObjectMapper;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.adf.Document;
import com.atlassian.adf.block.Paragraph;
import com.atlassian.adf.inline.Mention;
import com.atlassian.adf.inline.Text;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance state; every method works only on its arguments, so one instance can serve any
 * number of calls.
 */
public class TestMe {

    /**
     * Markers look like [~id] for a user and [-id] for a team. The lazy group stops at the first
     * closing bracket, so "[~a] [~b]" yields two matches capturing "a" and "b". getComment
     * declares local copies with the same text, so it reads those rather than these fields.
     */
    static final String regexUserMention = "\\[~(.*?)\\]";
    static final String regexTeamMention = "\\[-(.*?)\\]";

    /**
     * Feeds six non-epic and eight epic sample settings through the converters, covering every
     * setting value each converter branches on with both default and custom-field progress and
     * weightage. Each converter prints its own result, and the returned string is discarded.
     */
    public static void main(String[] args) {
        TestMe t = new TestMe();

        String msg = "{\"setting\":3,\"isDefaultProgress\":true,\"progress\":0,\"isEqualWeightage\":true,\"weightage\":0,\"defaultWeightage\":0}";

        String json = t.getNonEpicProgressJson(msg);

        msg = "{\"setting\":3,\"isDefaultProgress\":false,\"progress\":\"10004\",\"isEqualWeightage\":true,\"weightage\":0,\"defaultWeightage\":0}";
        json = t.getNonEpicProgressJson(msg);

        msg = "{\"setting\":1,\"isDefaultProgress\":true,\"progress\":0,\"isEqualWeightage\":true,\"weightage\":0,\"defaultWeightage\":0}";
        json = t.getNonEpicProgressJson(msg);

        msg = "{\"setting\":1,\"isDefaultProgress\":true,\"progress\":0,\"isEqualWeightage\":false,\"weightage\":\"10004\",\"defaultWeightage\":\"1\"}";
        json = t.getNonEpicProgressJson(msg);

        msg = "{\"setting\":1,\"isDefaultProgress\":false,\"progress\":\"10004\",\"isEqualWeightage\":false,\"weightage\":\"10004\",\"defaultWeightage\":\"1\"}";
        json = t.getNonEpicProgressJson(msg);
        
        msg = "{\"setting\":1,\"isDefaultProgress\":false,\"progress\":\"10004\",\"isEqualWeightage\":true,\"weightage\":\"10004\",\"defaultWeightage\":\"1\"}";
        json = t.getNonEpicProgressJson(msg);
        /************************* EPIC PART *********************/
        int i = 0;
        System.out.println("############### no " + i++);
        msg = "{\"setting\":3,\"isDefaultProgress\":true,\"progress\":0,\"isEqualWeightage\":true,\"weightage\":0,\"defaultWeightage\":0}";
        json = t.getEpicProgressJson(msg);

        System.out.println("############### no " + i++);
        msg = "{\"setting\":3,\"isDefaultProgress\":false,\"progress\":\"10004\",\"isEqualWeightage\":true,\"weightage\":0,\"defaultWeightage\":0}";
        json = t.getEpicProgressJson(msg);

        System.out.println("############### no " + i++);
        msg = "{\"setting\":2,\"isDefaultProgress\":true,\"progress\":0,\"isEqualWeightage\":true,\"weightage\":0,\"defaultWeightage\":0}";
        json = t.getEpicProgressJson(msg);

        System.out.println("############### no " + i++);
        msg = "{\"setting\":2,\"isDefaultProgress\":true,\"progress\":0,\"isEqualWeightage\":false,\"weightage\":\"10004\",\"defaultWeightage\":\"1\"}";
        json = t.getEpicProgressJson(msg);

        System.out.println("############### no " + i++);
        msg = "{\"setting\":2,\"isDefaultProgress\":false,\"progress\":\"10004\",\"isEqualWeightage\":false,\"weightage\":\"10004\",\"defaultWeightage\":\"1\"}";
        json = t.getEpicProgressJson(msg);

        System.out.println("############### no " + i++);
        msg = "{\"setting\":1,\"isDefaultProgress\":true,\"progress\":0,\"isEqualWeightage\":true,\"weightage\":0,\"defaultWeightage\":0}";
        json = t.getEpicProgressJson(msg);

        System.out.println("############### no " + i++);
        msg = "{\"setting\":1,\"isDefaultProgress\":true,\"progress\":0,\"isEqualWeightage\":false,\"weightage\":\"10004\",\"defaultWeightage\":\"5\"}";
        json = t.getEpicProgressJson(msg);

        System.out.println("############### no " + i++);
        msg = "{\"setting\":1,\"isDefaultProgress\":false,\"progress\":\"10004\",\"isEqualWeightage\":true,\"weightage\":0,\"defaultWeightage\":0}";
        json = t.getEpicProgressJson(msg);
    }

    /**
     * Builds one paragraph from the tokens in order. A user marker becomes a mention made from the
     * constant "1" and the captured id. A team marker becomes a mention made from the id and "Team
     * " plus the id, tagged with mentionType "team". Anything else is kept as plain text. A null
     * message is treated as an empty one.
     */
    public String getComment(String oldMessage, ActiveObjects ao) {
        String regexUserMention = "\\[~(.*?)\\]";
        String regexTeamMention = "\\[-(.*?)\\]";
        String newMessage = "";
        oldMessage = oldMessage != null ? oldMessage : "";
        String[] tokens = getTokens(oldMessage);

        Document message = Document.create();

        Paragraph paragraph = Paragraph.paragraph();
        for (String token : tokens) {
            // matches requires the whole token to be a single marker, so text that merely contains
            // a bracket pair stays plain; getTokens is what isolates markers as whole tokens.
            if (token.matches(regexUserMention)) {
                String key = getMentionId(token, regexUserMention);
                paragraph.add(Mention.mention("1", key));
            } else if (token.matches(regexTeamMention)) {
                String teamIdStr = getMentionId(token, regexTeamMention);
                Mention m = Mention.mention(teamIdStr, "Team "+teamIdStr);
                m.attribute("mentionType", "team");
                paragraph.add(m);
            } else {
                paragraph.add(Text.of(token));
            }
        }
        message.add(paragraph);

        newMessage = CustomObjectMapper.getJson(message);
        return newMessage;

    }

    /**
     * Returns the first capture group of the first match, or an empty string when nothing matches;
     * for "[-42]" with the team pattern that is "42". MULTILINE only changes ^ and $, which
     * neither pattern uses.
     */
    private String getMentionId(String str, String exp) {
        Pattern pattern = Pattern.compile(exp, Pattern.MULTILINE);
        // Create a matcher with an input string
        Matcher matcher = pattern.matcher(str);
        String matchedId = "";
        boolean matchFound = matcher.find();
        if (matchFound) {
            matchedId = matcher.group(1);
        }
        return matchedId;
    }

    /**
     * Splits at zero-width positions, a look-behind for the end of a marker and a look-ahead for
     * its start, so no characters are removed and each marker is meant to become a token of its
     * own between the surrounding text.
     */
    private String[] getTokens(String message) {
        String regex = "\\[(~|-)(.*?)\\]";
        return message.split("((?<=\\[(~|-)(.*?)\\])|(?=\\[(~|-)(.*?)\\]))");
    }

    /**
     * Parses the input as an object and hands each object inside its "value" array to
     * updateIdsInJson, which edits it in place, so the final toString carries the new ids. If
     * "value" is missing or not an array, the input comes back re-serialized but otherwise
     * unchanged. Any exception, including input that is not a JSON object, is swallowed, and null
     * is then printed and returned.
     */
    private String getModifiedValueJson(String jsonString) {
        String json = null;
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(jsonString).getAsJsonObject();

            if (jsonObject != null) {
                JsonElement value = jsonObject.get("value");
                if (value != null) {
                    if (value.isJsonArray()) {
                        JsonArray values = value.getAsJsonArray();
                        for (JsonElement jsonElement : values) {
                            if (jsonElement != null) {
                                if (jsonElement.isJsonObject()) {
                                    JsonObject fldObject = jsonElement.getAsJsonObject();
                                    updateIdsInJson(fldObject);
                                }
                            }
                        }
                    }
                }
            }
            json = jsonObject.toString();
        } catch (Exception e) {
        }
        System.out.println(json);
        return json;
    }

    /**
     * Dispatches on the "field" name: only "designation", "manager", "role" and "teams" are
     * touched, and for each both "new" and "old" are rewritten. Other names, or an entry without
     * "field", pass through unchanged.
     */
    private void updateIdsInJson(JsonObject fldObject) {
        if (fldObject.get("field") != null) {
            String fieldName = fldObject.get("field").getAsString();
            if (fieldName.equals("designation")) {
                changeDesignationId(fldObject.get("new"));
                changeDesignationId(fldObject.get("old"));
            } else if (fieldName.equals("manager")) {
                changeManagerId(fldObject.get("new"));
                changeManagerId(fldObject.get("old"));
            } else if (fieldName.equals("role")) {
                changeRoleId(fldObject.get("new"));
                changeRoleId(fldObject.get("old"));
            } else if (fieldName.equals("teams")) {
                changeTeamId(fldObject.get("new"));
                changeTeamId(fldObject.get("old"));
            }
        }
    }

    /**
     * Acts only when the value is an object. "id" is read as a long before it is replaced, so an
     * object without an "id", or with a non-numeric one, throws here and getModifiedValueJson ends
     * up returning null.
     */
    private void changeDesignationId(JsonElement entry) {
        if (entry != null) {
            if (entry.isJsonObject()) {
                JsonObject newObj = entry.getAsJsonObject();
                long oldId = newObj.get("id").getAsLong();
                long newId = 2;
                newObj.addProperty("id", newId);
            }
        }
    }

    /**
     * Same handling as changeDesignationId, applied to the manager value.
     */
    private void changeManagerId(JsonElement entry) {
        if (entry != null) {
            if (entry.isJsonObject()) {
                JsonObject newObj = entry.getAsJsonObject();
                long oldId = newObj.get("id").getAsLong();
                long newId = 2;
                newObj.addProperty("id", newId);
            }
        }
    }

    /**
     * Same handling as changeDesignationId, applied to the role value.
     */
    private void changeRoleId(JsonElement entry) {
        if (entry != null) {
            if (entry.isJsonObject()) {
                JsonObject newObj = entry.getAsJsonObject();
                long oldId = newObj.get("id").getAsLong();
                long newId = 2;
                newObj.addProperty("id", newId);
            }
        }
    }

    /**
     * Teams are an array, so the "id" of each object element is replaced; a non-array value and
     * non-object elements are skipped.
     */
    private void changeTeamId(JsonElement entry) {
        if (entry != null) {
            if (entry.isJsonArray()) {
                JsonArray teams = entry.getAsJsonArray();
                for (JsonElement jsonElement : teams) {
                    if (jsonElement != null) {
                        if (jsonElement.isJsonObject()) {
                            JsonObject newObj = jsonElement.getAsJsonObject();
                            long oldId = newObj.get("id").getAsLong();
                            long newId = 2;
                            newObj.addProperty("id", newId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Self and sub-task defaults are filled before parsing, so a parse failure, which is caught
     * silently, still returns a complete default object. Setting 3 configures self, setting 1
     * enables sub-tasks, and any other value keeps the defaults. For example, setting 3 with
     * isDefaultProgress false and progress "10004" gives self progressType 2 and
     * progressCustomFldId "10004", while sub-tasks stay disabled and the weightage inputs are
     * ignored.
     */
    private String getNonEpicProgressJson(String json) {
        ProgressSettingsVo settingVo = new ProgressSettingsVo();
        setSelfDefaultObject(settingVo);
        setSubTasksDefaultObject(settingVo);
        try {
            EsProgressVo esProgress = CustomObjectMapper.getObject(json, EsProgressVo.class);
            System.out.println("\n### Original json \n" + json);
            System.out.println("### In class values \n" + esProgress);
            if (esProgress.getSetting() == 3) {
                if (!esProgress.isDefaultProgress()) {
                    settingVo.getSelf().setProgressType(2);
                    settingVo.getSelf().setProgressCustomFldId(esProgress.getProgress());
                }
            } else if (esProgress.getSetting() == 1) {
                settingVo.getSubTasks().setEnabled(true);
                // Weightage and progress are decided independently. With isEqualWeightage true the
                // WBS defaults stay, while a non-default progress still switches the progress
                // source, as in the last non-epic sample.
                if (!esProgress.isEqualWeightage()) {
                    settingVo.getSubTasks().setWeightageType(2);
                    settingVo.getSubTasks().setWeightageCustomFldId(esProgress.getWeightage());
                    settingVo.getSubTasks().setDefaultWeightage(esProgress.getDefaultWeightage());
                }
                if (!esProgress.isDefaultProgress()) {
                    settingVo.getSubTasks().setProgressType(2);
                    settingVo.getSubTasks().setProgressCustomFldId(esProgress.getProgress());
                }
            }
        } catch (Exception e) {

        }
        // The settings object is serialized twice, once for this log line and once for the return
        // value.
        System.out.println("###Converted json \n" + CustomObjectMapper.getJson(settingVo));
        return CustomObjectMapper.getJson(settingVo);
    }

    /**
     * Same flow as getNonEpicProgressJson, with a third, linked-issue section. Setting 2
     * configures linked issues the way setting 1 configures sub-tasks in the non-epic case.
     * Setting 1 enables both sections but copies weightage and progress only into sub-tasks. So
     * with isDefaultProgress false and progress "10004", sub-tasks get progressType 2 and field
     * "10004", while linked issues stay at progressType 1 and "0".
     */
    private String getEpicProgressJson(String json) {
        ProgressSettingsVo settingVo = new ProgressSettingsVo();
        setSelfDefaultObject(settingVo);
        setSubTasksDefaultObject(settingVo);
        setIssuesDefaultObject(settingVo);
        try {
            EsProgressVo esProgress = CustomObjectMapper.getObject(json, EsProgressVo.class);
            System.out.println("\n### Original json \n" + json);
            System.out.println("### In class values \n" + esProgress);
            if (esProgress.getSetting() == 3) {
                if (!esProgress.isDefaultProgress()) {
                    settingVo.getSelf().setProgressType(2);
                    settingVo.getSelf().setProgressCustomFldId(esProgress.getProgress());
                }
            }
            // if LINKED ISSUES
            else if (esProgress.getSetting() == 2) {
                settingVo.getLinkedIssues().setEnabled(true);
                if (!esProgress.isEqualWeightage()) {
                    settingVo.getLinkedIssues().setWeightageType(2);
                    settingVo.getLinkedIssues().setWeightageCustomFldId(esProgress.getWeightage());
                    settingVo.getLinkedIssues().setDefaultWeightage(esProgress.getDefaultWeightage());
                }
                if (!esProgress.isDefaultProgress()) {
                    settingVo.getLinkedIssues().setProgressType(2);
                    settingVo.getLinkedIssues().setProgressCustomFldId(esProgress.getProgress());
                }
            } else if (esProgress.getSetting() == 1) {
                settingVo.getSubTasks().setEnabled(true);
                settingVo.getLinkedIssues().setEnabled(true);
                if (!esProgress.isEqualWeightage()) {
                    settingVo.getSubTasks().setWeightageType(2);
                    settingVo.getSubTasks().setWeightageCustomFldId(esProgress.getWeightage());
                    settingVo.getSubTasks().setDefaultWeightage(esProgress.getDefaultWeightage());
                }
                if (!esProgress.isDefaultProgress()) {
                    settingVo.getSubTasks().setProgressType(2);
                    settingVo.getSubTasks().setProgressCustomFldId(esProgress.getProgress());
                }
            }
        } catch (Exception e) {

        }
        System.out.println("###Converted json \n" + CustomObjectMapper.getJson(settingVo));
        return CustomObjectMapper.getJson(settingVo);
    }

    /*
     * progressType = Progress Calculation Type: SELF_CALC_PROGRESS = 1;
     * STATIC_PROGRESS = 2; [1:SELF_CALC_PROGRESS, 2:STATIC_PROGRESS]
     * weightageType = Weightage Type: WBS = 1; CUSTOM_FIELD = 2; [1:WBS,
     * 2:CUSTOM_FIELD]
     */
    private void setSelfDefaultObject(ProgressSettingsVo settingVo) {
        // Installs a fresh self section so values from an earlier object never carry over:
        // enabled, progress type 1, and weightage fields explicitly null, unlike the "0" strings
        // the other sections use. progressCustomFldId is left as a new ProgressCalcSetting has it.
        settingVo.setSelf(new ProgressCalcSetting());
        settingVo.getSelf().setEnabled(true);
        settingVo.getSelf().setProgressType(1);
        settingVo.getSelf().setDefaultWeightage(null);
        settingVo.getSelf().setWeightageType(null);
        settingVo.getSelf().setWeightageCustomFldId(null);
    }

    /**
     * Sub-tasks start disabled, with type 1 for both progress and weightage and "0" for every id
     * and weight string; the converters enable the section and replace these values only when the
     * source asks.
     */
    private void setSubTasksDefaultObject(ProgressSettingsVo settingVo) {
        settingVo.setSubTasks(new ProgressCalcSetting());
        settingVo.getSubTasks().setEnabled(false);
        settingVo.getSubTasks().setProgressType(1);
        settingVo.getSubTasks().setWeightageType(1);
        settingVo.getSubTasks().setDefaultWeightage("0");
        settingVo.getSubTasks().setWeightageCustomFldId("0");
        settingVo.getSubTasks().setProgressCustomFldId("0");
    }

    /**
     * Linked-issue defaults mirror the sub-task ones. Only getEpicProgressJson installs them, so
     * non-epic output leaves this section as a new ProgressSettingsVo has it.
     */
    private void setIssuesDefaultObject(ProgressSettingsVo settingVo) {
        settingVo.setLinkedIssues(new ProgressCalcSetting());
        settingVo.getLinkedIssues().setEnabled(false);
        settingVo.getLinkedIssues().setProgressType(1);
        settingVo.getLinkedIssues().setWeightageType(1);
        settingVo.getLinkedIssues().setDefaultWeightage("0");
        settingVo.getLinkedIssues().setWeightageCustomFldId("0");
        settingVo.getLinkedIssues().setProgressCustomFldId("0");
    }
}
