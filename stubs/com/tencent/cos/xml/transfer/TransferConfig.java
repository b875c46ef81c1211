// Stand-in for the Tencent COS XML SDK's transfer settings (the defaults; the caller sets none).
package com.tencent.cos.xml.transfer;

public class TransferConfig {
    public static class Builder {
        public TransferConfig build() {
            return new TransferConfig();
        }
    }
}
