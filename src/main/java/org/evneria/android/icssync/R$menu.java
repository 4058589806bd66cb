package org.evneria.android.icssync;

/**
 * Menu resource ids used when inflating option and context menus.
 */
public final class R$menu {
    public static final int calendar_manager_contextmenu=0x7f080000;
    public static final int feedlist_contextmenu=0x7f080001;
    public static final int home_menu=0x7f080002;
    public static final int home_menu_purchased=0x7f080003;
    public static final int home_menu_with_test=0x7f080004;
}
