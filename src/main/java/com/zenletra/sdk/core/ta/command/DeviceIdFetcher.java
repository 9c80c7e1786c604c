/*
 * Runs register, authenticate, remove and status commands either on the vendor IFAAManager or
 * locally against UserKeyStore when the manager is absent or lacks the current auth type. execute
 * picks the route, while fetch always needs the manager; both hand the manager path to send. send
 * frames the envelope, attaches DeviceConfig's auth info and splits the reply. Every outcome,
 * failures included, comes back as a DeviceIdResult, so callers check its code rather than catch
 * exceptions.
 */
package com.zenletra.sdk.core.ta.command;

import android.content.Context;

import com.zenletra.sdk.auth.DeviceConfig;
import com.zenletra.sdk.auth.UserKeyStore;
import com.zenletra.sdk.core.ta.result.DeviceIdResult;
import com.zenletra.sdk.message.AuthRequest;
import com.zenletra.sdk.message.AuthResponseBuilder;
import com.zenletra.sdk.message.DeregRequest;
import com.zenletra.sdk.message.RegRequest;
import com.zenletra.sdk.message.RegResponseBuilder;
import com.zenletra.sdk.message.TlvItem;
import com.zenletra.sdk.tlv.exception.IfaaException;
import com.zenletra.sdk.util.ByteUtil;

import org.ifaa.android.manager.IFAAManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyPairGenerator;
import java.util.Arrays;

/**
 * Sends a command to the trusted application. The vendor IFAA service's TA takes it when the service
 * lists the current auth type (DeviceConfig's status); otherwise the client answers it itself on
 * the Android keystore (the compat path). Envelope to the service:
 * int32-LE type | TlvItem(1, client id) | TlvItem(2, cmd) | TlvItem(3, auth type) | TlvItem(4, auth info);
 * reply int32-LE status | data.
 */
public class DeviceIdFetcher {

    public static DeviceIdResult execute(Context context, String clientId, int requestType, byte[] cmd) {
        IFAAManager manager = com.zenletra.sdk.c.a.a.IfaaService.getManager(context);
        int authType = DeviceConfig.getInstance().getStatus();
        // The manager is used only when its supported-type bit mask shares a bit with
        // DeviceConfig's status; otherwise the command is handled on this device's keystore.
        if (manager != null && (manager.getSupportBIOTypes(context) & authType) != 0) {
            return send(context, manager, clientId, requestType, cmd);
        }
        try {
            if (requestType == DeviceIdRequestType.REGISTER) {
                RegRequest request = new RegRequest(cmd);
                // A token that already holds a key keeps it, so repeating a registration reuses
                // the same user key.
                if (!UserKeyStore.hasKey(request.getToken())) {
                    UserKeyStore.importKey(request.getToken(), newUserKey()); // a new registration's key
                }
                return new DeviceIdResult(0, new RegResponseBuilder(context, request).build());
            } else if (requestType == DeviceIdRequestType.AUTHENTICATE) {
                return new DeviceIdResult(0, new AuthResponseBuilder(context, new AuthRequest(cmd)).build());
            } else if (requestType == DeviceIdRequestType.REMOVE) {
                UserKeyStore.deleteKey(new DeregRequest(cmd).getToken());
                return new DeviceIdResult(0, null);
            }
            // DEFAULT, STATUS and unknown types have no local handling and report 1002.
            return new DeviceIdResult(1002, null);
        } catch (IfaaException e) {
            e.printStackTrace();
            // The exception's own code becomes the result code, such as the 1000 that newUserKey
            // raises.
            return new DeviceIdResult(e.getCode(), null);
        } catch (RuntimeException e) {
            // a request that does not parse
            e.printStackTrace();
            return new DeviceIdResult(1001, null);
        }
    }

    /**
     * Sends a command with no cmd payload and never falls back: without a manager the answer is
     * 1002. The auth-type check that execute makes is skipped here.
     */
    public static DeviceIdResult fetch(Context context, String clientId, int requestType) {
        IFAAManager manager = com.zenletra.sdk.c.a.a.IfaaService.getManager(context);
        if (manager == null) {
            return new DeviceIdResult(1002, null);
        }
        return send(context, manager, clientId, requestType, null);
    }

    private static DeviceIdResult send(Context context, IFAAManager manager, String clientId, int requestType, byte[] cmd) {
        byte[] authInfo = null;
        // REGISTER, AUTHENTICATE and STATUS carry DeviceConfig's auth info. If fetching it fails,
        // STATUS is still sent without it, while the others stop with 1000.
        if (requestType != DeviceIdRequestType.DEFAULT && requestType != DeviceIdRequestType.REMOVE) {
            try {
                // the user was verified just now (the window DeviceConfig keeps)
                authInfo = DeviceConfig.getInstance().getAuthInfo();
            } catch (Exception e) {
                if (requestType != DeviceIdRequestType.STATUS) {
                    return new DeviceIdResult(1000, null);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The frame is the 4-byte little-endian type followed by items tagged 1 to 4 in order; a
        // null cmd or auth info is still handed to TlvItem as its item.
        out.write(ByteUtil.intToBytes(requestType), 0, 4);
        byte[][] items = {clientId.getBytes(), cmd, ByteUtil.intToBytes(DeviceConfig.getInstance().getStatus()), authInfo};
        for (int i = 0; i < items.length; i++) {
            byte[] item = new TlvItem(i + 1, items[i]).encode();
            out.write(item, 0, item.length);
        }
        byte[] reply = manager.processCmd(context, out.toByteArray());
        // A missing or truncated reply is reported as BUSY, the only code isRetryable accepts.
        if (reply == null || reply.length < 4) {
            return new DeviceIdResult(DeviceIdResult.BUSY, null);
        }
        // The status comes from the first four bytes, little-endian, and the rest is data: a reply
        // of 96 01 00 00 AA gives status 406 and data {0xAA}.
        int status = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return new DeviceIdResult(status, Arrays.copyOfRange(reply, 4, reply.length));
    }

    /**
     * Creates a 256-bit EC key pair and returns only the private key's PKCS#8 encoding, which is
     * what UserKeyStore.importKey takes; any failure surfaces as IfaaException 1000.
     */
    private static byte[] newUserKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            return generator.generateKeyPair().getPrivate().getEncoded();
        } catch (Exception e) {
            throw new IfaaException(1000, e);
        }
    }
}
