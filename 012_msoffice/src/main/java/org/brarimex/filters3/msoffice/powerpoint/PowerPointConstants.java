package org.brarimex.filters3.msoffice.powerpoint;

public class PowerPointConstants
{
    /**
     * Internal name of the field type used for linked content.
     */
    public static final String EC_LINKED_FIELD_TYPE = "ecLinkedField";

}
