/*
 * Gets the CPU id from a soter keystore provider whose name has no dot, as chosen by
 * SoterProvider.getProvider. Here the id travels in the encoded form of the key stored under
 * keyAlias. readAppSecureKey fetches that key with a fixed password, decodeRawResult strips its
 * length prefix, and getCpuId parses the resulting JSON. generateAppKey creates the RSA signing
 * key pair and bind does nothing.
 */
package com.valmeza.esdevicefpsdk.soter.provider;

import android.content.Context;
import android.security.keystore.KeyProperties;

import com.valmeza.core.utils.MyLog;
import com.valmeza.esdevicefpsdk.soter.keygen.KeyGenSpecBuilder;

import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.json.JSONObject;

public class LegacySoterProvider extends SoterProvider {
	private String providerName;

	public LegacySoterProvider(String provider) {
		this.providerName = provider;
	}

    @Override
    public boolean hasAppKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance(providerName);
            keyStore.load(null);
            // Existence is judged by a certificate under keyAlias; any failure is logged and gives
            // false.
            Certificate certificate = keyStore.getCertificate(keyAlias);
            return certificate != null;
        } catch (Exception e) {
            MyLog.error("ContentValueshasAppGlobalSecureKey is error");
            return false;
        }
    }

	@Override
	public boolean generateAppKey() {
        MyLog.debug("ContentValues：genAppSecureKey");
		try {
			KeyStore keyStore = KeyStore.getInstance(providerName);
			keyStore.load(null);
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", keyStoreName);
			// Same spec as the keystore provider: suffixed alias, SHA-256 digests, PSS padding.
			keyPairGenerator.initialize(KeyGenSpecBuilder.newInstance(keyAlias + ".addcounter.auto_signed_when_get_pubkey_attk", KeyProperties.PURPOSE_SIGN).setDigests("SHA-256").setSignaturePaddings("PSS").build());
			keyPairGenerator.generateKeyPair();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private String readAppSecureKey(){
        MyLog.debug("ContentValues：getAppSecureKey");
        try {
			KeyStore keyStore = KeyStore.getInstance(providerName);
			keyStore.load(null);
            // The encoded key bytes are length-prefixed text that decodeRawResult turns into JSON;
            // a null key or any failure returns null.
            Key key= keyStore.getKey(keyAlias, "from_soter_ui".toCharArray());
			if (key != null) {
				return decodeRawResult(key.getEncoded());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public String getCpuId() {
		try {
			 String  appKey= readAppSecureKey();
			if(appKey!=null){
				// JSON errors or a missing cpu_id key are caught below and return null.
				JSONObject jsonObject = new JSONObject(appKey);
				return jsonObject.getString("cpu_id");
			}
		}catch (Exception e){
            MyLog.error("SoterCoreService get Cpuid is null");
		}
		return  null;
	}



	@Override
	public void bind(Context context) {

	}
}
