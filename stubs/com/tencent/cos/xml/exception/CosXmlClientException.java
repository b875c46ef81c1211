// Stand-in for the Tencent COS XML SDK's client-side error (the file or the connection failed).
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {
    public int errorCode;

    public CosXmlClientException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
