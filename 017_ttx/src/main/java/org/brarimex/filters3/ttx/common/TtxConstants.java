/*
 * Collects names used in TTX documents: format version strings and their integer codes, element
 * and attribute names from the TRADOStag root down to Tu and Tuv, and some fixed attribute values.
 * As interface fields they are implicitly public, static and final, so classes can use them by
 * qualified name or by implementing the interface.
 */
package org.brarimex.filters3.ttx.common;

/**
 * Constants for ttx files.
 */
public interface TtxConstants
{
   // Format versions
    String TTX_10            = "1.0";
    String TTX_20            = "2.0";
    String TTX_DTD_10        = "TODO";
    String TTX_DTD_20        = "TODO";
    /**
     * Integer codes that pair by name with TTX_10 and TTX_20.
     */
    int    TTX_VERSION_10    = 100;
    int    TTX_VERSION_20    = 200;

    String ROOTELEMENT        = "TRADOStag";
    String VERSION            = "Version";
    String FRONTMATTER        = "FrontMatter";
    String TOOLSETTINGS       = "ToolSettings";
    String CREATIONDATE       = "CreationDate";
    String CREATIONTOOL       = "CreationTool";
    String CREATIONTOOLVERSION= "CreationToolVersion";
    String USERSETTINGS       = "UserSettings";
    String DATATYPE           = "DataType";
    String O_ENCODING         = "O-Encoding";
    String SETTINGSNAME       = "SettingsName";
    String SETTINGSPATH       = "SettingsPath";
    String SETTINGSRELATIVEPATH = "SettingsRelativePath";
    String SOURCELANGUAGE     = "SourceLanguage";
    String TARGETLANGUAGE     = "TargetLanguage";
    String TARGETDEFAULTFONT  = "TargetDefaultFont";
    String SOURCEDOCUMENTPATH = "SourceDocumentPath";
    String PLUGININFO         = "PlugInInfo";
    String BODY               = "Body";
    String RAW                = "Raw";
    String DF                 = "df";
    String UT                 = "ut";
    String TU                 = "Tu";
    String TUV                = "Tuv";
    String LANG               = "Lang";

    // ut properties
    String CLASS              = "Class";
    /**
     * CLASS_PI, STYLE_EXTERNAL, TYPE_START and TYPE_END are values for the Class, Style and Type
     * properties of a ut element.
     */
    String CLASS_PI           = "procinstr";
    String STYLE              = "Style";
    String STYLE_EXTERNAL     = "external";
    String DISPLAYTEXT        = "DisplayText";
    String TYPE               = "Type";
    String TYPE_START         = "start";
    String TYPE_END           = "end";

    // tuv properties
    String LEFTEDGE           = "LeftEdge";
    String RIGHTEDGE          = "RightEdge";
    /**
     * EDGE_SPLIT and EDGE_ANGLE are values for the LeftEdge and RightEdge properties.
     */
    String EDGE_SPLIT         = "split";
    String EDGE_ANGLE         = "angle";
    String MATCHPERCENT       = "MatchPercent";
    String ORIGIN             = "Origin";
}
