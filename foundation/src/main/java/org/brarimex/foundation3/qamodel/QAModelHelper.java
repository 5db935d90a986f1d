package org.brarimex.foundation3.qamodel;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.brarimex.foundation3.xml.XmlParser;
import org.dom4j.Element;

/**
 * Stores a QAModel as XML, &lt;qamodel&gt;&lt;setting name="..." value="..."/&gt;...&lt;/qamodel&gt;,
 * for example in an attribute of a TXML file.
 */
public final class QAModelHelper {
    private QAModelHelper() {
    }

    /**
     * @return the model read from the XML, or null for blank text
     */
    public static QAModel getObjectFromXML(String xml) {
        if (StringUtils.isBlank(xml)) {
            return null;
        }
        QAModel result = new QAModel();
        Element root = XmlParser.parseXml(xml).getRootElement();
        // Only direct setting children of the root are read; the root's name is not checked.
        for (Element setting : root.elements("setting")) {
            // A missing value reads as "". A repeated name keeps its first position and takes the
            // last value.
            result.getSettings().put(setting.attributeValue("name"), setting.attributeValue("value", ""));
        }
        return result;
    }

    /**
     * @return the model as XML, or null for a null model
     */
    public static String export(QAModel model) {
        if (model == null) {
            return null;
        }
        Element root = org.dom4j.DocumentHelper.createElement("qamodel");
        for (Map.Entry<String, String> setting : model.getSettings().entrySet()) {
            // dom4j leaves out an attribute whose value is null, so a null value reads back as "".
            root.addElement("setting").addAttribute("name", setting.getKey()).addAttribute("value", setting.getValue());
        }
        return root.asXML();
    }
}
