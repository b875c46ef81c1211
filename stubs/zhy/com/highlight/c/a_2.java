// Stand-in for the HighLight guide library (zhy, obfuscated names): its callback interfaces.
package zhy.com.highlight.c;

public interface a_2 {
    /** Called when the guide overlay is tapped. */
    interface a_3 {
        void a();
    }
}
