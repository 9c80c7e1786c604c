/*
 * Talks to the soter system service over a raw binder when no keystore provider exists. bind
 * starts an asynchronous bindService; the connection callback stores the binder and generates the
 * app key if isReady fails, and a disconnect binds again with the saved context. Each request
 * writes the interface token and one int into a Parcel and calls transact: code 1 for
 * generateAppKey, code 2 for the length-prefixed cpu id payload, code 3 for queryServiceFlag. The
 * key, id and flag methods return false or null while binder is null.
 */
package com.valmeza.esdevicefpsdk.soter.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.valmeza.core.utils.MyLog;
import com.valmeza.esdevicefpsdk.parcel.ParcelPayload;

import org.json.JSONObject;

public class SoterServiceProvider extends SoterProvider {
    /**
     * Null until onServiceConnected runs.
     */
    private IBinder binder = null;
    private Context context;
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            binder = service;
            // isReady already uses the new binder, so a key is generated only when none exists or
            // no id comes back.
            if(!isReady()){
                generateAppKey();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Rebinds with the context saved by the last bind call.
            bind(context);
        }
    };

    @Override
    public void bind(Context context) {
        // Saved before the null check, so a null context is also stored and hasAppKey then returns
        // false.
        this.context = context;
        Intent intent = new Intent();
        intent.setAction("com.tencent.soter.soterserver.ISoterService");
        intent.setPackage("com.tencent.soter.soterserver");
        if(context==null){
            MyLog.error("soter: bindService context is null ");
            return;
        }
        // BIND_AUTO_CREATE starts the service if needed; the outcome only shows up later in the
        // connection callback.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        MyLog.debug("soter: bindService binding is start ");

    }


    @Override
    public boolean hasAppKey() {
        boolean result;
        try {
            if (context != null && binder!=null) {
                // Key existence is asked by sending flag 0 through queryServiceFlag.
                result=queryServiceFlag(0);
            }else{
                result=false;
            }
        } catch (Exception e) {
            result=false;
        }
        return result;
    }

    @Override
    public boolean generateAppKey() {
        MyLog.debug("SoterCoreService：genAppSecureKey");
        if (binder == null) {
            return false;
        }
        // stays false when the transaction throws a RemoteException
        boolean result = false;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.tencent.soter.soterserver.ISoterService");
            data.writeInt(0);
            binder.transact(1, data, reply, 0);
            // readException rethrows an exception the service wrote into the reply, before any
            // result is read.
            reply.readException();
            // The service reports success with a status of 0; any other value gives false.
            result = reply.readInt() == 0;
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            // Both parcels go back to the pool whatever the outcome.
            reply.recycle();
            data.recycle();
        }
        return result;
    }


    @Override
    public String getCpuId() {
        String cpuId =null;
        try{
            if(binder!=null){
                String appKey = requestCpuId(binder);
                if (appKey != null){
                    JSONObject jsonObject = new JSONObject(appKey);
                    cpuId = jsonObject.getString("cpu_id");
                }
            }
        }catch (Exception e){
            MyLog.error("SoterCoreService get Cpuid is null");
        }
        return cpuId;
    }

    private String requestCpuId(IBinder binder) {
        String result = null;
        byte[] retPayload = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.tencent.soter.soterserver.ISoterService");
            data.writeInt(0);
            binder.transact(2, data, reply, 0);
            reply.readException();
            // A nonzero int signals that a payload follows in the reply.
            boolean hasReturnValue = (0 != reply.readInt());
            if (hasReturnValue) {
                ParcelPayload payload = new ParcelPayload(reply);
                retPayload = payload.payload;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            reply.recycle();
            data.recycle();
        }

        // Decoding works on retPayload after the parcels have been recycled.
        if (retPayload != null && retPayload.length > 0) {
            // decodeRawResult strips the 4-byte length prefix to give the JSON text.
            result = decodeRawResult(retPayload);
        } else {
            MyLog.error("获取失败");
        }
        return result;
    }


    /**
     * Needs binder to be set; with a null binder the exception is caught and false is returned. A
     * nonzero reply int means true.
     */
    public boolean queryServiceFlag(int flag) {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean result = false;
        try {
            _data.writeInterfaceToken("com.tencent.soter.soterserver.ISoterService");
            _data.writeInt(flag);
            binder.transact(3, _data, _reply, 0);
            _reply.readException();
            result = _reply.readInt() != 0;
        } catch (Exception e) {

        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return result;
    }
}
