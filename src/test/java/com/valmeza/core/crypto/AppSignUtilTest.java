/*
 * Checks AppSignUtil.getMd5Str against a package installed in Robolectric's package manager. It
 * expects the MD5 of the first signature's bytes as lowercase hex pairs joined by colons, and null
 * for a package that is not installed.
 */
package com.valmeza.core.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSignUtilTest {

    @Test
    public void md5OfFirstSigningCertificateOrNullForUnknownPackage() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.signed";
        // With two signatures, the expected value shows that only the first one, the bytes abc, is
        // hashed.
        info.signatures = new Signature[]{new Signature(new byte[]{'a', 'b', 'c'}), new Signature(new byte[]{1})};
        shadowOf(context.getPackageManager()).installPackage(info);

        // MD5("abc") = 900150983cd24fb0d6963f7d28e17f72
        assertEquals("90:01:50:98:3c:d2:4f:b0:d6:96:3f:7d:28:e1:7f:72",
                AppSignUtil.getMd5Str(context, "com.example.signed"));
        assertNull(AppSignUtil.getMd5Str(context, "com.example.missing"));
    }
}
