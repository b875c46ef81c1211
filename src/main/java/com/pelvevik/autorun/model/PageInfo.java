/*
 * Serializable paging state whose total count arrives as text and is turned into a page count on
 * request.
 */
package com.pelvevik.autorun.model;

import java.io.Serializable;

public class PageInfo implements Serializable {

    private static final long serialVersionUID = 7615582259525281021L;

    public String id;
    public String title;
    public int pageNo;
    public int pageSize;
    public String total;
    public String sort;
    public String url;

    public String getPageCount() {
        if (pageSize > 0) {
            int t = 0;
            try {
                t = Integer.parseInt(total);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Ceiling division: total "25" with pageSize 10 gives 2 + 1 = 3. An unparsable total
            // leaves t at 0, which gives "0".
            int c = t / pageSize + (t % pageSize > 0 ? 1 : 0);
            return String.valueOf(c);
        }
        return "0";
    }
}
