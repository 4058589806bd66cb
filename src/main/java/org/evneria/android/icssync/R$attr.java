package org.evneria.android.icssync;

/**
 * No custom attributes are declared, so this class holds no constants.
 */
public final class R$attr {
}
