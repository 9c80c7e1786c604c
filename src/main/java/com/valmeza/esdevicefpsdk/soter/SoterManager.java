/*
 * Obtains a device CPU identifier through a soter backend. The platform soter keystore provider is
 * installed by reflection on class load and again in init. init then asks
 * SoterProvider.getProvider for a keystore-backed provider and, only when none is found, falls
 * back to binding the soter service. getCpuId makes sure an app key exists before asking the
 * chosen provider for the id.
 */
package com.valmeza.esdevicefpsdk.soter;

import android.annotation.SuppressLint;
import android.content.Context;

import com.valmeza.core.utils.MyLog;
import com.valmeza.esdevicefpsdk.soter.provider.SoterProvider;
import com.valmeza.esdevicefpsdk.soter.provider.SoterServiceProvider;

import java.lang.reflect.Method;

public class SoterManager {
	private Context context=null;
	private static SoterManager instance = null;
	/**
	 * Static, so it is shared by every caller; set by init.
	 */
	private static SoterProvider provider;

	static {
		installSoterProvider();
	}

	private SoterManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Only the first call creates and initializes the instance; the context passed on later calls
	 * is ignored.
	 */
	public static SoterManager getInstance(Context context) {
		if (instance == null) {
            instance = new SoterManager(context);
            instance.init();
			return instance;
		}
		return instance;
	}

	public void init() {
		installSoterProvider();
		provider = SoterProvider.getProvider();
		if(provider == null){
            MyLog.debug(">>>>>Soter init SoterCoreService");
			provider = new SoterServiceProvider();
			provider.bind(context);
		}
	}

	/**
	 * Returns null when no provider is set, when no key exists and generation fails, or when any
	 * step throws. With the service fallback the binder arrives asynchronously, so calls made
	 * before onServiceConnected runs return null.
	 */
	public String getCpuId() {
		String cpuId = null;
		try{
            if(provider!=null){
				boolean isReady=provider.isReady();
                if(!isReady){
					isReady=provider.generateAppKey();
                }
                if(isReady){
					cpuId = provider.getCpuId();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
		return cpuId;
	}

	@SuppressLint("PrivateApi")
	public static void installSoterProvider() {
		try {
			Class installer = Class.forName("android.security.keystore.SoterKeyStoreProvider");
			Method setUp =installer.getMethod("install");
			setUp.setAccessible(true);
			setUp.invoke(null);
			MyLog.debug(">>>>soter setUp is SUCCESS");
        } catch(Exception e) {
            MyLog.debug(">>>>soter setUp is error");
        }
    }
}
