/*
 * Checks that two drawable IDs read from Resources.drawables equal the constant values this test
 * expects.
 */
package com.lt.plugin.xprinter;

import static org.junit.Assert.assertEquals;

import com.lt.audioplayer.Resources;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void idsReadAsWritten() {
        assertEquals(0x7f070006, Resources.drawables.abc_ab_share_pack_mtrl_alpha);
        assertEquals(0x7f070089, Resources.drawables.ic_notify_sm);
    }
}
