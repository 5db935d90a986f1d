/*
 * Converts between a compact option string and an Apache Commons Configuration. The string holds
 * "key=value" pairs separated by ";" and uses the short keys in the public constants, while the
 * configuration uses filter.xliff.* property names. createConfigurationObject maps each recognised
 * short key to its property name and ignores any others. createConfigurationString writes the four
 * resname lists as comma-joined values, and each of the two boolean flags only when it is true.
 * XliffFilterServiceImpl uses this class to read the extracted-subsegments flag back from a stored
 * configuration.
 */
package org.brarimex.filters3.xliff.utils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xliff.XliffConfigurationConverter;

public class XliffFilterConfigurationConverter
    implements XliffConfigurationConverter {

    public static final String OPTIONS_XLIFF_GROUP_RESNAME_WHITELIST =
        "group-resname-whitelist";

    public static final String OPTIONS_XLIFF_GROUP_RESNAME_BLACKLIST =
        "group-resname-blacklist";

    public static final String OPTIONS_XLIFF_TRANSUNIT_RESNAME_WHITELIST =
        "transunit-resname-whitelist";

    public static final String OPTIONS_XLIFF_TRANSUNIT_RESNAME_BLACKLIST =
        "transunit-resname-blacklist";

    public static final String OPTIONS_XLIFF_HANDLE_EKTRON_REQUIRED =
        "handle-ektron-required";

    public static final String OPTIONS_XLIFF_EXTRACTED_SUBS =
        "extracted-subsegments";

    @Override
    public Configuration createConfigurationObject(
        String configurationString) {
        // A blank string yields null rather than an empty configuration, so callers must check for
        // null.
        if (StringUtils.isBlank(configurationString)) {
            return null;
        }

        BaseConfiguration result = new BaseConfiguration();

        String[] parts = configurationString.split(";");
        for (String part : parts) {
            if (StringUtils.isBlank(part)) {
                continue;
            }

            // A part without "=" gives a one-element array, and reading keyValue[1] for a
            // recognised key then throws ArrayIndexOutOfBoundsException; text after a second "="
            // in a value is dropped.
            String[] keyValue = part.split("=");
            if (OPTIONS_XLIFF_GROUP_RESNAME_WHITELIST.equals(keyValue[0])) {
                // With the default list delimiter of Commons Configuration, a value such as "a,b"
                // is stored as a two-element list, which getStringArray in
                // createConfigurationString reads back item by item.
                result.setProperty("filter.xliff.group.resnames.extract",
                    keyValue[1]);
            }
            else if (OPTIONS_XLIFF_GROUP_RESNAME_BLACKLIST
                .equals(keyValue[0])) {
                result.setProperty("filter.xliff.group.resnames.dontextract",
                    keyValue[1]);
            }
            else if (OPTIONS_XLIFF_TRANSUNIT_RESNAME_WHITELIST
                .equals(keyValue[0])) {
                result.setProperty(
                    "filter.xliff.transunit.resnames.extract", keyValue[1]);
            }
            else if (OPTIONS_XLIFF_TRANSUNIT_RESNAME_BLACKLIST
                .equals(keyValue[0])) {
                result.setProperty(
                    "filter.xliff.transunit.resnames.dontextract", keyValue[1]);
            }
            else if (OPTIONS_XLIFF_HANDLE_EKTRON_REQUIRED.equals(keyValue[0])) {

                result.setProperty("filter.xliff.handle.ektron-required",
                    keyValue[1]);

            }
            else if (OPTIONS_XLIFF_EXTRACTED_SUBS.equals(keyValue[0])) {

                // Unlike the other options, this flag is stored under its short key itself, which
                // is the key XliffFilterServiceImpl reads.
                result.setProperty(OPTIONS_XLIFF_EXTRACTED_SUBS, keyValue[1]);
            }
        }

        return result;
    }

    @Override
    public String createConfigurationString(Configuration configuration) {
        // Sections are written in a fixed order, each ending with ";"; for example, group
        // whitelist [a, b] plus extracted subs gives
        // "group-resname-whitelist=a,b;extracted-subsegments=true;". createConfigurationObject
        // parses that string back to the same properties.
        StringBuffer sb = new StringBuffer();

        List<String> types = Arrays
            .stream(
                configuration.getStringArray("filter.xliff.group.resnames.extract"))
            .collect(Collectors.toList());
        if (types != null && types.size() >= 1) {
            String type = types.get(0);
            // Only the first entry decides whether the list is written; later blank entries still
            // appear, so ["a", ""] becomes "a,".
            if (StringUtils.isNotBlank(type)) {
                sb.append(OPTIONS_XLIFF_GROUP_RESNAME_WHITELIST).append('=');

                for (int i = 0, max = types.size(); i < max; i++) {
                    type = types.get(i);
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(type);
                }
                sb.append(';');
            }
        }

        types = Arrays
            .stream(
                configuration.getStringArray("filter.xliff.group.resnames.dontextract"))
            .collect(Collectors.toList());
        if (types != null && types.size() >= 1) {
            String type = types.get(0);
            if (StringUtils.isNotBlank(type)) {
                sb.append(OPTIONS_XLIFF_GROUP_RESNAME_BLACKLIST).append('=');

                for (int i = 0, max = types.size(); i < max; i++) {
                    type = types.get(i);
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(type);
                }
                sb.append(';');
            }
        }

        types = Arrays
            .stream(configuration
                .getStringArray("filter.xliff.transunit.resnames.extract"))
            .collect(Collectors.toList());
        if (types != null && types.size() >= 1) {
            String type = types.get(0);
            if (StringUtils.isNotBlank(type)) {
                sb.append(OPTIONS_XLIFF_TRANSUNIT_RESNAME_WHITELIST)
                    .append('=');

                for (int i = 0, max = types.size(); i < max; i++) {
                    type = types.get(i);
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(type);
                }
                sb.append(';');
            }
        }

        types = Arrays
            .stream(configuration
                .getStringArray("filter.xliff.transunit.resnames.dontextract"))
            .collect(Collectors.toList());
        if (types != null && types.size() >= 1) {
            String type = types.get(0);
            if (StringUtils.isNotBlank(type)) {
                sb.append(OPTIONS_XLIFF_TRANSUNIT_RESNAME_BLACKLIST)
                    .append('=');

                for (int i = 0, max = types.size(); i < max; i++) {
                    type = types.get(i);
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(type);
                }
                sb.append(';');
            }
        }

        String temp = configuration
            .getString("filter.xliff.handle.ektron-required");

        boolean flag = false;

        // Written only when the stored string parses as true, ignoring case; any other value or a
        // missing key omits the option entirely.
        if (Boolean.parseBoolean(temp)) {
            flag = configuration
                .getBoolean("filter.xliff.handle.ektron-required", false);
        }

        if (flag) {
            sb.append(OPTIONS_XLIFF_HANDLE_EKTRON_REQUIRED).append("=true;");
        }

        String extractedSubs =
            configuration.getString(OPTIONS_XLIFF_EXTRACTED_SUBS);
        // Like the Ektron flag, this is emitted only as "=true"; false is represented by leaving
        // the key out.
        if (Boolean.parseBoolean(extractedSubs)) {
            sb.append(OPTIONS_XLIFF_EXTRACTED_SUBS).append("=true;");
        }

        return sb.toString();
    }
}
