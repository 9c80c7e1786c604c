/*
 * Base class for the soter backends and the factory that picks one. getProvider installs the
 * platform soter provider, then scans the registered security providers for the first name
 * starting with keyStoreName. A dotted name yields a KeyStoreSoterProvider and an undotted one a
 * LegacySoterProvider; no match yields null, so SoterManager falls back to the service. Subclasses
 * share keyAlias and decodeRawResult, and isReady combines their hasAppKey and getCpuId.
 */
package com.valmeza.esdevicefpsdk.soter.provider;

import android.content.Context;
import android.os.Process;

import com.valmeza.core.utils.MyLog;
import com.valmeza.esdevicefpsdk.soter.SoterManager;

import java.security.Provider;
import java.security.Security;

public abstract class SoterProvider {
//顶层
	protected static String keyPrefix = "Wechat";
	public static String keyStoreName = "SoterKeyStore";
	private static final int RAW_LENGTH_PREFIX = 4;
	/**
	 * Computed once per process from keyPrefix and the app uid; e.g. uid 10123 gives keyPrefix
	 * followed by 10123.
	 */
	protected static String keyAlias = keyPrefix + Process.myUid();

    /**
     * Runs a full getCpuId, so a ready check costs a complete id lookup.
     */
    public  boolean isReady(){
        return  hasAppKey() && getCpuId()!=null;
    }

	/**
	 * Layout is a 4-byte little-endian length followed by that many bytes of text; e.g. 05 00 00
	 * 00 followed by ten bytes returns the first five of them. Input shorter than the prefix plus
	 * the length returns null.
	 */
	protected String decodeRawResult(byte[] result) {
		if(result==null){
			MyLog.error("soter: raw data is null");
			return null;
		}
		if (result.length < RAW_LENGTH_PREFIX) {
			MyLog.error("soter: raw data length smaller than RAW_LENGTH_PREFIX");
			return null;
		}
		byte[] prefix = new byte[RAW_LENGTH_PREFIX];
		System.arraycopy(result, 0, prefix, 0, RAW_LENGTH_PREFIX);
		int rawLength = readLengthPrefix(prefix);
		// Lengths over 0x100000 bytes (1 MiB) are refused.
		if (rawLength > 0x100000) {
			MyLog.error("soter: too large json result!");
			return null;
		}
		byte[] rawData = new byte[rawLength];
		if (result.length < rawLength + RAW_LENGTH_PREFIX) {
			MyLog.error("length not correct 2");
			return null;
		}
		System.arraycopy(result, RAW_LENGTH_PREFIX, rawData, 0, rawLength);
		return new String(rawData);
	}

	private static int readLengthPrefix(byte[] buffer) {
		int result = 0;
		for (int idx = 0; idx < buffer.length; ++idx) {
			// Byte idx is shifted by 8*idx, so the first byte is least significant; masking with
			// 0xFF stops sign extension.
			result += (buffer[idx] & 0x0FF) << (idx * 8);
		}
		return result;
	}

    public abstract boolean hasAppKey();

    public abstract boolean generateAppKey();

    public abstract void bind(Context context);

    public abstract String getCpuId();

    public static SoterProvider getProvider() {
		SoterManager.installSoterProvider();
		Provider[] providers = Security.getProviders();
		if (providers == null) {
			return null;
		}
		for (Provider providerIns : providers) {
			String name = providerIns.getName();
			if (name != null) {
				if (name.startsWith(keyStoreName)) {
					// A name equal to keyStoreName splits into one part and gets a
					// LegacySoterProvider; keyStoreName followed by a dot and more text gets a
					// KeyStoreSoterProvider.
					String[] nameParts = name.split("\\.");
					if (nameParts.length > 1) {
                        MyLog.debug(">>>>>Soter init SoterCorekeyStore");
						return new KeyStoreSoterProvider(name);
					}else{
                        MyLog.debug(">>>>>Soter init SoterCoreBeforeTreble");
                        return new LegacySoterProvider(name);
                    }
				}
			}
		}
		return null;
	}
}
