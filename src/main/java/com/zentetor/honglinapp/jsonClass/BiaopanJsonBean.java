/*
 * Mirrors a paged-list envelope in which result carries the paging counters and a list of
 * BiaopanModel entries.
 */
package com.zentetor.honglinapp.jsonClass;

import java.util.ArrayList;

public class BiaopanJsonBean {

    public int status;
    public int code;
    public String msg;
    public Result result;

    /**
     * Non-static inner class, so building one by hand needs an enclosing BiaopanJsonBean instance.
     */
    public class Result {
        public int pageNum;
        public int pageSize;
        public int size;
        public int total;
        public int pages;
        public ArrayList<BiaopanModel> list;
    }

    /**
     * Each entry is a title, three URL strings and pointer_number, which is kept as a string
     * rather than an int.
     */
    public class BiaopanModel {
        public String title;
        public String plate_bg_url;
        public String plate_download_url;
        public String preview_url;
        public String pointer_number;
    }
}
