/*
 * Declares a class with no fields, methods or annotations.
 */
package com.lantetia.apps.event.handler;

public class FormReminderEventHandler {
}
