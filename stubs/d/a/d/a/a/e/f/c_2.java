// Stand-in for an obfuscated Alipay security SDK class: the result of a device data report.
package d.a.d.a.a.e.f;

public class c_2 {
}
