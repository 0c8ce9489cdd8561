/*
 * Stand-in for the page-collection setting of the Umeng analytics SDK (com.umeng.umsdk:common),
 * whose served AAR can't run here (see UMConfigure beside it). It keeps the mode it is given.
 */
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode { AUTO }

    public static PageMode pageMode;

    public static void setPageCollectionMode(PageMode mode) { pageMode = mode; }
}
