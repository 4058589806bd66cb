package org.evneria.android.icssync;

/**
 * Layout resource ids passed to setContentView or an inflater. ShowSyncErrorActivity uses
 * sync_err, which must contain a view with id syncErrorText.
 */
public final class R$layout {
    public static final int about=0x7f030000;
    public static final int add_feed=0x7f030001;
    public static final int calendar_edit=0x7f030002;
    public static final int calendar_manager_activity=0x7f030003;
    public static final int calendar_manager_row=0x7f030004;
    public static final int homeactivity=0x7f030005;
    public static final int mcolorpicker_dialog=0x7f030006;
    public static final int openics=0x7f030007;
    public static final int preferences=0x7f030008;
    public static final int purchase=0x7f030009;
    public static final int sync_err=0x7f03000a;
    public static final int syncfeed_list_row=0x7f03000b;
}
