package app.cos;

/**
 * 上传签名接口(FUZHU_SIGN_URL)返回的COS上传参数
 */
public class CosUploadConfig {
    public String appId;
    public String bucket;
    public String region;
    public String token;
    public String taskId;
    public String path;
    public String expireTime;
}
