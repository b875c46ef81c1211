// Stand-in for an obfuscated Alipay security SDK class: the input of a device data report.
package d.a.d.a.a.e.f;

public class d_2 {
}
