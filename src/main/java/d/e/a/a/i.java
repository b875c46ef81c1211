/*
 * Implements both h methods over the map from c(): a() returns its keys and b() looks up one word;
 * both return null without a map.
 */
package d.e.a.a;

import java.util.Map;
import java.util.Set;

public abstract class i implements h {

    @Override
    public Set<String> a() {
        if(c()!=null){
            return c().keySet();
        }else{
            return null;
        }
    }

    @Override
    public String[] b(String word) {
        if(c()!=null){
            return c().get(word);
        }else{
            return null;
        }
    }

    public abstract Map<String,String[] > c();
}
