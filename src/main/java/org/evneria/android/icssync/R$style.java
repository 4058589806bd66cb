package org.evneria.android.icssync;

/**
 * Style resource ids. Names here must match the declared style names.
 */
public final class R$style {
        public static final int CustomDesign = 0x7f070000;
        public static final int MyActionBarStyle = 0x7f070001;
}
