// Stand-in for an obfuscated Alipay security SDK class: converts report input to the RPC request
// and the RPC answer to the result (null when there was no answer).
package d.a.d.a.a.e.f;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

public class b_2 {
    public static DataReportRequest b(d_2 input) {
        return input == null ? null : new DataReportRequest();
    }

    public static c_2 a(String response) {
        return response == null ? null : new c_2();
    }
}
