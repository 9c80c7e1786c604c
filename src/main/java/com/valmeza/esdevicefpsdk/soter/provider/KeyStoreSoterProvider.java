/*
 * Gets the CPU id from a keystore-backed soter provider whose name was found by
 * SoterProvider.getProvider. generateAppKey creates an RSA signing key pair in that provider, and
 * hasAppKey checks that a certificate exists under keyAlias. getCpuId reads the attestation
 * extension from the first certificate in that alias's chain and pulls the JSON object holding
 * cpu_id out of it. bind does nothing here because no service connection is used.
 */
package com.valmeza.esdevicefpsdk.soter.provider;

import android.content.Context;
import android.security.keystore.KeyProperties;

import com.valmeza.core.utils.MyLog;
import com.valmeza.esdevicefpsdk.soter.keygen.KeyGenSpecBuilder;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

public class KeyStoreSoterProvider  extends  SoterProvider {

    /**
     * Name of the security provider found by getProvider; it serves both as the keystore type and
     * as the generator provider.
     */
    private String providerName;

    public KeyStoreSoterProvider(String provider) {
        this.providerName = provider;
    }

    @Override
    public boolean hasAppKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance(providerName);
            // The keystore must be loaded before any lookup; a missing certificate and any failure
            // both give false.
            keyStore.load(null);
            Certificate certificate = keyStore.getCertificate(keyAlias);
            return certificate != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean generateAppKey() {
        MyLog.debug("SoterCorekeyStore：genAppSecureKey");
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", providerName);
            // The alias gets a fixed suffix appended, and the spec asks for SHA-256 digests and
            // PSS padding for signing.
            kpg.initialize(KeyGenSpecBuilder.newInstance(keyAlias + ".addcounter.auto_signed_when_get_pubkey_attk", KeyProperties.PURPOSE_SIGN).setDigests("SHA-256").setSignaturePaddings("PSS").build());
            kpg.generateKeyPair();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns the raw extension bytes from the chain's first certificate, or null when the chain
     * is missing or the lookup fails. A missing or empty extension is logged and the thrown
     * exception is caught here, so the caller still gets that null or empty value.
     */
    private byte[] loadAttestationExtension() {
        MyLog.debug("SoterCorekeyStore：getAppSecureKey");
        byte[] appSecureKey=null;
        try{
            KeyStore keyStore = KeyStore.getInstance(providerName);
            keyStore.load(null);
            Certificate[] chain = keyStore.getCertificateChain(keyAlias);
            if(chain!=null){
                X509Certificate certificate = (X509Certificate) chain[0];
                appSecureKey= certificate.getExtensionValue("1.3.6.1.4.1.11129.2.1.17");
                if (appSecureKey == null || appSecureKey.length == 0) {
                    MyLog.error("appSecureKey is null");
                    throw new Exception("Couldn't find the keystore attestation extension data.");
                }
            }else{
                MyLog.error("Certificate is null");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return appSecureKey;
    }


    @Override
    public String getCpuId() {
        String cpuid =null;
        try {
            byte[] appSecureKey= loadAttestationExtension();
            if(appSecureKey!=null){
                byte openBrace = "{".getBytes()[0];
                byte closeBrace = "}".getBytes()[0];
                int beginIndex = 0;
                int endIndex = 0;
                // The loop keeps the last position of each brace, so the span runs from the last
                // '{' to the last '}'.
                for(int i = 0;i<appSecureKey.length;i++){
                    byte temp = appSecureKey[i];
                    if(temp == openBrace){
                        beginIndex = i;
                    }else if(temp == closeBrace){
                        endIndex = i;
                    }
                }
                // Requires at least one byte before '{' and a '}' after it; e.g. '{' at 10 and '}'
                // at 40 copy 31 bytes, indices 10 through 40.
                if(beginIndex>0&&beginIndex<endIndex){
                    // The byte just before '{' is expected to hold the span length; this is only
                    // checked when assertions are enabled.
                    assert appSecureKey[beginIndex-1] == endIndex -beginIndex+1;
                    int newLength = endIndex - beginIndex +1;
                    byte[] cpuIdByte = new byte[newLength];
                    System.arraycopy(appSecureKey,beginIndex,cpuIdByte,0,newLength);
                    String str = new String(cpuIdByte);
                    // A parse failure or a missing cpu_id key lands in the catch and yields null.
                    JSONObject jsonObject = new JSONObject(str);
                    cpuid = jsonObject.getString("cpu_id");
                }
            }
        }catch (Exception e){
            MyLog.error("SoterCorekeyStore get Cpuid is null");

        }
        return  cpuid;
    }


    @Override
    public void bind(Context context) {

    }
}
