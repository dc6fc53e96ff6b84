package com.lorroria.android.ebp;

import android.provider.CallLog;
import android.provider.ContactsContract;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import host.CallLogProvider;
import host.ContactsProvider;
import host.SmsProvider;

/**
 * Registers the stand-ins for the host's SMS store, contacts and call log (stubs/) before every
 * test; the start command registers them the same way.
 */
public abstract class HostTest {
    @Before
    public void registerHostProviders() {
        register();
    }

    static void register() {
        SmsProvider sms = Robolectric.setupContentProvider(SmsProvider.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms-sms", sms);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }
}
