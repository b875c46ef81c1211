// Stand-in for the Tencent COS XML SDK's upload task: sends the file with one HTTP PUT on a worker
// thread and reports progress, state and the result through the listeners. A plain PUT cannot go on
// from where it stopped, so resume() sends the whole file again. A result that comes before a result
// listener is set is handed to it when it is set.
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.CosXmlSimpleService;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class COSXMLUploadTask {
    private final CosXmlSimpleService service;
    private final String srcPath;
    private final String uploadId;
    private final CosXmlRequest request;
    private volatile TransferState state = TransferState.WAITING;
    private volatile CosXmlProgressListener progressListener;
    private CosXmlResultListener resultListener;
    private TransferStateListener stateListener;
    private volatile Thread worker;
    private HttpURLConnection connection;
    private boolean resultPending;
    private CosXmlResult result;
    private CosXmlClientException clientException;
    private CosXmlServiceException serviceException;

    COSXMLUploadTask(CosXmlSimpleService service, String bucket, String cosPath, String srcPath, String uploadId) {
        this.service = service;
        this.srcPath = srcPath;
        this.uploadId = uploadId;
        this.request = new CosXmlRequest(service.getObjectUrl(bucket, cosPath));
    }

    public String getUploadId() {
        return uploadId;
    }

    public TransferState getTaskState() {
        return state;
    }

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        progressListener = listener;
    }

    public synchronized void setTransferStateListener(TransferStateListener listener) {
        stateListener = listener;
    }

    public synchronized void setCosXmlResultListener(CosXmlResultListener listener) {
        resultListener = listener;
        deliverResult();
    }

    public synchronized void resume() {
        if (worker != null || state == TransferState.COMPLETED || state == TransferState.CANCELED) {
            return;
        }
        if (state != TransferState.WAITING) {
            setState(TransferState.RESUMED_WAITING);
        }
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                put(Thread.currentThread());
            }
        }, "cos-upload");
        worker = thread;
        thread.start();
    }

    public void pause() {
        stop(TransferState.PAUSED);
    }

    public void cancel() {
        stop(TransferState.CANCELED);
    }

    private void stop(TransferState newState) {
        HttpURLConnection conn;
        synchronized (this) {
            if (state == TransferState.COMPLETED || state == TransferState.CANCELED) {
                return;
            }
            worker = null;
            conn = connection;
            connection = null;
            setState(newState);
        }
        if (conn != null) {
            conn.disconnect();
        }
    }

    private void put(Thread self) {
        HttpURLConnection conn = null;
        try {
            File file = new File(srcPath);
            long total = file.length();
            conn = (HttpURLConnection) new URL(request.url).openConnection();
            synchronized (this) {
                if (worker != self) {
                    return;
                }
                connection = conn;
                setState(TransferState.IN_PROGRESS);
            }
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(total);
            if (service.getToken() != null) {
                conn.setRequestProperty("x-cos-security-token", service.getToken());
            }
            try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                byte[] buffer = new byte[64 * 1024];
                long sent = 0;
                int n;
                while ((n = in.read(buffer)) > 0 && worker == self) {
                    out.write(buffer, 0, n);
                    sent += n;
                    CosXmlProgressListener listener = progressListener;
                    if (listener != null) {
                        listener.onProgress(sent, total);
                    }
                }
            }
            int code = conn.getResponseCode();
            if (code / 100 == 2) {
                finish(self, TransferState.COMPLETED, new CosXmlResult(code), null, null);
            } else {
                finish(self, TransferState.FAILED, null, null, new CosXmlServiceException("HTTP " + code + " for " + request.url));
            }
        } catch (IOException e) {
            finish(self, TransferState.FAILED, null, new CosXmlClientException(-1, e.toString()), null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private synchronized void finish(Thread self, TransferState end, CosXmlResult ok,
                                     CosXmlClientException clientError, CosXmlServiceException serviceError) {
        if (worker != self) {
            return;
        }
        worker = null;
        connection = null;
        setState(end);
        result = ok;
        clientException = clientError;
        serviceException = serviceError;
        resultPending = true;
        deliverResult();
    }

    private void deliverResult() {
        if (resultPending && resultListener != null) {
            resultPending = false;
            if (result != null) {
                resultListener.onSuccess(request, result);
            } else {
                resultListener.onFail(request, clientException, serviceException);
            }
        }
    }

    private void setState(TransferState newState) {
        state = newState;
        if (stateListener != null) {
            stateListener.onStateChanged(newState);
        }
    }
}
