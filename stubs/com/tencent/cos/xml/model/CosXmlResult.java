// Stand-in for the Tencent COS XML SDK's result: the HTTP status of the PUT.
package com.tencent.cos.xml.model;

public class CosXmlResult {
    public final int httpCode;

    public CosXmlResult(int httpCode) {
        this.httpCode = httpCode;
    }
}
