package com.brilalia.app;

import static org.junit.Assert.*;

import com.brilalia.config.ConfigParser;

import org.junit.Test;

public class ConfigParserTest {
    @Test
    public void commentsSkippedBadLinesRefusedAndAddressesChecked() {
        assertEquals("[Interface]\nMTU = 1280\n", ConfigParser.parseText("# c\n; c\n\n[Interface]\n MTU=1280 \n").toString());
        assertNull(ConfigParser.parseText("[Interface]\nnonsense\n"));
        assertNull(ConfigParser.parseText("DNS = 1.1.1.1\n"));
        for (String cidr : new String[]{"0.0.0.0/0", "fd00::1/128", "1:2:3:4:5:6:7:8"})
            ConfigParser.validateCidr(cidr);
        for (String cidr : new String[]{"10.0.0.256/32", "10.0.0.1/33", "fd00::1/129", "1::2::3/64", "g::1", "1:2:3:4:5:6:7"}) {
            try {
                ConfigParser.validateCidr(cidr);
                fail(cidr);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
