// Stand-in for the HighLight guide library (zhy, obfuscated names): tip beside the highlighted view.
package zhy.com.highlight.d;

public abstract class c_2 extends a_2 {
    public c_2(float offset) {
        super(offset);
    }
}
