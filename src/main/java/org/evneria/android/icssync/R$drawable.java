package org.evneria.android.icssync;

/**
 * Identifiers of drawable resources. Each name matches a drawable file, so renaming one means
 * renaming the file and every reference.
 */
public final class R$drawable {
    public static final int bottom_group_shape=0x7f020000;
    public static final int btn_check_buttonless_on=0x7f020001;
    public static final int btn_circle_normal=0x7f020002;
    public static final int globe_1298353280_grey_48=0x7f020003;
    public static final int headershape=0x7f020004;
    public static final int ic_menu_shopping=0x7f020005;
    public static final int icon=0x7f020006;
    public static final int list_item_header_shape=0x7f020007;
    public static final int list_item_shape=0x7f020008;
    public static final int evneria=0x7f020009;
}
