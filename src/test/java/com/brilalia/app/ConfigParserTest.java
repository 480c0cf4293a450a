package com.brilalia.app;

import static org.junit.Assert.*;

import com.brilalia.config.ConfigParser;

import org.junit.Test;

import java.util.Arrays;

public class ConfigParserTest {
    static boolean valid(Runnable check) {
        try {
            check.run();
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Test
    public void roundTripSkipsCommentsSetNullRemovesAndListsSplit() {
        ConfigParser c = ConfigParser.parseText("# c\n; c\n\n[Interface]\n MTU = 1280 \nDNS=1.1.1.1\n\n[Peer]\nPublicKey = k=\n");
        String printed = "[Interface]\nMTU = 1280\nDNS = 1.1.1.1\n\n[Peer]\nPublicKey = k=\n";
        assertEquals(printed, c.toString());
        assertEquals(printed, ConfigParser.parseText(printed).toString());
        c.findSection("[Interface]").set("MTU", null);
        assertEquals(printed.replace("MTU = 1280\n", ""), c.toString());
        assertNull(ConfigParser.parseText("[Interface]\nnonsense\n"));
        assertNull(ConfigParser.parseText("DNS = 1.1.1.1\n"));
        assertEquals(Arrays.asList("a", "b c"), ConfigParser.splitList(" a, ,b c ,"));
    }

    @Test
    public void cidrAndAddressErrors() {
        for (String cidr : new String[]{"0.0.0.0/0", "fd00::1/128", "10.0.0.1"})
            assertTrue(cidr, valid(() -> ConfigParser.validateCidr(cidr)));
        for (String cidr : new String[]{"10.0.0.256/32", "10.0.0.1/33", "fd00::1/129", "1::2::3/64", "10.0.0.1/"})
            assertFalse(cidr, valid(() -> ConfigParser.validateCidr(cidr)));
        for (String ip : new String[]{"1.1.1.1", "2606:4700::1111", "1:2:3:4:5:6:7:8"})
            assertTrue(ip, valid(() -> ConfigParser.validateIpAddress(ip)));
        for (String ip : new String[]{"1.1.1", "1.1.1.1/32", "g::1", "1:2:3:4:5:6:7"})
            assertFalse(ip, valid(() -> ConfigParser.validateIpAddress(ip)));
    }
}
