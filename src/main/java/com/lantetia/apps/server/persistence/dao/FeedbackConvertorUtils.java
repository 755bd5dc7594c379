/*
 * Declares an empty public utility class with no fields or methods.
 */
package com.lantetia.apps.server.persistence.dao;

public class FeedbackConvertorUtils {}
