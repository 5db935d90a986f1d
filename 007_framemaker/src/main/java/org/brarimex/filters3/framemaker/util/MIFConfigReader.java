/*
 * Loads the MIF filter settings. The constructor starts from the system configuration of a bundled
 * properties file. setUserConfigurations merges user values into it and copies each key, with its
 * own default, into a MIFConfigBean that callers read through getMIFConfigurations. Until
 * setUserConfigurations runs, the bean holds only its own field defaults. The static
 * getMIFFilterConfigurations needs no instance; it describes each key's type, allowed values and
 * default.
 */
package org.brarimex.filters3.framemaker.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.filters3.filterservice.ConfigurationTypesEnum;
import org.brarimex.filters3.filterservice.ConfigurationValueHolder;
import org.brarimex.filters3.framemaker.Messages;
import org.brarimex.foundation3.configuration.SystemConfigurable;

public class MIFConfigReader extends SystemConfigurable implements MIFConstants {
	private MIFConfigBean configBean;
	private Configuration config;

	public MIFConfigReader( ) {
		super("properties/mif/mif3.properties");
		this.configBean = new MIFConfigBean();
		// Keeps the system configuration so that setConfiguration and getConfiguration have a
		// value before any user settings are merged in.
		this.config = getSystemConfiguration();
	}

	/**
	 * Returns the same bean on every call, so values set by a later setUserConfigurations call are
	 * seen through a reference taken earlier.
	 */
	public MIFConfigBean getMIFConfigurations( ) {
		return configBean;
	}

	public void setUserConfigurations( Configuration userConfig ) {
		// The merged result replaces the stored configuration, and every value below is read from
		// it, not from userConfig alone.
		this.config = mergeConfigs( userConfig );

		// Each default passed to getBoolean matches the default declared for the same key in
		// getMIFFilterConfigurations, so a change to one should be made to the other.
		configBean.setReferencePageTranslatable(
				config.getBoolean( "filters3.mif.TranslateReferencePages", false ) );
		configBean.setMasterPageTranslatable( config
				.getBoolean( "filters3.mif.TranslateMasterPages", false ) );
		configBean.setVariablesTranslatable( config
				.getBoolean( "filters3.mif.TranslateVariables", false ) );
		configBean.setVariablesUsedTranslatable( config
				.getBoolean( "filters3.mif.TranslateUsedVariables", false ) );
		configBean.setCrossRefTranslatable( config
				.getBoolean( "filters3.mif.TranslateCrossReference", true ) );
		configBean.setAutoNumberTranslatable( config
				.getBoolean( "filters3.mif.TranslateAutonumberFormatting", true ) );
		configBean.setHiddenConditionalTextTranslatable(
				config.getBoolean( "filters3.mif.TranslateHiddenConditionalText", false ) );
		configBean.setTabIncluded(
				config.getBoolean( "filters3.mif.IncludedTab", true ) );
		configBean.setHyphenIncluded(
				config.getBoolean( "filters3.mif.IncludedHyphen", false ) );
		configBean.setNonCJKFontReplaceable(
				config.getBoolean( "filters3.mif.ReplaceNonCJKFonts", true ) );
		configBean.setFontMappingEnabled(
				config.getBoolean( "filters3.mif.EnableFontMapping", true ) );

		/*
		 * Marker types to include, given as a comma separated list that may be
		 * wrapped in brackets.
		 */
		if ( config.getProperty( "filters3.mif.IncludedMarkerTypes" ) != null ) {
			// The raw value may be a plain string or an object whose toString is bracketed, as a
			// java.util.List gives, for example "[Index, Comment]".
			String listString = config
					.getProperty( "filters3.mif.IncludedMarkerTypes" )
					.toString();
			// A value that is present but empty gives an empty list, not the Index default, so no
			// marker types are included.
			List<String> list = new ArrayList<String>();
			if ( StringUtils.isNotEmpty( listString ) ) {
				// Brackets are stripped anywhere in the string, not only at its ends.
				listString = listString.replace( "[", "" );
				listString = listString.replace( "]", "" );
				// Worked example: "[Index, Comment,]" becomes "Index, Comment," and splits into
				// "Index", " Comment" and "". Trimming and skipping empty pieces then give [Index,
				// Comment].
				String[] arr = listString.split( "," );
				for ( String marker : arr ) {
					if ( marker != null
							&& StringUtils.isNotEmpty( marker.trim() ) ) {
						list.add( marker.trim() );
					}
				}
			}

			// When the key is absent this branch is skipped, so the bean keeps its lazy Index
			// default or whatever list an earlier call stored.
			configBean.setIncludedMarkerList( list );

			// The index strategy is read only inside the marker branch. If IncludedMarkerTypes is
			// absent, any IndexEntryStrategy value is ignored.
			if ( config.getProperty( "filters3.mif.IndexEntryStrategy" ) != null ) {
				configBean.setIndexMarkerStrategy( config.getString(
						"filters3.mif.IndexEntryStrategy", "Tag" ) );
			}
		}
	}

	public static Map<String, ConfigurationValueHolder> getMIFFilterConfigurations( ) {
		// One list, [true, false], is shared as the allowed values of every boolean entry below.
		ArrayList<Boolean> booleanValues = new ArrayList<Boolean>();
		booleanValues.add( true );
		booleanValues.add( false );

		// A LinkedHashMap keeps the entries in insertion order, so the keys come out in the order
		// they are put here.
		Map<String, ConfigurationValueHolder> result = new LinkedHashMap<String, ConfigurationValueHolder>();
		result.put( "filters3.mif.TranslateMasterPages", new ConfigurationValueHolder(
				ConfigurationTypesEnum.BOOLEAN,
				Messages.getString( "MIFConfigReader.17" ), booleanValues,
				false, false, false ) );
		result.put( "filters3.mif.TranslateReferencePages", new ConfigurationValueHolder(
				ConfigurationTypesEnum.BOOLEAN,
				Messages.getString( "MIFConfigReader.19" ), booleanValues,
				false, false, false ) );
		result.put( "filters3.mif.TranslateVariables", new ConfigurationValueHolder(
				ConfigurationTypesEnum.BOOLEAN,
				Messages.getString( "MIFConfigReader.21" ), booleanValues,
				false, false, false ) );
		result.put( "filters3.mif.TranslateUsedVariables",
				new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
						Messages.getString( "MIFConfigReader.38" ),
						booleanValues, false, false, false ) );
		result.put( "filters3.mif.TranslateCrossReference",
				new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
						Messages.getString( "MIFConfigReader.23" ),
						booleanValues, true, false, false ) );
		result.put( "filters3.mif.TranslateAutonumberFormatting",
				new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
						Messages.getString( "MIFConfigReader.25" ),
						booleanValues, true, false, false ) );
		result.put( "filters3.mif.TranslateHiddenConditionalText", new ConfigurationValueHolder(
				ConfigurationTypesEnum.BOOLEAN,
				Messages.getString( "MIFConfigReader.27" ), booleanValues,
				false, false, false ) );

		// The list stays empty and its default is Index, which matches the list MIFConfigBean
		// builds when none is set.
		ArrayList<String> markerTypes = new ArrayList<String>();

		result.put( "filters3.mif.IncludedMarkerTypes",
				new ConfigurationValueHolder( ConfigurationTypesEnum.STRING,
						Messages.getString( "MIFConfigReader.29" ),
						markerTypes, "Index", false,
						false ) );

		// The choices are Tag and Break, with Tag as the default. Tag is also the bean's fallback
		// for a blank strategy.
		ArrayList<String> indexEntryTypes = new ArrayList<String>();
		indexEntryTypes.add( "Tag" );
		indexEntryTypes.add( "Break" );

		result.put( "filters3.mif.IndexEntryStrategy",
				new ConfigurationValueHolder( ConfigurationTypesEnum.STRING,
						Messages.getString( "MIFConfigReader.30" ),
						indexEntryTypes, "Tag", false, false ) );

		result.put( "filters3.mif.IncludedTab", new ConfigurationValueHolder(
				ConfigurationTypesEnum.BOOLEAN,
				Messages.getString( "MIFConfigReader.32" ), booleanValues, true,
				false, false ) );
		result.put( "filters3.mif.IncludedHyphen", new ConfigurationValueHolder(
				ConfigurationTypesEnum.BOOLEAN,
				Messages.getString( "MIFConfigReader.34" ), booleanValues,
				false, false, false ) );
		result.put( "filters3.mif.ReplaceNonCJKFonts",
				new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
						Messages.getString( "MIFConfigReader.36" ),
						booleanValues, true, false, false ) );
		result.put( "filters3.mif.EnableFontMapping",
				new ConfigurationValueHolder( ConfigurationTypesEnum.BOOLEAN,
						Messages.getString( "MIFConfigReader.40" ),
						booleanValues, true, false, false ) );

		return result;
	}

	/**
	 * Replaces the stored configuration only. The bean keeps its current values until
	 * setUserConfigurations is called again.
	 */
	public void setConfiguration( Configuration config ) {
		this.config = config;
	}

	public Configuration getConfiguration( ) {
		return this.config;
	}
}
