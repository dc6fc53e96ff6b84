/*
 * Stand-in for the host's telephony SMS service ("isms"), which Robolectric does not register.
 * At SDK 35 SmsManager.divideMessage asks it for the subscription to use; a phone's telephony
 * service answers. This one answers every call with the default value of its return type.
 */
package host;

import android.os.Binder;

import com.android.internal.telephony.ISms;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SmsService implements InvocationHandler {
    /** The service as the service manager hands it out. */
    public static ISms create() {
        return (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, new SmsService());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        return method.getName().equals("asBinder") ? new Binder() : ReflectionHelpers.defaultValueForType(method.getReturnType().getName());
    }
}
