// Stand-in for an obfuscated Alipay security SDK class: the device data report RPC. There is no
// Alipay server here, so a report gets no answer (null) and a static data update does not happen.
package d.a.d.a.a.e;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

public class a_2 {
    public String a(DataReportRequest request) {
        return null;
    }

    public boolean a(String bizCode) {
        return false;
    }
}
