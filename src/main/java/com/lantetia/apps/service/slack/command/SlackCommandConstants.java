/*
 * Holds JSON text templates for Slack Block Kit objects: blocks, text objects, inputs, select
 * options and modal labels. Placeholders are String.format specifiers, so a template must go
 * through String.format with its arguments before parsing, in the order given by the %1$s and %2$s
 * positions. Templates without specifiers, such as DIVIDER, TITLE, CLOSE and SUBMIT, can be parsed
 * as they stand.
 */
package com.lantetia.apps.service.slack.command;

public interface SlackCommandConstants {
	
	
	/**
	 * Arguments: image URL, then alt text.
	 */
	public static final String IMAGE ="{\n" + 
			"				\"type\": \"image\",\n" + 
			"				\"image_url\": \"%1$s\",\n" + 
			"				\"alt_text\": \"%2$s\"\n" + 
			"			}";
	
	public static final String DIVIDER = "{\n" + 
			"		\"type\": \"divider\"\n" + 
			"	}";
	public static final String ACTIONS = "{\n" + 
			"		\"type\": \"actions\"\n" + 
			"	}";
	/**
	 * One argument, the mrkdwn text; it lands inside a JSON string, so it must not hold an
	 * unescaped double quote.
	 */
	public static final String SECTION = "{\n" +
			"		\"type\": \"section\",\n" +
			"		\"text\": {\n" +
			"			\"type\": \"mrkdwn\",\n" +
			"			\"text\":  \"%s\"" +
			" 	}\n" +
			"	}";
	/**
	 * A text object rather than a whole block; one argument, the mrkdwn text.
	 */
	public static final String FIELD = "{\n" + 
			"					\"type\": \"mrkdwn\",\n" + 
			"					\"text\": \"%1$s\"\n" + 
			"				}";
	public static final String SECTION_WITHOUT_TEXT = "{\n" + 
			"			\"type\": \"section\"\n" + 
			"        }";
	/**
	 * Sets only the placeholder and has no action_id, unlike INPUT_DATE_PICKER.
	 */
	public static final String DATE_PICKER = "	{\n" + 
			"					\"type\": \"datepicker\",\n" + 
			"					\"placeholder\": {\n" + 
			"						\"type\": \"plain_text\",\n" + 
			"						\"text\": \"%1$s\",\n" + 
			"						\"emoji\": true\n" + 
			"					}\n" + 
			"				}";
	
	/**
	 * Arguments: button label, then the button value; the style is always primary.
	 */
	public static final String BUTTON = "	{\n" + 
			"					\"type\": \"button\",\n" + 
			"					\"style\": \"primary\",\n" + 
			"					\"text\": {\n" + 
			"						\"type\": \"plain_text\",\n" + 
			"						\"text\": \"%1$s\"\n" + 
			"					},\n" + 
			"					\"value\": \"%2$s\"\n" + 
			"				}";
	
	/**
	 * Arguments: block id, then label text; the input element is attached separately through
	 * setElement.
	 */
	public static final String INPUT_BLOCK = "{\n" + 
			"			\"type\": \"input\",\n" + 
			"			\"block_id\": \"%1$s\",\n" + 
			"			\"label\": {\n" + 
			"				\"type\": \"plain_text\",\n" + 
			"				\"text\": \"%2$s\"\n" + 
			"			}\n" + 
			"}";
	
	/**
	 * Arguments: action id, then placeholder; options starts empty and is replaced by the caller.
	 */
	public static final String SELECT = " {\n" + 
			"				\"action_id\": \"%1$s\",\n" + 
			"				\"type\": \"static_select\",\n" + 
			"				\"placeholder\": {\n" + 
			"					\"type\": \"plain_text\",\n" + 
			"					\"text\": \"%2$s\",\n" + 
			"					\"emoji\": true\n" + 
			"				},\n" +
			"                 \"options\": []\n" +
			"        }";
	/**
	 * Same arguments and empty options as SELECT, but typed multi_static_select.
	 */
	public static final String MULTI_SELECT = " {\n" + 
			"				\"action_id\": \"%1$s\",\n" + 
			"				\"type\": \"multi_static_select\",\n" + 
			"				\"placeholder\": {\n" + 
			"					\"type\": \"plain_text\",\n" + 
			"					\"text\": \"%2$s\",\n" + 
			"					\"emoji\": true\n" + 
			"				},\n" +
			"                 \"options\": []\n" +
			"        }";
	
	/**
	 * Arguments: displayed text, then the option value, e.g. "leave_type_7" as built in
	 * ShowLeaveDialogCommand.
	 */
	public static final String CHOICE = "{\n" + 
			"							\"text\": {\n" + 
			"								\"type\": \"plain_text\",\n" + 
			"								\"text\": \"%1$s\",\n" + 
			"								\"emoji\": true\n" + 
			"							},\n" + 
			"							\"value\": \"%2$s\"\n" + 
			"						},";

	
	/**
	 * Fixed modal title; TITLE, CLOSE and SUBMIT take no arguments and are read as plain_text
	 * objects with emoji enabled.
	 */
	public static final String TITLE = "{\n" + 
			"		\"type\": \"plain_text\",\n" + 
			"		\"text\": \"Upraise\",\n" +
			"		\"emoji\": true\n" +
			"	}";
	
	public static final String CLOSE = "{\n" + 
			"		\"type\": \"plain_text\",\n" + 
			"		\"text\": \"Cancel\",\n" +
			"		\"emoji\": true\n" +
			"	}";
	
	
	public static final String SUBMIT = "{\n" + 
			"		\"type\": \"plain_text\",\n" + 
			"		\"text\": \"Submit\",\n" +
			"		\"emoji\": true\n" +
			"	}";
	
	/**
	 * Arguments: action id, then placeholder text.
	 */
	public static final String INPUT_DATE_PICKER = "{\n" + 
			"    \"type\": \"datepicker\",\n" + 
			"    \"action_id\": \"%1$s\",\n" + 
			"    \"placeholder\": {\n" + 
			"      \"type\": \"plain_text\",\n" + 
			"      \"text\": \"%2$s\"\n" + 
			"    }\n" + 
			"  }";
	
	/**
	 * One argument, the action id; multiline input is always on.
	 */
	public static final String MULTI_LINE_TEXT = "{\n" + 
			"        \"type\": \"plain_text_input\",\n" + 
			"        \"multiline\": true,\n" + 
			"        \"action_id\": \"%s\"\n" + 
			"      }";
	/**
	 * One argument, the text of the first section; the rest is fixed: a divider and a section with
	 * a Try me button whose value is request_leave.
	 */
	public static final String LEAVE_ACTION_BLOCK_TEXT = "\n" + 
			"		{\n" + 
			"			\"type\": \"section\",\n" + 
			"			\"text\": {\n" + 
			"				\"type\": \"mrkdwn\",\n" + 
			"				\"text\": \"%1$s\"\n" + 
			"			}\n" + 
			"		},\n" + 
			"		{\n" + 
			"			\"type\": \"divider\"\n" + 
			"		},\n" + 
			"		{\n" + 
			"			\"type\": \"section\",\n" + 
			"			\"text\": {\n" + 
			"				\"type\": \"mrkdwn\",\n" + 
			"				\"text\": \":new:  You can now apply leave via slack. \"\n" + 
			"			},\n" + 
			"			\"accessory\": {\n" + 
			"				\"type\": \"button\",\n" + 
			"				\"text\": {\n" + 
			"					\"type\": \"plain_text\",\n" + 
			"					\"text\": \"Try me\",\n" + 
			"					\"emoji\": true\n" + 
			"				},\n" + 
			"				\"value\": \"request_leave\"\n" + 
			"			}\n" + 
			"		}\n" + 
			"	]";
	
	/**
	 * One argument, the text of the single mrkdwn element in the context block.
	 */
	public static final String CONTEXT="{\n" + 
			"			\"type\": \"context\",\n" + 
			"			\"elements\": [\n" + 
			"				{\n" + 
			"					\"type\": \"mrkdwn\",\n" + 
			"					\"text\": \"%s\"\n" + 
			"				}\n" + 
			"			]\n" + 
			"		}";
}
