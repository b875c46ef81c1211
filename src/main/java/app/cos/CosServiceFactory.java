package app.cos;

import android.content.Context;

import com.tencent.cos.xml.CosXmlSimpleService;

public class CosServiceFactory {

    /** A COS service for the bucket's appId and region, authorised by the temporary upload token. */
    public static CosXmlSimpleService createService(Context context, String appId, String region, String token) {
        return new CosXmlSimpleService(context, appId, region, token);
    }
}
