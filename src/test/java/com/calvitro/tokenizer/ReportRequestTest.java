package com.calvitro.tokenizer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ReportRequestTest {

    @Test
    public void callsItsListenerUntilCancelled() throws Exception {
        final CountDownLatch calls = new CountDownLatch(2);
        ReportRequest thread = new ReportRequest(10, new FileProcessor() {
            public void process(ReportRequest req) {
                calls.countDown();
            }
        });
        thread.start();
        assertTrue(calls.await(5, TimeUnit.SECONDS));
        thread.cancel();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
