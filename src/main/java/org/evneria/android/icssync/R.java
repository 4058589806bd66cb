package org.evneria.android.icssync;

public final class R {
}
