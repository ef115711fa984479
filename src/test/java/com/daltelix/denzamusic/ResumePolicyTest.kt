/*
 * Walks one ResumePolicy through a single run of play, pause, loss and gain calls, so each
 * assertion depends on the calls before it.
 */
package com.daltelix.denzamusic

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ResumePolicyTest {
    @Test fun resumesOnceOnlyAfterATransientLossWhilePlayWasWanted() {
        val p = ResumePolicy()
        // Before any userPlay, neither a loss nor a gain asks to resume.
        assertFalse(p.transientLoss())
        assertFalse(p.gain())
        p.userPlay()
        assertTrue(p.transientLoss())
        assertTrue(p.gain())
        // A second gain gives false, so a loss leads to at most one resume.
        assertFalse(p.gain())
        p.transientLoss(); p.userPause()
        // A pause during the loss cancels the pending resume, and so does a permanent loss below.
        assertFalse(p.gain())
        p.userPlay(); p.transientLoss(); p.permanentLoss()
        assertFalse(p.gain())
    }
}
