package com.vallatec.panel.widget;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only: the states behind Integrity.genuine, on every thread. */
@Implements(className = "com.vallatec.panel.widget.Integrity")
public class GenuineIntegrity {

    @Implementation
    protected static boolean genuine(Context c) {
        return true;
    }
}
