/*
 * Names three update commands: add, remove and remove-all.
 */
package org.brarimex.filters3.filterservice;

public enum UpdateCommand {
    ADD,
    REMOVE,
    REMOVEALL;
}
