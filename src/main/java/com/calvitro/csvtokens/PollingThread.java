/*
 * Calls a Handler with this thread repeatedly, sleeping the interval in milliseconds between
 * calls, until interrupted.
 */
package com.calvitro.csvtokens;

/**
 *  Implements a separate polling event thread that need not use CPU resources
 */
public class PollingThread extends Thread
{
    long interval = 5000;
    Handler listener;

    public void setInterval(long timeout)
    {
        // Read before each sleep, so a change applies from the next cycle.
        this.interval = timeout;
    }

    public long getInterval()
    {
        return this.interval;
    }

    public void setListener(com.calvitro.csvtokens.Handler handler)
    {
        this.listener = handler;
    }

    public com.calvitro.csvtokens.Handler getListener()
    {
        return this.listener;
    }

    public void run()
    {
        try
        {
            // Checks and clears the running thread's interrupt flag; an interrupt during sleep
            // ends the loop through the caught exception.
            while (!this.interrupted())
            {
                this.listener.handle(this);
                this.sleep(interval);
            }
        }
        catch (InterruptedException e)
        {}
    }

    public boolean cancel()
    {
        try
        {
            this.interrupt();
            // Reflects the flag only at this instant, since the loop clears it once it observes
            // it.
            return this.isInterrupted();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public PollingThread(long timeout, Handler handler)
    {
        this.interval = timeout;
        this.listener = handler;
        // Set in the constructor, before start, so the JVM may exit while polling continues.
        setDaemon(true);
    }

    public PollingThread(Handler handler)
    {
        this.interval = 5000;
        this.listener = handler;
        setDaemon(true);
    }
}
