// Stand-in for an obfuscated Alipay security SDK interface: the device data report service that b_2 implements.
package d.a.d.a.a.e.g;

import d.a.d.a.a.e.f.c_2;
import d.a.d.a.a.e.f.d_2;

import org.json.JSONException;

public interface a_2 {
    c_2 a(d_2 input) throws InterruptedException;

    boolean a(String bizCode) throws JSONException;
}
