/*
 * Lists the value kinds that a configuration option can declare.
 */
package org.brarimex.filters3.filterservice;

public enum ConfigurationTypesEnum {
	BOOLEAN, DOUBLE, INT, SHORT, STRING, FONT, FILE;
}
