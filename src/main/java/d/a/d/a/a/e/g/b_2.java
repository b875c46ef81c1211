/*
 * The first call to b with a non-null context builds the static b through e_2.a and one shared
 * instance. Later calls return that instance and ignore their arguments. a(d_2) wraps the input as
 * a DataReportRequest for b.a and converts the reply to c_2.
 */
package d.a.d.a.a.e.g;

import android.content.Context;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;

import d.a.d.a.a.e.e_2;
import d.a.d.a.a.e.f.c_2;
import d.a.d.a.a.e.f.d_2;

import org.json.JSONException;

public class b_2 implements a_2 {

    private static d.a.d.a.a.e.a_2 b;
    private static a_2 a;

    public static a_2 b(Context context, String bizCode) {
        if (context == null) return null;
        if (a == null) {
            b = e_2.a(context, bizCode);
            a = new b_2();
        }
        return a;
    }

    @Override
    public c_2 a(d_2 input) throws InterruptedException {
        DataReportRequest request = d.a.d.a.a.e.f.b_2.b(input);
        return d.a.d.a.a.e.f.b_2.a(b.a(request));
    }

    @Override
    public boolean a(String bizCode) throws JSONException {
        return b.a(bizCode);
    }
}
