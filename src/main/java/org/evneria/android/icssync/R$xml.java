package org.evneria.android.icssync;

/**
 * Ids of XML resources. Their names match their file names.
 */
public final class R$xml {
    public static final int authenticator=0x7f040000;
    public static final int mcolorpicker_main=0x7f040001;
    public static final int sync_calendars=0x7f040002;
}
