// Stand-in for the Tencent COS XML SDK's service (com.tencent.cos.xml): holds the bucket region and
// the temporary token, and the upload tasks started through it. Uploads go by plain HTTP PUT to
// http://<bucket>.cos.<region>.example/<cosPath>.
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.transfer.COSXMLUploadTask;

import java.util.ArrayList;
import java.util.List;

public class CosXmlSimpleService {
    private final String region;
    private final String token;
    private final List<COSXMLUploadTask> tasks = new ArrayList<>();

    public CosXmlSimpleService(Context context, String appId, String region, String token) {
        this.region = region;
        this.token = token;
    }

    public String getObjectUrl(String bucket, String cosPath) {
        return "http://" + bucket + ".cos." + region + ".example/" + (cosPath.startsWith("/") ? cosPath.substring(1) : cosPath);
    }

    public String getToken() {
        return token;
    }

    public synchronized void addTask(COSXMLUploadTask task) {
        tasks.add(task);
    }

    public synchronized void cancelAll() {
        for (COSXMLUploadTask task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }

    /** Forgets the tasks; those still running go on to their end. */
    public synchronized void release() {
        tasks.clear();
    }
}
