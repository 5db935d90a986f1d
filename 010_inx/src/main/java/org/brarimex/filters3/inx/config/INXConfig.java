/*
 * Holds the INX filter's translation switches and character settings. They start from the field
 * defaults and are refreshed by setConfiguration, which merges a user configuration into the
 * system one and then reads each key, using the current field value as the fallback. Getters and
 * the two setters expose the values. A later setConfiguration keeps a setter's value only when the
 * merged configuration lacks that key.
 */
package org.brarimex.filters3.inx.config;

import org.apache.commons.configuration.Configuration;
import org.brarimex.foundation3.configuration.SystemConfigurable;

public class INXConfig extends SystemConfigurable {
    public static final String CONFIG_TRANSLATE_VARIABLES = "converter.inx.translateVariables";
    public static final String CONFIG_TRANSLATE_TOC = "converter.inx.translateTOC";
    public static final String CONFIG_TRANSLATE_TOPIC = "converter.inx.translateindextitletext";
    public static final String CONFIG_TRANSLATE_HIDDEN_LAYERS = "converter.inx.translateHiddenLayers";
    public static final String CONFIG_SKIP_LAYERS = "converter.inx.skiplayers";
    public static final String CONFIG_CELL_BREAK_CHARS = "converter.inx.cellBreakChars";
    public static final String CONFIG_CELL_PLACABLE_CHARS = "converter.inx.cellPlacableChars";
    public static final String CONFIG_SEGMENT_BREAK_CHARS = "converter.inx.segmentBreakChars";
    public static final String CONFIG_SEGMENT_PLACABLE_CHARS = "converter.inx.segmentPlacableChars";
    public static final String CONFIG_NON_TRANSLATABLE_CHARS = "converter.inx.nonTranslatableChars";

    /**
     * Each default stands until setConfiguration runs. After that, every read passes the current
     * value as its fallback, so a key missing from the merged configuration leaves the field
     * unchanged.
     */
    private boolean translateVariables = false;
    private boolean translateTOC = false;
    private boolean translateTopic = false;
    private boolean translateHiddenLayers = false; 
    private String skipLayers = "";
    
    /**
     * The character settings list alternatives separated by |, the same joiner setConfiguration
     * uses when it adds to the tag pattern. cellPlacableChars, for example, holds U+2029 and
     * U+2028.
     */
    private String cellBreakChars = "\t";
    private String cellPlacableChars = "\u2029|\u2028";
    private String segmentBreakChars = "\u2029|\t";
    private String segmentPlacableChars = "\u2028";
    private String nonTranslatableChars = "";
    /**
     * setConfiguration always puts this at the front of nonTranslatableChars, and no setter
     * changes it.
     */
    private String requiredNonTranslatableChars = "</?[^>]*?/?>"; // any tags.

    
	/**
     * Default for standalone use;
     */
    public INXConfig() {
        super("properties/inx/inxfilter.properties");
    }

    /**
     * For embedded use
     * 
     * @param systemConfig
     */
    public INXConfig(Configuration systemConfig) {
        super(systemConfig);
    }

    @Override
    public void setConfiguration(Configuration userConfig) {
        // The merged configuration is stored as the system configuration before any field is read
        // from it, so getSystemConfig afterwards reflects the merge.
        Configuration config = mergeConfigs(userConfig);
        setSystemConfiguration(config);

        this.translateVariables = config.getBoolean(CONFIG_TRANSLATE_VARIABLES, this.translateVariables);
        this.translateTOC = config.getBoolean(CONFIG_TRANSLATE_TOC, this.translateTOC);
        // translateTopic comes from the translateindextitletext key, not from a key named after
        // the field.
        this.translateTopic = config.getBoolean(CONFIG_TRANSLATE_TOPIC, this.translateTopic);

        this.cellBreakChars = config.getString(CONFIG_CELL_BREAK_CHARS, this.cellBreakChars);
        this.cellPlacableChars = config.getString(CONFIG_CELL_PLACABLE_CHARS, this.cellPlacableChars);
        this.segmentBreakChars = config.getString(CONFIG_SEGMENT_BREAK_CHARS, this.segmentBreakChars);
        this.segmentPlacableChars = config.getString(CONFIG_SEGMENT_PLACABLE_CHARS, this.segmentPlacableChars);
        // A user value is appended after the tag pattern as one more alternative: \d+ gives
        // </?[^>]*?/?>|\d+. A null or empty result leaves only the tag pattern. On the first call
        // the fallback is the empty default, so a missing key also lands in the else branch.
        if (config.getString(CONFIG_NON_TRANSLATABLE_CHARS, this.nonTranslatableChars) != null && !config.getString(CONFIG_NON_TRANSLATABLE_CHARS, this.nonTranslatableChars).isEmpty()) {
            this.nonTranslatableChars = this.requiredNonTranslatableChars + "|" + config.getString(CONFIG_NON_TRANSLATABLE_CHARS, this.nonTranslatableChars);
        } else {
            this.nonTranslatableChars = this.requiredNonTranslatableChars;
        }
        this.translateHiddenLayers = config.getBoolean(CONFIG_TRANSLATE_HIDDEN_LAYERS, this.translateHiddenLayers);
        this.skipLayers = config.getString(CONFIG_SKIP_LAYERS, this.skipLayers);
    }


	public boolean isTranslateVariables() {
        return translateVariables;
    }

    public boolean isTranslateTOC() {
        return translateTOC;
    }

    public boolean isTranslateTopic() {
        return translateTopic;
    }


	public String getCellBreakChars() {
        return this.cellBreakChars;
    }


	public String getCellPlacableChars() {
        return this.cellPlacableChars;
    }


	public String getSegmentBreakChars() {
        return this.segmentBreakChars;
    }


	public String getSegmentPlacableChars() {
        return this.segmentPlacableChars;
    }


	public String getNonTranslatableChars() {
        return this.nonTranslatableChars;
    }


	public boolean getTranslateHiddenLayers() {
        return this.translateHiddenLayers;
    }

    /**
     * This value holds until a later setConfiguration call whose merged configuration contains the
     * translateHiddenLayers key.
     */
    public void setTranslateHiddenLayers(boolean translateHiddenLayers) {
        this.translateHiddenLayers = translateHiddenLayers;
    }


	/**
	 * Returns skipLayers, which setConfiguration reads from the skiplayers key. setLayers replaces
	 * it until a later setConfiguration finds that key.
	 */
	public String getLayers() {
        return this.skipLayers;
    }

    public void setLayers(String layers) {
        this.skipLayers = layers;
    }

    /**
     * Returns whatever was last stored through setSystemConfiguration; after setConfiguration that
     * is the merged configuration.
     */
    public Configuration getSystemConfig() {
        return getSystemConfiguration();
    }
}
