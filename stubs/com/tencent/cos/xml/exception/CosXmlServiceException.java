// Stand-in for the Tencent COS XML SDK's server-side error (the server refused the upload).
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {
    public CosXmlServiceException(String message) {
        super(message);
    }
}
