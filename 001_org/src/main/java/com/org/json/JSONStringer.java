package com.org.json;

import java.io.StringWriter;

/**
 * JSONStringer用于生成JSON字符串, 输出写入StringWriter.
 */
public class JSONStringer extends JSONWriter {

    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer() {
        super(new StringWriter());
    }

    /**
     * 打印字符串方法, 用于返回生成的JSON字符串
     * @return 返回字符串, 未完成时返回null
     */
    @Override
    public String toString() {
        // Returns null until the writer reaches mode 'd', so an unfinished JSON text is never
        // returned.
        return this.mode == 'd' ? this.writer.toString() : null;
    }

}
