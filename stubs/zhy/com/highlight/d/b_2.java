// Stand-in for the HighLight guide library (zhy, obfuscated names): tip below the highlighted view.
package zhy.com.highlight.d;

public abstract class b_2 extends a_2 {
    public b_2(float offset) {
        super(offset);
    }
}
