/*
 * Maps the page-type names used in the file, such as "BodyPage", to enum constants through a
 * static lookup table that is filled once when the class loads.
 */
package org.brarimex.filters3.framemaker2;

import java.util.HashMap;
import java.util.Map;

public enum PageType {
    LEFT_MASTER_PAGE,
    RIGHT_MASTER_PAGE,
    OTHER_MASTER_PAGE,
    REFERENCE_PAGE,
    BODY_PAGE,
    HIDDEN_PAGE
    ;

    private static Map<String, PageType> _pageTypeMap;

    static {
        _pageTypeMap = new HashMap<>(6);
        _pageTypeMap.put("LeftMasterPage", PageType.LEFT_MASTER_PAGE);
        _pageTypeMap.put("RightMasterPage", PageType.RIGHT_MASTER_PAGE);
        _pageTypeMap.put("OtherMasterPage", PageType.OTHER_MASTER_PAGE);
        _pageTypeMap.put("ReferencePage", PageType.REFERENCE_PAGE);
        _pageTypeMap.put("BodyPage", PageType.BODY_PAGE);
        _pageTypeMap.put("HiddenPage", PageType.HIDDEN_PAGE);
    }

    /**
     * The lookup is exact and case-sensitive, so an unknown name returns null, and so does null,
     * because HashMap allows null keys and none is stored.
     */
    public static PageType getPageTypeByName(String pageType) {
        return getPageTypeMap().get(pageType);
    }

    private static Map<String, PageType> getPageTypeMap() {
        return _pageTypeMap;
    }

}
