// Stand-in for the Tencent COS XML SDK's request: the PUT of one object.
package com.tencent.cos.xml.model;

public class CosXmlRequest {
    public final String url;

    public CosXmlRequest(String url) {
        this.url = url;
    }
}
