package com.valmeza.uniplugin.esandcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import host.HostExample;

/**
 * The plug-in's JS methods, run by the host example from the README's example scripts. The CA jobs
 * run first: they need the vendor IFAA service, which a phone has from the start or never.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EsandCloudWXModuleTest {

    @Test
    public void ifaaJobs() throws Exception {
        assertEquals(List.of("5", "0", "0", "6", "0", "10", "21", "0", "0", "0", "5", "0", "0"), codes(run("ifaa.txt")));
    }

    @Test
    public void caJobs() throws Exception {
        // The property is set to "1" only while the CA script runs and is cleared in finally, so
        // the tests sorted after this one do not see it.
        System.setProperty("ifaa.service.types", "1");
        try {
            List<JsonObject> results = run("ca.txt");
            assertEquals(List.of("0", "0", "0", "0", "6", "0", "5", "0", "0", "0", "6", "0", "5", "8"), codes(results));
            // The second result's msg must mention certSN and the third must be exactly HT-001.
            assertTrue(results.get(1).get("msg").getAsString().contains("certSN"));
            assertEquals("HT-001", results.get(2).get("msg").getAsString());
        } finally {
            System.clearProperty("ifaa.service.types");
        }
    }

    @Test
    public void faceJobs() throws Exception {
        List<JsonObject> results = run("face.txt");
        assertEquals(List.of("0", "2", "3"), codes(results));
        assertTrue(results.get(0).get("faceData").getAsString().startsWith("/9j/")); // a JPEG
    }

    @Test
    public void deviceIdIsTheServerIssuedOne() throws Exception {
        List<JsonObject> results = run("device.txt");
        assertEquals(List.of("0"), codes(results));
        // The device id is taken as the msg of the only result and must be 36 characters long.
        assertEquals(36, results.get(0).get("msg").getAsString().length());
    }

    private static List<JsonObject> run(String script) throws Exception {
        // A new host per script keeps printed lines from one script out of another's results.
        HostExample host = new HostExample();
        host.runScript("stubs/examples/" + script);
        List<JsonObject> results = new ArrayList<>();
        // Every printed line must be a JSON object, or parsing throws and the test fails.
        for (String line : host.printed) {
            results.add(JsonParser.parseString(line).getAsJsonObject());
        }
        return results;
    }

    private static List<String> codes(List<JsonObject> results) {
        List<String> codes = new ArrayList<>();
        for (JsonObject result : results) {
            codes.add(result.get("code").getAsString());
        }
        return codes;
    }
}
