package com.calvodex.dataengine.controller.connector.client.transport;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Lets a sending thread block until the reply to its request arrives. The first reply or failure
 * wins; get() waits at most the request timeout. The texts thrown by get() are the ones
 * XNode.getXNodePortStatus classifies.
 */
public class SyncTransportResponseListener {

    /**
     * A count of one, released by whichever of reply or failure is stored first.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private final AtomicReference<JSONObject> response = new AtomicReference<>();
    private final AtomicReference<Exception> exception = new AtomicReference<>();
    private final int timeout;

    /**
     * @param timeout time to wait for the reply, in milliseconds
     */
    public SyncTransportResponseListener(int timeout) {
        this.timeout = timeout;
    }

    public void onResponse(JSONObject response) {
        // Only the first reply is stored; later ones are dropped.
        if (this.response.compareAndSet(null, response) && exception.get() == null) {
            latch.countDown();
        }
    }

    public void onFailure(Exception exception) {
        if (this.exception.compareAndSet(null, exception) && response.get() == null) {
            latch.countDown();
        }
    }

    /**
     * Returns the whole reply message. A failure is rethrown with its own message kept (IOException
     * and RuntimeException), any other exception is wrapped as "error while performing request".
     */
    public JSONObject get() throws Exception {
        try {
            // await returns false when the wait runs out, which is reported as an IOException
            // naming the wait in ms.
            if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
                throw new IOException("listener timeout after waiting for [" + timeout + "] ms");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("thread waiting for the response was interrupted", e);
        }

        // A stored reply wins over a stored failure.
        final JSONObject jResp = response.get();
        if (jResp != null) {
            return jResp;
        }
        final Exception e = exception.get();
        if (e instanceof IOException) {
            // Rethrown as a new exception of the same kind, with the original message and the
            // original as cause, so checks on the message text still match.
            throw new IOException(e.getMessage(), e);
        }
        if (e instanceof RuntimeException) {
            throw new RuntimeException(e.getMessage(), e);
        }
        // Checked failures other than IOException end up here.
        throw new RuntimeException("error while performing request", e);
    }
}
