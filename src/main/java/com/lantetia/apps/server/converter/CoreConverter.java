/*
 * An empty public class: it declares no fields, methods or constructors.
 */
package com.lantetia.apps.server.converter;

public class CoreConverter {

}
