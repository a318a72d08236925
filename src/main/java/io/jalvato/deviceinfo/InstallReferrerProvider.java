/*
 * Reads install referrer timestamps from the install referrer library entirely through reflection,
 * so a missing library shows up as ClassNotFoundException, which is handled below.
 * getInstalledReferrer builds a client, registers a dynamic proxy as its state listener and starts
 * the connection. The proxy's setup callback reads the click and install-begin timestamps, stores
 * them in Config and saves them. The state moves from VACANT to TAKEN through setFetched, which
 * the success path and the handled failure paths all call, so TAKEN means the attempt has ended,
 * not that data was stored.
 */
package io.jalvato.deviceinfo;

import android.content.Context;

import io.jalvato.Config;
import io.jalvato.internal.StateOwner;
import io.jalvato.internal.log.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class InstallReferrerProvider extends StateOwner<InstallReferrerProvider.State> {
    Context context;
    private static InstallReferrerProvider instance;
    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static InstallReferrerProvider getInstance(Context context){
        if (instance == null){
            instance = new InstallReferrerProvider(context);
        }
        return instance;
    }

    public enum State{
        VACANT,
        TAKEN,;
    }

    private InstallReferrerProvider(Context context) {
        this.context = context;
        setState(State.VACANT);
    }

    public void getInstalledReferrer(){
        try{
            Class installReferrerClientClass = Class.forName("com.android.installreferrer.api.InstallReferrerClient");

            // Does the same as InstallReferrerClient.newBuilder(context).build(), but invoked
            // reflectively.
            final Object builder = installReferrerClientClass.getMethod("newBuilder", Context.class).invoke(null, context);
            final Object installReferObject = builder.getClass().getMethod("build").invoke(builder);

            InvocationHandler invocationHandler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // The response code argument is not inspected; reading the details is
                    // attempted on each setup-finished call, and a failure lands in the catch
                    // below.
                    if (method.getName().equals("onInstallReferrerSetupFinished")) {

                        try {
                            Class referrerDetailsClass = Class.forName("com.android.installreferrer.api.ReferrerDetails");
                            Method getInstallReferrer = installReferObject.getClass().getMethod("getInstallReferrer");
                            Object referrerDetails = getInstallReferrer.invoke(installReferObject);

                            Method getReferrerClickTimestampSeconds = referrerDetailsClass.getMethod("getReferrerClickTimestampSeconds");
                            Method getInstallBeginTimestampSeconds = referrerDetailsClass.getMethod("getInstallBeginTimestampSeconds");

                            // The values returned by the library's getters, the referrer click and
                            // install begin times in seconds, are stored under these Config keys
                            // and then saved.
                            Config.getInstance().put("ReferrerClickTimestampSeconds", getReferrerClickTimestampSeconds.invoke(referrerDetails));
                            Config.getInstance().put("InstallBeginTimestampSeconds", getInstallBeginTimestampSeconds.invoke(referrerDetails));
                            Config.getInstance().save();

                            setFetched();

                        } catch (Exception ex) {
                            Logger.w("ReferrerDetails Remote Exception : " + ex.toString());
                            setFetched();
                        } finally {
                            // The details are read once, so the service connection is released.
                            installReferrerClientClass.getMethod("endConnection").invoke(installReferObject);
                        }
                    } else if (method.getName().equals("onInstallReferrerServiceDisconnected")) {
                        // A disconnect before the details are read still ends the attempt as
                        // TAKEN.
                        Logger.w("onInstallReferrerServiceDisonnected");
                        setFetched();
                    }
                    return null;
                }
            };

            // The proxy implements InstallReferrerStateListener at run time, because that
            // interface is reached only through reflection here and cannot be named in code.
            Object proxy = Proxy.newProxyInstance(
                    Class.forName("com.android.installreferrer.api.InstallReferrerStateListener").getClassLoader(),
                    new Class[]{Class.forName("com.android.installreferrer.api.InstallReferrerStateListener")},
                    invocationHandler);

            // Results arrive later through the proxy's callbacks, so the state may still be VACANT
            // when this method returns.
            installReferrerClientClass.getMethod("startConnection", Class.forName("com.android.installreferrer.api.InstallReferrerStateListener")).invoke(installReferObject, proxy);

        } catch (ClassNotFoundException ex) {
            // A missing library class or method ends the attempt at once as TAKEN with nothing
            // stored.
            Logger.w("ClassNotFoundException : " + ex.toString());
            setFetched();

        } catch (NoSuchMethodException ex) {
            Logger.w("NoSuchMethodException : " + ex.toString());
            setFetched();

        } catch (IllegalAccessException ex) {
            Logger.w("IllegalAccessException : " + ex.toString());
            setFetched();

        } catch (InvocationTargetException ex) {
            Logger.w("InvocationTargetException : " + ex.toString());
            setFetched();
        }
    }

    /**
     * Marks the attempt finished by setting TAKEN, whether or not timestamps were saved.
     */
    public void setFetched() {
        setState(State.TAKEN);
    }
}
